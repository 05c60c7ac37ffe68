/*
 * Turns product download requests into notifications and background download-service intents,
 * using subclass URLs with a configurable base. Construction subscribes to the broker's country
 * subject only if the broker is ready at that moment. A country change may then start a names
 * download. requestDownload skips any pair with no URL. downloadProduct splits ALL into NAMES and
 * OFFLINE, and asks for NAMES before any OFFLINE download. Each request gets its own notification
 * id from a counter shared by all instances, and a Bundle that names the product, type and
 * notification for the service.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.Broker.SubjectType;
import com.fenveto.hamfinder.R;
import com.fenveto.hamfinder.Subjects.CountrySubject;
import com.fenveto.library.ThreadPoolDownloadService;

import java.util.Date;

public abstract class DataDownloader implements BrokerListener {
    public enum DownloadType {
        NAMES,
        OFFLINE,
        OTHER,
        ALL
    }
    /**
     * Pairs a product with a download type; toString gives, for example, "FRANCE,NAMES".
     */
    public static class DownloadRequest {
        public Product.ProductKind product;
        public DownloadType type;
        public DownloadRequest(Product.ProductKind product, DownloadType type) {
            this.product = product;
            this.type = type;
        }

        @Override
        public String toString() {
            return product + "," +type;
        }
    }
    private Context context;
    private DownloadHandler handler;
    /**
     * Static, so ids keep rising across every downloader in the process: the first notification
     * uses 1000, the next 1001.
     */
    private static int nextNotificationId = 1000;

    public DataDownloader(Context context) {
        this.context = context;
        // If the broker is not ready yet, this instance never subscribes here and gets no country
        // changes through this path.
        if (Broker.isReady()) {
            Broker.getInstance().getSubject(Broker.SubjectType.COUNTRY).addListener(this);
        }
        // Created once with the main looper and passed into every service intent this instance
        // builds.
        handler = new DownloadHandler(context, Looper.getMainLooper());
    }

    private int showDownloadNotification(DownloadRequest request) {
        int id = nextNotificationId;
        nextNotificationId ++;
        String contentTitle = context.getString(R.string.downloadingFile);
        String contentText = context.getString(R.string.downloadingFile) + " " + request.product;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ic_action_download)
                .build();
        manager.notify(id, notification);
        return id;
    }

    private void downloadProduct(DownloadHandler handler, DownloadRequest request) {
        // An OFFLINE request first goes through requestDownload for NAMES of the same product.
        // That is a separate download with its own notification, and NAMES does not recurse
        // further.
        if (request.type == DownloadType.OFFLINE) {
            downloadNames(request.product);
        }
        // ALL never reaches the service itself; this same method handles it as a NAMES request and
        // then an OFFLINE request.
        if (request.type == DownloadType.ALL) {
            downloadProduct(handler, new DownloadRequest(request.product, DownloadType.NAMES));
            downloadProduct(handler, new DownloadRequest(request.product, DownloadType.OFFLINE));
        } else {
            int id = showDownloadNotification(request);
            // Becomes 1 for NAMES and 2 for OFFLINE; OTHER leaves it at 0. The value goes to
            // buildServiceIntent as the request type.
            int reqType = 0;
            switch (request.type) {
                case NAMES:
                    reqType = 1;
                    break;
                case OFFLINE:
                    reqType = 2;
                    break;
            }
            String notificationMsg = context.getString(R.string.doneDownloadingFile) + " " + request.product;
            Bundle data = new Bundle();
            data.putSerializable("product-var", request.product);
            data.putSerializable("product-type-var", request.type);
            // The notification id and its finishing message travel in the bundle under "notify_id"
            // and "notify-msg".
            data.putInt("notify_id", id);
            data.putString("notify-msg", notificationMsg);
            String url = getDownloadUrl(request.product, request.type);
            // The preference replaces the fixed host prefix and keeps the path, such as
            // /data/france_names.zip. The default equals that prefix, so without the preference
            // the URL is unchanged.
            String base = PreferenceManager.getDefaultSharedPreferences(context).getString("download-base-url", "https://downloads.example");
            if (url != null) url = url.replace("https://downloads.example", base);
            if (url != null) {
                Intent intent = FileUtils.buildServiceIntent(context, ThreadPoolDownloadService.class, handler, url, reqType, data);
                context.startService(intent);
            }
        }
    }

    /**
     * A null product is skipped, and an IllegalArgumentException from the download path is
     * swallowed. This lets onValueChanged pass a country the names database could not resolve.
     */
    private void downloadNames(Product.ProductKind product) {
        if (product != null) {
            try {
                requestDownload(product, DownloadType.NAMES);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    /**
     * Returns the archive URL for the pair, or null when there is none; requestDownload relies on
     * null to do nothing.
     */
    protected abstract String getDownloadUrl(Product.ProductKind id, DownloadType type);

    @Override
    public void onValueChanged(SubjectType subject) {
        if (subject == SubjectType.COUNTRY) {
            Broker broker = Broker.getInstance();
            CountrySubject countrySubject = (CountrySubject) broker.getSubject(SubjectType.COUNTRY);
            String countrySym = (String) countrySubject.getValue();
            Product.ProductKind country = GeoNamesDatabase.getInstance(context).getCountryProductType(countrySym);
            LogDatabase db = LogDatabase.getInstance(context);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Because && binds tighter than ||, the permission gates only the 24-hour test
            // (86,400,000 ms). A zero last-check time, or a names download date that is null or
            // zero, starts the download whether or not it is permitted.
            long timeLastChecked = prefs.getLong("download-last-update-checked", 0);
            Date lastFileDownloadTime = db.getProductDownloadDate(country, DownloadType.NAMES);
            // re-check at most once a day, or whenever the names were never downloaded
            if (broker.isPermitted("general_upgrades") && (timeLastChecked + (24*60*60*1000)) < System.currentTimeMillis() ||
                    timeLastChecked == 0 ||
                    lastFileDownloadTime == null ||
                    lastFileDownloadTime.getTime() == 0) {
                downloadNames(country);
            }
        }
        //do nothing for locations now.
    }

    @Override
    public void onStale() {

    }

    /**
     * The URL is checked before anything else, so a pair with no URL shows no notification and
     * starts no service.
     */
    public void requestDownload(Product.ProductKind countryId, DownloadType downloadType) {
        String url = getDownloadUrl(countryId, downloadType);
        if (url != null) {
            downloadProduct(handler, new DownloadRequest(countryId, downloadType));
        }
    }
}
