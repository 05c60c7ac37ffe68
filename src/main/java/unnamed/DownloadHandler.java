/*
 * Receives download-complete messages on a looper thread, updates the notifications for that
 * download, and then installs the downloaded zip archive on a shared background thread pool.
 * handleMessage reads the file path and product details from the message bundle. installProduct
 * then copies the archive's first entry into a uniquely named .db file and hands its path to a
 * GeoDataListener. Only when the listener accepts the file is the download logged and a coarse
 * location search restarted. The context is held weakly, and handleMessage and the install task
 * both skip their work once it has been collected.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.R;
import com.fenveto.hamfinder.Subjects.LatLongSubject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadHandler extends Handler {
    /**
     * Weak so that a queued message or a running install does not keep the Context alive.
     */
    private WeakReference<Context> contextRef;
    /**
     * Static, so one pool is shared by every DownloadHandler; initialize creates it on first
     * construction.
     */
    protected static ExecutorService executor;

    public DownloadHandler(Context c, Looper looper) {
        super(looper);
        initialize(c);
    }

    /**
     * Copies only the first zip entry of the archive at source into a new file under dest and
     * returns that file's absolute path; the archive itself is left where it is.
     */
    protected static String extractArchive(Context context, String source, File dest) throws IOException {
        InputStream input = openZipStream(new FileInputStream(new File(source)));
        // The name comes from the source path and the current time, so repeated installs of the
        // same archive get distinct files.
        File resultFile = createUniqueTempFile(context, source, dest);
        FileOutputStream output = new FileOutputStream(resultFile);
        FileUtils.copy(input, output);
        input.close();
        output.close();
        return resultFile.getAbsolutePath();
    }

    /**
     * Positions the stream at the first entry so that reads return that entry's bytes; an archive
     * with no entries gives null instead of a stream.
     */
    protected static ZipInputStream openZipStream(InputStream input) throws IOException {
        ZipInputStream zipStream = new ZipInputStream(input);
        ZipEntry zipEntry = zipStream.getNextEntry();

        if (null == zipEntry)
            return null;

        return zipStream;
    }

    /**
     * Replaces the progress notification with a completion notification at id + 1000, so progress
     * id 7 becomes done id 1007 and the two never share an id.
     */
    private void notifyDownloadDone(int id, String filename) {
        if (null != contextRef) {
            String msg = contextRef.get().getString(R.string.doneDownloadingFile);
            NotificationManager manager = (NotificationManager) contextRef.get().getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(id);
            manager.notify(id + 1000, new NotificationCompat.Builder(contextRef.get())
                    .setContentTitle(msg)
                    .setContentText(filename)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_notify_icon)
                    .build());
        }
    }

    private void initialize(Context c) {
        this.contextRef = new WeakReference<>(c);
        // Created lazily with 4 threads; handlers constructed later reuse this pool.
        if (executor == null)
            executor = Executors.newFixedThreadPool(4);
    }

    private void installProduct(final GeoDataListener listener,
                          final String path,
                          final Product.ProductKind kind,
                          final DataDownloader.DownloadType dlType,
                          final File dest) {

        Log.v("DownloadHandler", "Installing " + kind + " " + dlType);
        Log.v("DownloadHandler", "path=" + path);
        // The destination directory must exist before createTempFile can place the extracted file
        // in it.
        if (!dest.exists())
            dest.mkdirs();
        executor.submit(new Runnable() {
            @Override
            public void run() {

                // The task may run after the context has been collected; the install is then
                // skipped with no notification or error.
                if (null != contextRef.get()) {
                    boolean worked = true;
                    try {
                        final String result = extractArchive(contextRef.get(), path, dest);
                        Log.v("DownloadHandler", "unziped path=" + result);

                        // The listener decides whether the extracted database is usable; a false
                        // result skips the log entry and the location search but raises no error.
                        worked = listener.accept(result);

                        if (worked) {
                            // The download is logged per kind and download type only after the
                            // listener has accepted the file.
                            LogDatabase.getInstance(contextRef.get()).recordProductDownload(kind, dlType);
                            Broker broker = Broker.getInstance();
                            ((LatLongSubject) broker.getSubject(Broker.SubjectType.COARSE_LATLONG)).startLocationSearch();
                        }
                    }
                    catch (Exception e) {
                        // Any failure, such as an archive with no entries or an IO error, is
                        // logged and forwarded to the Broker, and the task ends without
                        // rethrowing.
                        Log.e("DownloadHandler", "Exception", e);
                        Broker.getInstance().handleException(e);
                    }
                }

            }
        });
    }

    /**
     * Builds a temp-file prefix by writing the current time in milliseconds over the first 8 bytes
     * of the seed and Base64 URL-safe encoding the result; createTempFile then adds its own random
     * part and the .db suffix. A seed shorter than 8 bytes makes putLong throw
     * BufferOverflowException.
     */
    public static File createUniqueTempFile(Context c, String seed, File target) throws IOException {

        byte[] data = seed.getBytes();

        ByteBuffer buffer = ByteBuffer.wrap(data);
        long nowMillis = System.currentTimeMillis();
        buffer.putLong(nowMillis);
        String name = Base64.encodeToString(buffer.array(), Base64.URL_SAFE | Base64.NO_WRAP);
        return File.createTempFile(name, ".db", target);
    }

    @Override
    public void handleMessage(Message msg) {
        Context context = contextRef.get();

        if (context != null) {
            Bundle args = msg.getData();
            String path = args.getString("PATHNAME");
            Bundle extras = args.getBundle("bundle-extras");

            Product.ProductKind kind = (Product.ProductKind) extras.getSerializable("product-var");
            DataDownloader.DownloadType type = (DataDownloader.DownloadType) extras.getSerializable("product-type-var");
            // A failed download (-1) only clears its progress notification.
            if (msg.what == -1)
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(extras.getInt("notify_id"));
            else
                notifyDownloadDone(extras.getInt("notify_id"), extras.getString("notify-msg"));

            // what 1 installs into the databases directory for GeoNamesDatabase and what 2 into
            // the cache directory for GeoDatabase; -1 and any other value install nothing.
            switch (msg.what) {
                case 1:
                    // getDatabasePath for any name yields a file inside the databases directory,
                    // so its parent is that directory.
                    installProduct(GeoNamesDatabase.getInstance(context), path, kind, type, context.getDatabasePath("a").getParentFile());
                    break;
                case 2:
                    installProduct(GeoDatabase.getInstance(context), path, kind, type, context.getCacheDir());
                    break;

            }
        }
    }
}
