/*
 * Reverse-geocodes through the GeoNames nearest-address web service, reading county, state, postal
 * code and country code from the JSON reply. HttpLocationResolver fetches the reply from the URL
 * built here and passes it to parseResponse.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.fenveto.hamfinder.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoNamesResolver extends HttpLocationResolver {

    public GeoNamesResolver() {
        super();
    }

    @Override
    public View createView(Context context) {
        TextView notice = new TextView(context);
        notice.setText(R.string.notice_geocoding_GeoNames);
        return notice;
    }

    @Override
    LocatorManager.LocatorType getSource() {
        return LocatorManager.LocatorType.GEO_NAMES;
    }

    @Override
    GeoNamesDatabase.NameSource getProvider() {
        return GeoNamesDatabase.NameSource.GN;
    }

    @Override
    boolean parseResponse(JSONObject json, Location location) {
        try {
            // A status object marks an error reply; its numeric value is forwarded to the broker,
            // and the call counts as failed.
            if (json.has("status")) {
                broker.reportError("GeoNames", "" + json.getJSONObject("status").getInt("value"));
            } else {
                Location resultLoc  = new Location("GeoNames");
                if (json.has("address")) {
                    JSONObject jsonAddress = json.getJSONObject("address");
                    resultLoc.setLatitude(jsonAddress.getDouble("lat"));
                    resultLoc.setLongitude(jsonAddress.getDouble("lng"));
                    // distanceTo gives metres, so the fields are set only when the returned
                    // address lies within 50 km. A farther address still returns false and leaves
                    // the fields as they were.
                    if (resultLoc.distanceTo(location) < 50000) {
                        setZip(jsonAddress.getString("postalcode"));
                        setState(jsonAddress.getString("adminName1"));
                        setCountry(jsonAddress.getString("countryCode"));
                        setCounty(jsonAddress.getString("adminName2"));
                    }
                    return false;
                }
            }
        } catch (JSONException e) {
        }
        // Reached on an error reply, on a reply without an address, or on a JSONException such as
        // a missing key.
        return true;
    }

    @Override
    String buildUrl(Location loc) {
        return "https://api.geonames.org/findNearestAddressJSON?lat=" + loc.getLatitude() + "&lng=" +
                loc.getLongitude() + "&username=+GEONAMES_USERNAME";
    }
}
