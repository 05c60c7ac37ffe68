// Stand-in for android-maps-utils' ClusterManager (it needs Play services maps, not on Maven Central).
// It does not cluster: each added item becomes one marker on the stand-in map at the item's position,
// with the options the renderer sets.
package unnamed;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;

public class MarkerManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {
    private final GoogleMap map;
    private MarkerClusterRenderer<T> renderer;

    public MarkerManager(Context context, GoogleMap map) {
        this.map = map;
    }

    public void setRenderer(MarkerClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    /** addItem */
    public void a(T item) {
        MarkerOptions options = new MarkerOptions().position(item.a());
        renderer.a(item, options);
        map.addMarker(options);
    }
}
