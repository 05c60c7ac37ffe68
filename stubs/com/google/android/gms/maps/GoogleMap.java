// Stand-in for Google Play services' GoogleMap (the real one needs the Google Play services app to draw).
// It draws nothing: it keeps the markers and camera updates it is given, for the app and its tests to read.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    /** Camera listener, as the cluster manager is registered. */
    public interface OnCameraIdleListener {
    }

    /** Marker-click listener, as the cluster manager is registered. */
    public interface OnMarkerClickListener {
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);
    }

    private final List<MarkerOptions> markers = Collections.synchronizedList(new ArrayList<MarkerOptions>());
    private final List<CameraUpdate> cameraUpdates = Collections.synchronizedList(new ArrayList<CameraUpdate>());

    GoogleMap() {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    public void moveCamera(CameraUpdate update) {
        cameraUpdates.add(update);
    }

    public void animateCamera(CameraUpdate update) {
        cameraUpdates.add(update);
    }

    public Projection getProjection() {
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
