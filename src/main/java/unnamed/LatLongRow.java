/*
 * Shows the current position as one info row, with longitude and then latitude written as
 * hemisphere letter, degrees and decimal minutes. It reacts to coarse or fine position events by
 * reading the Location from its own subject.
 */
package unnamed;

import android.location.Location;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.R;

import java.util.Locale;

public class LatLongRow extends InfoRow
    {

    public LatLongRow( final Broker.SubjectType type )
        {
        super( type );
        broker.getSubject( type ).addListener( this );
        setLabel( R.string.gpsLabel );
        }

    public static String formatLongitude( final double longitude )
        {

        // Only values strictly above zero get "E"; 0 and negative values get "W".
        return longitude > 0 ? "E" + formatDegrees( Math.abs( longitude ) ) : "W" + formatDegrees( Math.abs( longitude ) );
        }

    public static String formatLatitude( final double latitude )
        {
        // Only values strictly above zero get "N"; 0 is written with "S".
        return latitude > 0 ? "N" + formatDegrees( Math.abs( latitude ) ) : "S" + formatDegrees( Math.abs( latitude ) );
        }

    /**
     * Whole degrees are padded to three digits, and the fraction is converted to minutes with
     * three decimals. Example: 71.0589 gives degrees 71 and 0.0589 × 60 = 3.534, which yields
     * "071' 3.534"" with a non-breaking space.
     */
    private static String formatDegrees( final double value )
        {
        final int degrees = (int) value;
        // Locale.US fixes the decimal separator as a dot whatever the device locale is.
        return String.format( Locale.US, "%03d'\u00a0%02.3f\"", degrees, ( value - degrees ) * 60 );
        }

    @Override
    public String getKey()
        {
        return "LAT_LONG";
        }

    @Override
    public void onValueChanged( final Broker.SubjectType type )

        {
        super.onValueChanged( type );
        switch( type )
            {
            case COARSE_LATLONG:
            case FINE_LATLONG:
                final Location location = (Location) broker.getSubject( this.type ).getValue();
                if( location == null )
                    {
                    setValue( null );
                    }
                else
                    {
                    final double longitude = location.getLongitude();
                    final double latitude = location.getLatitude();
                    // Longitude comes first, separated by two spaces, for example "W071' 3.534"
                    // N042' 21.534"".
                    setValue( formatLongitude( longitude ) + "  " + formatLatitude( latitude ) );
                    }
                break;
            }
        }
    }
