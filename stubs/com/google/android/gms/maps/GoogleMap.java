// Stand-in for Google Play services' GoogleMap (not on Maven Central). It draws nothing: it keeps the
// markers and camera updates it is given, for the app and its tests to read.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    /** Camera listener, as the marker manager is registered. */
    public interface b {
    }

    /** Marker-click listener, as the marker manager is registered. */
    public interface d {
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);
    }

    private final List<MarkerOptions> markers = Collections.synchronizedList(new ArrayList<MarkerOptions>());
    private final List<CameraUpdate> cameraUpdates = Collections.synchronizedList(new ArrayList<CameraUpdate>());

    GoogleMap() {
    }

    /** setMyLocationEnabled */
    public void a(boolean enabled) {
    }

    public void a(b listener) {
    }

    public void a(d listener) {
    }

    /** moveCamera */
    public void a(CameraUpdate update) {
        cameraUpdates.add(update);
    }

    /** animateCamera */
    public void b(CameraUpdate update) {
        cameraUpdates.add(update);
    }

    /** getProjection */
    public Projection b() {
        return new Projection();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public List<MarkerOptions> getMarkers() {
        synchronized (markers) {
            return new ArrayList<>(markers);
        }
    }

    public List<CameraUpdate> getCameraUpdates() {
        synchronized (cameraUpdates) {
            return new ArrayList<>(cameraUpdates);
        }
    }

}
