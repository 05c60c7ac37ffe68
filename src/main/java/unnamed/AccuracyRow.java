/*
 * Shows the accuracy of a position fix as one info row. The row listens to the broker subject of
 * its own type, and on a coarse or fine position change it formats the Location from that subject
 * for InfoRow.setValue.
 */
package unnamed;

import android.location.Location;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.R;

public class AccuracyRow extends InfoRow
    {

    public AccuracyRow( final Broker.SubjectType type )
        {
        super( type );
        broker.getSubject( type ).addListener( this );
        setLabel( R.string.accuracy );
        }

    @Override
    public String getKey()
        {
        return "ACCURACY";
        }

    @Override
    public void onValueChanged( final Broker.SubjectType type )

        {
        super.onValueChanged( type );
        switch( type )
            {
            case COARSE_LATLONG:
            case FINE_LATLONG:
                // The Location comes from this row's own subject, not from the subject named by
                // the event.
                final Location location = (Location) broker.getSubject( this.type ).getValue();
                if( location == null )
                    {
                    // InfoRow shows a null value as the loading text.
                    setValue( null );
                    }
                else
                    {
                    // getAccuracy is a float in metres, so 12.5 becomes "12.5 m".
                    setValue( location.getAccuracy() + " m" );
                    }
                break;
            }
        }
    }
