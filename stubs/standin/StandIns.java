package standin;

import android.content.Context;
import android.preference.PreferenceManager;
import java.io.IOException;

/** Starts the stand-in servers on this machine and points the app at them: the reverse geocoders through the
 *  JVM's proxy settings, the others through their URL preferences. Used by the start command and the tests. */
public class StandIns {
    public static GeocodingServer geocoding;
    public static ErrorReportServer errorReports;
    public static EqslServer eqsl;
    public static LotwServer lotw;
    public static DownloadServer downloads;

    public static void startAll(Context context) throws IOException {
        geocoding = GeocodingServer.start();
        errorReports = ErrorReportServer.start();
        eqsl = EqslServer.start();
        lotw = LotwServer.start();
        downloads = DownloadServer.start();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("error-report-url", errorReports.url())
                .putString("eqsl-upload-url", eqsl.url())
                .putString("lotw-upload-url", lotw.url())
                .putString("download-base-url", downloads.url())
                .commit();
    }

    public static void stopAll() {
        geocoding.stop();
        errorReports.stop();
        eqsl.stop();
        lotw.stop();
        downloads.stop();
    }
}
