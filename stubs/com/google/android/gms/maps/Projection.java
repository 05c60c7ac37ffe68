// Stand-in for Google Play services' Projection (the real maps library needs the Google Play services app
// to draw). The stand-in map has no screen, so positions are projected equirectangularly at one pixel per
// degree, north-west corner at (0, 0).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public class Projection {
    public Point toScreenLocation(LatLng position) {
        return new Point((int) Math.round(position.longitude + 180), (int) Math.round(90 - position.latitude));
    }
}
