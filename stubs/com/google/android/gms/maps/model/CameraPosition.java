// Stand-in for Google Play services' CameraPosition (the real maps library needs the Google Play services
// app to draw).
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public LatLng target;
}
