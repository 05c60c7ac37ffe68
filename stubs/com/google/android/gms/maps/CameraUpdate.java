// Stand-in for Google Play services' CameraUpdate (not on Maven Central): either bounds to fit with a
// padding in pixels, or a target with a zoom (NaN when the zoom is kept).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    public final LatLngBounds bounds;
    public final int padding;
    public final LatLng target;
    public final float zoom;

    public CameraUpdate(LatLngBounds bounds, int padding) {
        this.bounds = bounds;
        this.padding = padding;
        this.target = null;
        this.zoom = Float.NaN;
    }

    public CameraUpdate(LatLng target, float zoom) {
        this.bounds = null;
        this.padding = 0;
        this.target = target;
        this.zoom = zoom;
    }
}
