/*
 * Lets the user pick a default position on a map inside a preference dialog. The dialog starts
 * from the saved coordinates or, failing that, from the coarse location Broker currently holds.
 * Only a positive close writes the chosen pair back as floats and shows it as the summary.
 */
package com.fenveto.library.extLibExt;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import com.fenveto.hamfinder.Broker;

import unnamed.MapPreferenceView;
import unnamed.Pair;

public class MapDialogPreference extends DialogPreference {
    private MapPreferenceView mapView;
    private double latitude;
    private double longitude;

    public MapDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The preference saves nothing by itself; onDialogClosed writes both keys through the
        // editor.
        setPersistent(false);
    }

    /**
     * For example, 51.5 and -0.12 give "51.5,-0.12".
     */
    public static String formatLatLng(double latitude, double longitude) {
        return latitude + "," + longitude;
    }

    private void updateLatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        if (mapView != null) {
            mapView.setCoordinates(latitude, longitude);
        }
    }
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        float latitude = 0;
        float longitude = 0;
        // If Broker has no location yet, the defaults stay at 0 and 0.
        try {
            Location location = (Location) Broker.getInstance().getSubject(
                    Broker.SubjectType.COARSE_LATLONG).getValue();
            latitude = (float) location.getLatitude();
            longitude = (float) location.getLongitude();
        } catch (NullPointerException e) {
            // no location known yet; keep the zero defaults
        }
        SharedPreferences preferences = getSharedPreferences();
        // The key pairing here must stay in step with onDialogClosed: it writes the first map
        // value to DefaultLng, and that value is read back into latitude.
        this.latitude = preferences.getFloat("DefaultLng", latitude);
        this.longitude = preferences.getFloat("DefaultLat", longitude);
        mapView.setCoordinates(this.latitude, this.longitude);
    }
    @Override
    protected View onCreateDialogView() {

        mapView = new MapPreferenceView(getContext());
        updateLatLng(latitude,longitude);
        return mapView;
    }
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            Pair<Float, Float> position = mapView.getLatLng();
            this.setSummary(formatLatLng(position.first(), position.second()));
            SharedPreferences.Editor editor = this.getEditor();
            editor.putFloat("DefaultLng", position.first());
            editor.putFloat("DefaultLat", position.second());
            editor.commit();
        }
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The map fragment is removed on every dismissal, so a new dialog view can add its own.
        mapView.removeMapFragment();
        dialog.cancel();

    }

}
