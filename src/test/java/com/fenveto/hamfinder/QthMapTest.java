/*
 * Robolectric tests for the QTH map screen. The first test logs two contacts with coordinates and
 * opens the map from the main activity's navigation drawer. It builds QthMapActivity from the
 * intent that click produced, captures the map through its ready callback, and drains the main
 * looper until the background marker load has moved the camera. It then checks one marker per
 * contact and a camera fitted to their bounding box. The second test checks that once a location
 * permission request is denied, pausing and resuming the screen does not request it again.
 */
package com.fenveto.hamfinder;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.LogDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QthMapTest {

    @Test
    public void qthMapHoldsOneMarkerPerQsoAndFitsTheCamera() throws Exception {
        // setup() runs create, start and resume, so the drawer is populated by the time it is
        // searched below.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LogDatabase log = Broker.getInstance().getLogDatabase();
        // Each insert must return true, or later marker counts would be off. The latitude and
        // longitude arguments (52.5, 13.4 here) are what the marker positions and camera bounds
        // are checked against.
        assertTrue(log.insertQso("DL1ABC", 14.2, "", "JO62qm", null, null, null, 52.5, 13.4, "SSB"));
        assertTrue(log.insertQso("W1AW", 7.1, "", "FN31pr", null, null, null, 41.7, -72.7, "CW"));

        // The drawer's QTH map entry starts QthMapActivity.
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // The scan has no upper bound, so it relies on the QTH map entry being in the drawer
        // adapter; items are matched by plain string equality with the resource text.
        int position = 0;
        while (!main.getString(R.string.qth_map_activity).equals(drawer.getAdapter().getItem(position)))
            position++;
        // Position and id are both passed as the index, which is enough to fire the drawer's item
        // click listener.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        // This is only the recorded intent; no activity is running yet.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(QthMapActivity.class.getName(), started.getComponent().getClassName());
        // Building from the captured intent carries over any extras the drawer click put on it.
        QthMapActivity qth = Robolectric.buildActivity(QthMapActivity.class, started).setup().get();

        Fragment mapView = qth.getSupportFragmentManager().findFragmentById(R.id.cluster_map);
        // The map fragment is nested inside the cluster_map fragment, so it must be looked up
        // through that fragment's child manager, not the activity's.
        SupportMapFragment mapFragment = (SupportMapFragment) mapView.getChildFragmentManager().findFragmentById(R.id.map);
        // A one-element array lets the anonymous callback store the map, because it can only
        // capture effectively final locals.
        final GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // The markers are loaded by an AsyncTask; the camera moves when it is done.
        for (int i = 0; i < 500 && (map[0] == null || map[0].getCameraUpdates().isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more drain runs anything posted after the last loop check.
        shadowOf(Looper.getMainLooper()).idle();

        // Keying by title, the call sign, makes the checks independent of marker order.
        Map<String, double[]> markers = new HashMap<>();
        for (MarkerOptions marker : map[0].getMarkers())
            markers.put(marker.getTitle(), new double[]{marker.getPosition().latitude, marker.getPosition().longitude});
        assertEquals(2, map[0].getMarkers().size());
        assertEquals(52.5, markers.get("DL1ABC")[0], 1e-9);
        assertEquals(13.4, markers.get("DL1ABC")[1], 1e-9);
        assertEquals(41.7, markers.get("W1AW")[0], 1e-9);
        assertEquals(-72.7, markers.get("W1AW")[1], 1e-9);

        List<CameraUpdate> camera = map[0].getCameraUpdates();
        // Exactly one camera update: the fit happens once, after all markers are loaded.
        assertEquals(1, camera.size());
        assertEquals(50, camera.get(0).padding);
        // The bounds are the extremes of both contacts: southwest takes the smaller latitude 41.7
        // and longitude -72.7, and northeast the larger 52.5 and 13.4. The padding is 50.
        assertEquals(41.7, camera.get(0).bounds.southwest.latitude, 1e-9);
        assertEquals(-72.7, camera.get(0).bounds.southwest.longitude, 1e-9);
        assertEquals(52.5, camera.get(0).bounds.northeast.latitude, 1e-9);
        assertEquals(13.4, camera.get(0).bounds.northeast.longitude, 1e-9);
    }

    @Test
    public void deniedLocationIsNotAskedForAgainOnResume() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Setting up the map screen triggers the location permission request; the looper drain
        // lets any request posted during startup happen.
        ActivityController<QthMapActivity> controller = Robolectric.buildActivity(QthMapActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        assertNotNull(asked);

        // The permission dialog pauses the map; the user denies and the map resumes.
        controller.pause();
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame, rather than equality, shows no newer request object was recorded after
        // resume.
        assertSame(asked, shadowOf(controller.get()).getLastRequestedPermission());
    }
}
