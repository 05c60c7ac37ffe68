// Stand-in for Google Play services' CameraPosition (not on Maven Central).
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public LatLng target;
}
