/*
 * Shows a county name as one info row by looking up the code in its broker subject in the
 * GeoNamesDatabase. If the lookup fails, the raw value is shown only when it is marked as
 * uncertain.
 */
package unnamed;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.R;

public class CountyRow extends InfoRow
    {

    public CountyRow( final Broker.SubjectType type )
        {
        super( type );
        broker.getSubject( type ).addListener( this );
        setLabel( R.string.county );
        }

    @Override
    public String getKey()
        {
        return "COUNTY";
        }

    @Override
    public void onValueChanged( final Broker.SubjectType type )
        {
        super.onValueChanged( type );
        // Fetched before the type check, so it is also available to the catch block.
        final String value = (String) broker.getSubject( this.type ).getValue();
        try
            {
            if( type == this.type )
                {
                setValue(
                        GeoNamesDatabase.getInstance( broker.getContext() ).getCountyName( value )
                );
                }
            }
        catch( final GeoException exp )
            {
            // A value like "X (?)" is shown as it is; any other value becomes null and shows the
            // loading text.
            setValue( filterUnknown( value ) );
            }
        }
    }
