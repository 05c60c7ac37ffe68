// Stand-in for Google Play services' OnMapReadyCallback (the real maps library needs the Google Play
// services app to draw).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
