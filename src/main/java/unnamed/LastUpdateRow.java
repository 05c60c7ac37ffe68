/*
 * Shows the time of the latest position fix as one info row. On a coarse or fine position event it
 * reads the Location from its own subject and formats the fix time as a local time of day.
 */
package unnamed;

import android.location.Location;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LastUpdateRow extends InfoRow
    {

    public LastUpdateRow( final Broker.SubjectType type )
        {
        super( type );
        broker.getSubject( type ).addListener( this );
        setLabel( R.string.lastUpdate );
        }

    @Override
    public String getKey()
        {
        return "TIME_LAST_UPDATE";
        }

    @Override
    public void onValueChanged( final Broker.SubjectType type )

        {
        super.onValueChanged( type );
        switch( type )
            {
            case COARSE_LATLONG:
            case FINE_LATLONG:
                // The UTC calendar only turns epoch milliseconds into a Date; that Date has no
                // time zone of its own.
                final Calendar calendar = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ), Locale.getDefault() );
                final Location location = (Location) broker.getSubject( this.type ).getValue();
                if( location == null )
                    {
                    // No fix yet: null shows the loading text.
                    setValue( null );
                    }
                else
                    {
                    calendar.setTimeInMillis( location.getTime() );
                    final Date time = calendar.getTime();
                    // getTimeInstance formats in the default time zone and locale, so the UTC
                    // setting above does not affect the text shown.
                    final DateFormat df = DateFormat.getTimeInstance();
                    setValue( df.format( time ) );
                    }
                break;
            }
        }
    }
