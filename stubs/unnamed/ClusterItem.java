// Stand-in for android-maps-utils' ClusterItem (it needs Play services maps, not on Maven Central).
package unnamed;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    /** getPosition */
    LatLng a();
}
