package com.fenveto.hamfinder;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import unnamed.CallSignDatabase;
import unnamed.CtyDatDatabase;
import unnamed.CountryDataDownloader;
import unnamed.DxccNameDatabase;
import unnamed.EqslUploader;
import unnamed.GeoDatabase;
import unnamed.GeoNamesDatabase;
import unnamed.LocatorManager;
import unnamed.LogDatabase;
import unnamed.LotwUploader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Robolectric keeps static state between tests; these start each test as a new process would. */
public final class FreshProcess {
    private FreshProcess() {
    }

    /** The app's static singletons as a new process has them, and the location permissions granted. */
    public static void reset() throws Exception {
        resetStatics();
        grantLocation();
    }

    /** The app's static singletons as a new process has them; permissions are left as they are. */
    public static void resetStatics() throws Exception {
        Constructor<Broker> broker = Broker.class.getDeclaredConstructor();
        broker.setAccessible(true);
        setStatic(Broker.class, "instance", broker.newInstance());
        setStatic(Broker.class, "ready", false);
        for (Class<?> c : new Class<?>[]{CountryDataDownloader.class, GeoDatabase.class, GeoNamesDatabase.class,
                LocatorManager.class, DxccNameDatabase.class, CtyDatDatabase.class, CallSignDatabase.class,
                EqslUploader.class, LotwUploader.class})
            setStatic(c, "instance", null);
        setStatic(LogDatabase.class, "sInstance", null);
        setStatic(LocationDisplayFragment.class, "columnViews", null);
        setStatic(LocationDisplayFragment.class, "listeners", null);
    }

    public static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Hands the location manager a GPS fix taken now. */
    public static void feedFix(double latitude, double longitude, float accuracy) {
        feedFix(LocationManager.GPS_PROVIDER, latitude, longitude, accuracy);
    }

    /** Hands the location manager a fix from this provider, taken now. */
    public static void feedFix(String provider, double latitude, double longitude, float accuracy) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Idles the main looper until the condition holds, at most tries times 10 ms apart; the app's AsyncTasks run on real threads. */
    public static void waitFor(int tries, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < tries && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }
}
