/*
 * Shows the prefix of a DXCC entity as one info row. The entity ID held in the broker subject is
 * mapped to its prefix through a DxccNameDatabase that is fetched once, when the row is built.
 */
package unnamed;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.R;

public class DxccRow extends InfoRow
    {

    /**
     * Fetched in the constructor and reused for every lookup.
     */
    private DxccNameDatabase dxccDatabase;

    public DxccRow( final Broker.SubjectType type )
        {
        super( type );
        broker.getSubject( type ).addListener( this );
        dxccDatabase = DxccNameDatabase.getInstance( broker.getContext() );
        setLabel( R.string.dxcc );
        }

    @Override
    public String getKey()
        {
        return "DXCC";
        }

    @Override
    public void onValueChanged( final Broker.SubjectType type )
        {
        super.onValueChanged( type );
        if( type == this.type )
            {
            try
                {
                // Unboxing a null subject value throws a NullPointerException, which is handled
                // below.
                final int dxccID = (Integer) broker.getSubject( this.type ).getValue();
                setValue( dxccDatabase.getDxccPrefix( dxccID ) );
                }
            catch( final NullPointerException exp )
                {
                // Any NullPointerException in the lookup, including that unboxing, leaves the row
                // showing the unknown text.
                setValue( unknownText );
                }
            }
        }
    }
