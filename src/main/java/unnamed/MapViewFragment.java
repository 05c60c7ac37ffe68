/*
 * Shows logged stations as clustered markers on a Google map. Each onResume asks the child map
 * fragment for its map, and so does a permission result naming fine location. When the map is
 * ready, location permission is requested once, or the my-location layer is enabled if already
 * granted. Then, for a null or "qth" type argument, LoadMarkersTask starts: it reads call sign,
 * latitude and longitude from the log database, adds one clustered marker per row, and fits the
 * camera around them. The inflated view is kept in a static field shared by all instances.
 */
package unnamed;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.R;

import java.lang.reflect.Field;

public class MapViewFragment extends Fragment {

    final int mode = 1;
    /**
     * Static, so it outlives the fragment and is shared by every instance.
     */
    private static View cachedView;
    private GoogleMap googleMap;
    private ClusterManager<MarkerItem> markers;
    /**
     * Becomes true the first time permission is missing, so the request dialog is shown at most
     * once per fragment instance.
     */
    private boolean permissionRequested;


    private void setupMap() {
        // The child fragment with id map must exist in the inflated layout, or the cast result is
        // null and getMapAsync throws.
        SupportMapFragment mapFragment = (SupportMapFragment)
                getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                onMapAvailable(googleMap);
            }
        });


    }

    private void onMapAvailable(GoogleMap googleMap) {
        this.googleMap = googleMap;
        if (this.googleMap != null) {
            // Fine location is requested only when neither fine nor coarse is granted, and only
            // once per fragment, so a denial is not asked again when the map resumes after the
            // permission dialog. The answer arrives in onRequestPermissionsResult with request code 1.
            if ((ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                    (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                if (!permissionRequested)
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            1);
                permissionRequested = true;
            } else {
                googleMap.setMyLocationEnabled(true);

            }
            // The arguments must have been set, as newInstance does. Any other type value loads no
            // markers.
            String type = getArguments().getString("type");
            if (type == null || type.equals("qth"))
                new LoadMarkersTask().execute(type);

        }

    }

    public static Fragment newInstance(Bundle args) {
        MapViewFragment fragment = new MapViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (cachedView != null) {
            // The old view is detached from its parent before a new one replaces it in the static
            // field.
            ViewGroup parent = (ViewGroup) cachedView.getParent();
            if (parent != null)
                parent.removeView(cachedView);
        }


        try {

            // If inflation throws InflateException, the previous cached view, already detached, is
            // returned instead, or null on first use.
            cachedView = inflater
                    .inflate(R.layout.google_map, container, false);
        } catch (InflateException ignored) {

        }

        return cachedView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                  int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // setupMap runs again whenever fine location is among the permissions, whether granted or
        // denied, and whatever the request code. permissionRequested stops a second request either
        // way.
        for (String permission : permissions) {
            if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                setupMap();
                //resume tasks needing this permission
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Field field = null;
        try {
            // Clears Fragment's child FragmentManager by reflection.
            field = Fragment.class.getDeclaredField("mChildFragmentManager");
            field.setAccessible(true);
            field.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // So the map callback, and with it marker loading, runs again on every resume.
        setupMap();
    }

    /**
     * A fixed position with a title, which the renderer below shows on the marker.
     */
    static class MarkerItem implements ClusterItem {
        private final LatLng position;

        public final String title;

        public MarkerItem(double lat, double lng, String title) {
            position = new LatLng(lat, lng);
            this.title = title;

        }

        @Override
        public LatLng getPosition() {
            return position;
        }


    }

    class LoadMarkersTask extends AsyncTask<String, Void, Integer> {


        /**
         * Grows by every row's position so the camera can fit them all.
         */
        private LatLngBounds.Builder bounds;
        private LogDatabase logbook;

        @Override
        protected void onPreExecute() {
            logbook = Broker.getInstance().getLogDatabase();
            bounds = new LatLngBounds.Builder();
            // Each run creates a new ClusterManager and replaces the fragment's markers. The map's
            // camera-idle and marker-click events go to it so clusters re-form after camera moves.
            markers = new ClusterManager<>(getActivity(),googleMap);
            markers.setRenderer(new MarkerRenderer());
            googleMap.setOnCameraIdleListener(markers);
            googleMap.setOnMarkerClickListener(markers);
        }

        class MarkerRenderer extends DefaultClusterRenderer<MarkerItem>{
            public MarkerRenderer(){
                super(getActivity().getApplicationContext(),googleMap,markers);
            }

            @Override
            protected void onBeforeClusterItemRendered(MarkerItem item, MarkerOptions markerOptions) {
                markerOptions.title(item.title);
            }
        }

        private void moveCamera(){
            try {
                // newLatLngBounds with 50 px padding throws IllegalStateException if the map has
                // no size yet. The fallback centres on the bounds at zoom 13.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
            }catch(IllegalStateException ex){
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.build().getCenter(),13));
            }
        }

        @Override
        protected Integer doInBackground(String... datasource) {
            LogDatabase.Column[] columns;
            // The columns are read by index below: 0 is the call sign, 1 latitude, 2 longitude.
            if ("qth".equals(datasource[0]))
                columns = new LogDatabase.Column[]{LogDatabase.Column.CALL, LogDatabase.Column.LAT, LogDatabase.Column.LNG};
            else
                columns = new LogDatabase.Column[]{LogDatabase.Column.CALL, LogDatabase.Column.LAT, LogDatabase.Column.LNG};
            Cursor results = logbook.queryLog(columns, LogDatabase.Column.NUMBER, true);
            int count = 0;
            while (results.moveToNext()) {
                // If markers is null, the task stops with 0, so no camera move follows.
                if (markers == null)
                    return 0;
                bounds.include(new LatLng(results.getDouble(1), results.getDouble(2)));
                // The call sign becomes the marker title.
                markers.addItem(new MarkerItem(results.getDouble(1), results.getDouble(2), results.getString(0)));
                count++;
            }
            results.close();
            return count;
        }

        @Override
        protected void onPostExecute(Integer results) {
            // At least one row is needed because LatLngBounds.Builder.build throws when no point
            // was included.
            if (results >= 1) {
                if (googleMap != null)
                    moveCamera();


            }
        }


    }


}
