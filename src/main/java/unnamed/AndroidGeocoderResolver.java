/*
 * Resolves a location into county, state, postal code and country names with the platform
 * Geocoder, asking for one address in US English. The names go into the fields held by GeoSource,
 * where buildResult can later turn them into codes. locate returns true when the lookup could not
 * run or failed, or when county, state or country is still missing, so false means a usable
 * address.
 */
package unnamed;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.fenveto.hamfinder.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class AndroidGeocoderResolver extends GeoSource {


    @Override
    public View createView(Context context) {
        return createTextView(context);
    }

    @Override
    LocatorManager.LocatorType getSource() {
        return LocatorManager.LocatorType.ANDROID;
    }

    @Override
    GeoNamesDatabase.NameSource getProvider() {
        return GeoNamesDatabase.NameSource.GM;
    }

    @Override
    public boolean locate(Location location) {

        // Without a broker context or a location no lookup is made, and the call counts as failed.
        if ((broker != null) && (broker.getContext() != null) && (location != null)) {
            Geocoder geocoder = new Geocoder(broker.getContext(), Locale.US);
            Address address;
            List<Address> addresses;
            try {
                // The last argument caps the list at one address; that address's sub-admin area
                // serves as county and its admin area as state.
                addresses = geocoder.getFromLocation(
                        location.getLatitude(), location.getLongitude(), 1);
                address = addresses.get(0);

            } catch (IOException | IndexOutOfBoundsException | IllegalArgumentException | NullPointerException e) {
                // An empty or missing address list shows up as IndexOutOfBoundsException or
                // NullPointerException and counts as failure.
                return true;
            }
            if (address != null) {
                setCounty(address.getSubAdminArea());
                setState(address.getAdminArea());
                setZip(address.getPostalCode());
                setCountry(address.getCountryName());
           }
            return isMissingAddress();
        }
        return true;
    }

    /**
     * @return view showing the geocoding notice
     */
    public TextView createTextView(Context context) {
        TextView notice = new TextView(context);
        notice.setText(R.string.notice_geocoding_Android);
        return notice;

    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }
}
