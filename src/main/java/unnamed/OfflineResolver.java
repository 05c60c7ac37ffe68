/*
 * Resolves a location without network access from local databases. GeoDatabase finds the county
 * code for the point, and GeoNamesDatabase maps that county to its state and country codes. When
 * either the county or the state comes back empty, the country is taken straight from the point
 * instead.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.fenveto.hamfinder.R;

public class OfflineResolver extends  GeoSource {

    @Override
    public View createView(Context context) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
        return inflater.inflate(
                R.layout.offline_data_sources, null);
    }

    @Override
    LocatorManager.LocatorType getSource() {
        return LocatorManager.LocatorType.OFFLINE;
    }

    @Override
    GeoNamesDatabase.NameSource getProvider() {
        return GeoNamesDatabase.NameSource.Direct;
    }

    @Override
    public boolean locate(Location loc) {

        try {
            GeoDatabase geoDatabase = GeoDatabase.getInstance(broker.getContext());
            String countyCode = geoDatabase.findCountyCodeForLocation(loc);
            GeoNamesDatabase geoDatabase2 = GeoNamesDatabase.getInstance(broker.getContext());
            setCounty(countyCode);
            String stateCode = geoDatabase2.getCountyStateCode(countyCode);
            setState(stateCode);

            // countyCode is reused here to carry the country code passed to setCountry.
            if (TextUtils.isEmpty(countyCode) || TextUtils.isEmpty(stateCode)) {
                countyCode = geoDatabase.findCountryCode(loc);
            } else {
                countyCode = geoDatabase2.getCountyCountryCode(countyCode);
            }
            setCountry(countyCode);
        } catch(Exception ex) {
        }
        // Any exception leaves whatever fields were set before it, and completeness decides the
        // result.
        return isMissingAddress();
    }

    @Override
    public boolean requiresNetwork() {
        return false; /// offline resolve
    }



}
