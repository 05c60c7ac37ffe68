// Stand-in for Google Play services' CameraUpdateFactory (not on Maven Central).
package unnamed;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdates {
    public static CameraUpdate forBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds, padding);
    }

    public static CameraUpdate forLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom);
    }

    public static CameraUpdate forLatLng(LatLng target) {
        return new CameraUpdate(target, Float.NaN);
    }
}
