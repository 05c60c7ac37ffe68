/*
 * A preference layout for picking a latitude and longitude. On Honeycomb or later, with the Maps
 * app installed, it inflates a Google map fragment and waits for it asynchronously. Otherwise it
 * uses the offline SimpleMapView. In both cases two text fields follow the map: map moves write
 * the coordinates to them, and leaving a field parses both and moves the map. Coordinates set
 * before the Google map is ready are stored and applied in onMapReady. For the Google map only, a
 * pointer circle is drawn over the camera target.
 */
package unnamed;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.fenveto.hamfinder.R;
import com.fenveto.library.guiUtils.SimpleMapView;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class MapPreferenceView extends RelativeLayout implements View.OnFocusChangeListener,
        GoogleMap.OnCameraChangeListener, OnMapReadyCallback, SimpleMapView.OnMapCoordinateChangeListener {

    private boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * True only when the Google map fragment is in use. It decides how moveMap moves the map,
     * whether the pointer is drawn, and whether removeMapFragment does anything.
     */
    private boolean hasMap;


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public MapPreferenceView(Context context) {
        super(context);

        if (isHoneycombOrLater()) {
            // The context must be an Activity, or this cast throws.
            FragmentManager fragManager = ((Activity) getContext()).getFragmentManager();
            if (hasMapsApp()) {
                hasMap = true;
                LayoutInflater inflater = LayoutInflater.from(context);

                inflater.inflate(R.layout.google_map_dialog_preference, this);
                // The inflated layout must declare a MapFragment with id map. It is looked up
                // through the activity's fragment manager, not this view.
                MapFragment mapFragment = (MapFragment) fragManager.findFragmentById(R.id.map);
                mapFragment.getMapAsync(this);
            } else {
                hasMap = false;
                LayoutInflater inflater = LayoutInflater.from(context);
                inflater.inflate(R.layout.offline_map_dialog_preference, this);

                offlineMap = (SimpleMapView) findViewById(R.id.map);
                offlineMap.setOnMapCoordinateChangeListener(this);
            }
        } else {
            hasMap = false;
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.offline_map_dialog_preference, this);

            offlineMap = (SimpleMapView) findViewById(R.id.map);
            offlineMap.setOnMapCoordinateChangeListener(this);
        }
        if (hasMap) {
            // No layout has happened yet, so width and height are 0 here and the pointer starts at
            // 0,0 until onCameraChange moves it.
            pointerX = getWidth() / 2f;
            pointerY = getHeight() / 2f;
        }
        latField = (EditText) findViewById(R.id.lat);
        lngField = (EditText) findViewById(R.id.lng);
        latField.setOnFocusChangeListener(this);
        lngField.setOnFocusChangeListener(this);
        paint = new Paint();
        paint.setColor(0xFF2f68ed);
        // Converts a 5 dp radius to pixels; a density of 2.0 gives 10 px.
        pointerRadius = getResources().getDisplayMetrics().density * 5f;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void removeMapFragment() {
        if (hasMap) {
            FragmentManager fragManager = ((Activity) getContext()).getFragmentManager();
            // Only the Google map is a fragment; the offline map is a plain view.
            fragManager.beginTransaction().remove(fragManager.findFragmentById(R.id.map)).commit();
        }
    }

    private float pointerX;
    private float pointerY;
    private float pointerRadius;
    private Paint paint;

    private double latitude;
    private double longitude;

    private void moveMap(double latitude, double longitude) {
        if (hasMap) {
            LatLng coordinates = new LatLng(latitude, longitude);
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(coordinates));
        } else {
            offlineMap.setCoordinates(latitude, longitude);
        }
    }

    /**
     * Values are stored so onMapReady can apply them later. Offline they are shown at once.
     */
    public void setCoordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        // The fields and map are updated only when the map can take them: Google map ready, or
        // offline mode.
        if (googleMap != null || !hasMap) {
            updateFields(latitude, longitude);
            moveMap(latitude, longitude);
        }
    }

    private GoogleMap googleMap;
    private EditText latField;
    private EditText lngField;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setOnCameraChangeListener(this);
        // Applies the coordinates stored by an earlier setCoordinates, or 0,0 if none were set.
        setCoordinates(latitude, longitude);
        // The my-location layer is turned on only if either location permission is already
        // granted. This view never requests one.
        if ((ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            this.googleMap.setMyLocationEnabled(true);
        }
    }

    private void updateFields(double latitude, double longitude) {

        // Three decimals in the default locale, so 51.50735 shows as "51.507", or as "51,507"
        // where a comma is the decimal separator. The parsing below reads the same locale first.
        latField.setText(String.format(Locale.getDefault(), "%.3f", latitude));

        lngField.setText(String.format(Locale.getDefault(), "%.3f", longitude));
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        LatLng coordinates = cameraPosition.target;
        updateFields(coordinates.latitude, coordinates.longitude);

        Projection projection = googleMap.getProjection();
        Point center = projection.toScreenLocation(coordinates);
        // The pointer is moved and redrawn only when both its x and its y differ from the stored
        // values.
        if (pointerX != center.x && pointerY != center.y) {
            pointerX = center.x;
            pointerY = center.y;
            invalidate();
        }
    }

    private SimpleMapView offlineMap;

    @Override
    public void onCoordinateChanged(double latitude, double longitude) {
        updateFields(latitude, longitude);
    }

    public Pair<Float, Float> getLatLng() {
        // Text that fails to parse becomes 0.
        float latitude = parseFloat(latField.getText().toString());
        float longitude = parseFloat(lngField.getText().toString());
        return new Pair<>(latitude, longitude);
    }

    // Drawn after the children, so the pointer shows over the map; a layout skips onDraw.
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (hasMap)
            canvas.drawCircle(pointerX, pointerY, pointerRadius, paint);
    }

    /**
     * Created on the first parse, so its locale is fixed from then on.
     */
    NumberFormat numberFormat = null;

    private float parseFloat(String val) {
        if (numberFormat == null)
            numberFormat = NumberFormat.getInstance(Locale.getDefault());
        try {
            // NumberFormat.parse reads a leading number and ignores the rest, so "12.5 N" gives
            // 12.5. Text with no leading number throws ParseException, and 0 is returned.
            return numberFormat.parse(val).floatValue();
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // When either field loses focus, both fields are parsed with the default locale first.
        // After each failure the next available locale is tried, until both parse and the map
        // moves. If no locale works, the map stays put.
        if (!hasFocus) {
            int i = 0;
            boolean foundLocale = false;
            NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
            while (!foundLocale && i < Locale.getAvailableLocales().length)
                try {
                    Number latitude = format.parse(latField.getText().toString());
                    Number longitude = format.parse(lngField.getText().toString());
                    moveMap(latitude.doubleValue(), longitude.doubleValue());
                    foundLocale = true;
                } catch (ParseException e) {
                    // i advances only on failure, so each locale is tried at most once.
                    format = NumberFormat.getInstance(Locale.getAvailableLocales()[i++]);
                }
        }
    }

    private boolean hasMapsApp() {
        try {
            // NameNotFoundException from this lookup means the Maps app package is not installed.
            getContext().getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
