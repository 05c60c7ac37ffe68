/*
 * Shows a continent string as one info row by re-reading its broker subject on each change of that
 * subject and passing the string unchanged to setValue.
 */
package unnamed;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.R;

public class ContinentRow extends InfoRow
    {
    public ContinentRow( final Broker.SubjectType type )
        {
        super( type );
        broker.getSubject( type ).addListener( this );
        setLabel( R.string.continent );
        }

    @Override
    public String getKey()
        {
        return "CONTINENT";
        }

    @Override
    public void onValueChanged( final Broker.SubjectType type )
        {
        super.onValueChanged( type );
        // Changes from other subjects only trigger the base refresh of the age color.
        if( type == this.type )
            {
            setValue( (String) broker.getSubject( this.type ).getValue() );
            }
        }
    }
