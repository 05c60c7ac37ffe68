/*
 * Reverse-geocodes through MapQuest's hosted Nominatim service, reading the reply's address object
 * into county, state, postal code and country code. The state and county keys differ per country,
 * so the country code is resolved first, and GeoNamesDatabase is asked for the Nominatim key names
 * to read.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenveto.hamfinder.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Open Street map resolver
 */
public class OpenStreetMapResolver extends HttpLocationResolver {


    @Override
    public View createView(Context context) {
        // Both notices sit in one vertical layout, with OpenStreetMap's above MapQuest's.
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        {
            TextView openStreetMapNotice = new TextView(context);
            openStreetMapNotice.setText(R.string.notice_geocoding_OpenStreetMap);
            linearLayout.addView(openStreetMapNotice);
        }{
            TextView mapQuestNotice = new TextView(context);
            mapQuestNotice.setText(R.string.notice_geocoding_MapQuest);
            linearLayout.addView(mapQuestNotice);
        }
        return linearLayout;
    }

    @Override
    LocatorManager.LocatorType getSource() {
        return LocatorManager.LocatorType.OPEN_STREET_MAP;
    }

    @Override
    GeoNamesDatabase.NameSource getProvider() {
        return GeoNamesDatabase.NameSource.MQ;
    }

    @Override
    boolean parseResponse(JSONObject json, Location location) {

            try {

                JSONObject jsonAddress = json.getJSONObject("address");
                Location gotLoc = new Location("MapQuest");
                gotLoc.setLatitude(json.getDouble("lat"));
                gotLoc.setLongitude(json.getDouble("lon"));
                // Fields are set only when the point is within 50 km, as distanceTo returns
                // metres; a farther reply still returns false.
                if (gotLoc.distanceTo(location) < 50000) {

                    setCountry(jsonAddress.getString("country_code"));
                    String stateKey = "state";
                    String countyKey = "county";

                    try {
                        // Runs lookupCountryCode on the code just set; on GeoException the generic
                        // keys state and county stay in use.
                        String countryCode = getCountryCode();
                        stateKey = geocoder.getStateNominatimName(countryCode);
                        countyKey = geocoder.getCountyNominatimName(countryCode);
                    } catch (GeoException gex) {
                        // default used
                    }
                    // The county falls back in order: the country-specific key, then county, then
                    // city tagged " (city)", then town. For example, an address holding only city
                    // Bonn yields "Bonn (city)".
                    String foundCounty = "";
                    if (jsonAddress.has(countyKey)) {
                        foundCounty = jsonAddress.getString(countyKey);
                    }
                    if (foundCounty.isEmpty() && jsonAddress.has("county")) {
                        foundCounty = jsonAddress.getString("county");
                    }
                    if (foundCounty.isEmpty() && (jsonAddress.has("city"))) {

                        foundCounty = jsonAddress.getString("city") + " (city)";
                    }
                    if (foundCounty.isEmpty() && (jsonAddress.has("town"))) {

                        foundCounty = jsonAddress.getString("town");
                    }


                    // Without any state key the county value stands in, so the Bonn example also
                    // gets the state "Bonn (city)".
                    if (jsonAddress.has(stateKey)) {
                        setState(jsonAddress.getString(stateKey));
                    } else if (jsonAddress.has("state")) {
                        setState(jsonAddress.getString("state"));
                    } else {
                        setState(foundCounty);
                    }


                    setCounty(foundCounty);

                    // The postal code is cleared when absent, so a previous reply's value does not
                    // remain.
                    if (jsonAddress.has("postcode")) {
                        setZip(jsonAddress.getString("postcode"));
                    }  else {
                        setZip(null);
                    }
                }
                // Any JSONException, including one from the empty object a failed fetch yields,
                // ends at the true return below.
                return false;

            } catch (JSONException e) {
            }

        return true;
    }


    @Override
    String buildUrl(Location location) {
        // The API key is decrypted on every call before it goes into the query string; the output
        // language is fixed to English.
        return "https://open.mapquestapi.com/nominatim/v1/reverse?key=" +
                decrypt("5RplAExiIawREEVNjHT3KXVJqjd932ZO6n8ZW/4024ngzL6uNGbLGxDyLh3UtuQq") + "&lat=" +
                location.getLatitude() +
                "&lon=" + location.getLongitude() + "&format=json&accept-language=en";
    }


}
