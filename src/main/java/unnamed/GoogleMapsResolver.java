/*
 * Reverse-geocodes through the Google Maps geocoding web service and reads the first result's
 * address components into county, state, country and postal code.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.fenveto.hamfinder.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Determine Location using the google maps geocoding api.
 */
public class GoogleMapsResolver extends HttpLocationResolver {

    @Override
    public View createView(Context context) {
        TextView notice = new TextView(context);
        notice.setText(R.string.notice_geocoding_GoogleMaps);
        return notice;
    }

    @Override
    LocatorManager.LocatorType getSource() {
        return LocatorManager.LocatorType.GOOGLE_MAPS;
    }

    @Override
    GeoNamesDatabase.NameSource getProvider() {
        return GeoNamesDatabase.NameSource.GM;
    }

    @Override
    boolean parseResponse(JSONObject json, Location location) {
        // Grab the first location in the results array.
        try {
            String status = json.getString("status");
            // Any status other than OK, such as ZERO_RESULTS, is reported to the broker and counts
            // as failure.
            if (status.equals("OK")) {
                JSONObject jsonLocation = json.getJSONArray("results")
                        .getJSONObject(0)
                        .getJSONObject("geometry").getJSONObject("location");

                Location gotLoc = new Location("GoogleApi");
                gotLoc.setLongitude(jsonLocation.getDouble("lng"));
                gotLoc.setLatitude(jsonLocation.getDouble("lat"));
                // A first result more than 50 km away sets nothing and returns false; locate then
                // judges completeness from the fields already held.
                if (gotLoc.distanceTo(location) > 50000) {
                    return false;
                }
                JSONArray addressComponent = json.getJSONArray("results")
                        .getJSONObject(0).getJSONArray("address_components");
                boolean foundCounty = false;
                String foundCity = "";
                // A component can list several types, so each type is checked on its own.
                // administrative_area_level_2 gives the county, administrative_area_level_1 the
                // state, country and postal_code their own fields, and locality a city kept in
                // reserve. Long names are used throughout, so country holds a name, not a code.
                for (int i = 0; i < addressComponent.length(); i++) {
                    JSONArray types = addressComponent.getJSONObject(i).getJSONArray("types");

                    for (int z = 0; z < types.length(); z++) {
                        if (types.getString(z).equals("administrative_area_level_2")) {
                            setCounty(addressComponent.getJSONObject(i).getString("long_name"));
                            foundCounty = true;
                        }
                        if (types.getString(z).equals("locality")) {
                            foundCity = addressComponent.getJSONObject(i).getString("long_name");
                        }
                        if (types.getString(z).equals("administrative_area_level_1")) {
                            setState(addressComponent.getJSONObject(i).getString("long_name"));
                        }
                        if (types.getString(z).equals("country")) {
                            setCountry(addressComponent.getJSONObject(i).getString("long_name"));
                        }
                        if (types.getString(z).equals("postal_code")) {
                            setZip(addressComponent.getJSONObject(i).getString("long_name"));
                        }
                    }
                }
                // Without a second-level area the city stands in, so locality Springfield gives
                // the county "Springfield (city)"; with no locality either, the county becomes "
                // (city)".
                if (!foundCounty) {
                    setCounty(foundCity + " (city)");
                }

            } else {
                broker.reportError("Google_Maps", json.getString("status"));
                return true;
            }

        } catch (JSONException e) {
            // A missing key or an empty results array raises JSONException and counts as failure,
            // which is also what the empty object from a failed fetch yields.
            return true;
        }
        return false;
    }

    @Override
    String buildUrl(Location loc) {
        return "https://maps.google.com/maps/api/geocode/json?latlng=" + loc.getLatitude() + "," +
                loc.getLongitude() + "&sensor=true";

    }
}
