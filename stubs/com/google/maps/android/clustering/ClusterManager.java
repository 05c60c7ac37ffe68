// Stand-in for android-maps-utils' ClusterManager (it builds on Play services maps, which needs the Google
// Play services app to draw). It does not cluster: each added item becomes one marker on the stand-in map
// at the item's position, with the options the renderer sets.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {
    private final GoogleMap map;
    private DefaultClusterRenderer<T> renderer;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void addItem(T item) {
        map.addMarker(renderer.markerOptionsFor(item));
    }
}
