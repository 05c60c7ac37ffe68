// Stand-in for Google Play services' CameraUpdate (the real maps library needs the Google Play services
// app to draw): bounds to fit with a padding in pixels; a move to a target keeps neither.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    public final LatLngBounds bounds;
    public final int padding;

    public CameraUpdate(LatLngBounds bounds, int padding) {
        this.bounds = bounds;
        this.padding = padding;
    }

    public CameraUpdate(LatLng target, float zoom) {
        this.bounds = null;
        this.padding = 0;
    }
}
