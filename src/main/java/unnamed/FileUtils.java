package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Utility functions for file stream operations
 */
public class FileUtils {
    /**
     * Copy data from an InputStream into an OutputSteam
     *
     * @param source The InputStream of the data
     * @param dest   OutputStream of the destination
     * @return number of bytes copied
     */
    public static int copy(InputStream source, OutputStream dest)
            throws IOException {

        byte[] buffer = new byte[1024];
        int total = 0;
        int readBytes = 0;

        while ((readBytes = source.read(buffer)) != -1) {
            dest.write(buffer, 0, readBytes);
            total += readBytes;
        }

        return total;
    }

    /**
     * Make all the parts to download and install an item
     * @param ctx the current context
     * @param target which class of service will install this product
     * @param handler handles the returned messages from the service
     * @param url a location to download
     * @param what the aid call when communicating with the service
     * @param extra extra metadata to be conveyed to the service
     * @return an intent ready to start the service
     */
    static public Intent buildServiceIntent(Context ctx, Class<?> target,
                                            Handler handler, String url,
                                            int what, Bundle extra) {

        Messenger messenger = new Messenger(handler);

        Intent serviceIntent = new Intent(ctx, target);
        serviceIntent.putExtra("MESSENGER", messenger);
        serviceIntent.putExtra("WHAT", what);
        serviceIntent.putExtra("bundle-extras", extra);
        serviceIntent.setData(Uri.parse(url));

        return serviceIntent;
    }

    public static File createCacheFile(Context c, String seed) throws IOException {
        byte[] data = seed.getBytes();

        return File.createTempFile(Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP),
                                   ".tmp",
                                   c.getCacheDir());

    }

    public static String downloadToCache(Context c, Uri location) {
        String cachedPath = null;

        try {
            File tempFile = FileUtils.createCacheFile(c, location.toString());

            URL url = new URL(location.toString());
            try (InputStream input = (InputStream) url.getContent();
                 OutputStream output = new FileOutputStream(tempFile)) {
                FileUtils.copy(input, output);
            }
            cachedPath = tempFile.getAbsolutePath();
        }
        catch (Exception e) {
            cachedPath = null;
        }
        return cachedPath;
    }

    public static void clearCache(Context c) {
        try {
            File cacheDir = c.getCacheDir();
            if (cacheDir != null && cacheDir.isDirectory()) {
                deleteRecursive(cacheDir);
            }
        }
        catch (Exception e) {
            // Failures are ignored.
        }
    }

    public static boolean deleteRecursive(File fileOrDirectory) {
        boolean result = false;

        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            for (String child : fileOrDirectory.list()) {
                if (deleteRecursive(new File(fileOrDirectory, child)) == false) {
                    return result;
                }
            }
        }

        result = fileOrDirectory.delete();
        return result;
    }
}
