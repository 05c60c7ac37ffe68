// Stand-in for Google Play services' OnMapReadyCallback (not on Maven Central).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
