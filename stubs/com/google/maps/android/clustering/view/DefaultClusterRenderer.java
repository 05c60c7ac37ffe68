// Stand-in for android-maps-utils' DefaultClusterRenderer (it builds on Play services maps, which needs
// the Google Play services app to draw): only the hook that dresses a single item's marker, and the
// options of an item's marker built through it.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

public class DefaultClusterRenderer<T extends ClusterItem> {
    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> manager) {
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions options) {
    }

    /** Not in the real renderer: lets the stand-in manager, in another package, reach the protected hook. */
    public MarkerOptions markerOptionsFor(T item) {
        MarkerOptions options = new MarkerOptions().position(item.getPosition());
        onBeforeClusterItemRendered(item, options);
        return options;
    }
}
