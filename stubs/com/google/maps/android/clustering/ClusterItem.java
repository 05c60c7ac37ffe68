// Stand-in for android-maps-utils' ClusterItem (it builds on Play services maps, which needs the Google
// Play services app to draw).
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
