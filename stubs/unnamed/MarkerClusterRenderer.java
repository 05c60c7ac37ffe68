// Stand-in for android-maps-utils' DefaultClusterRenderer (it needs Play services maps, not on Maven
// Central): only the hook that dresses a single item's marker.
package unnamed;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;

public class MarkerClusterRenderer<T extends ClusterItem> {
    public MarkerClusterRenderer(Context context, GoogleMap map, MarkerManager<T> manager) {
    }

    /** onBeforeClusterItemRendered */
    protected void a(T item, MarkerOptions options) {
    }
}
