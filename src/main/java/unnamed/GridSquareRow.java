/*
 * Shows a grid square string as one info row, passed unchanged from its broker subject whenever
 * that subject changes.
 */
package unnamed;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.R;

public class GridSquareRow extends InfoRow
    {

    public GridSquareRow( final Broker.SubjectType type )
        {
        super( type );
        broker.getSubject( type ).addListener( this );
        setLabel( R.string.gridSquare );
        }

    @Override
    public String getKey()
        {
        return "GRID_SQUARE";
        }

    @Override
    public void onValueChanged( final Broker.SubjectType type )

        {
        super.onValueChanged( type );
        // Events from other subjects only run the base refresh.
        if( type == this.type )
            {
            setValue( (String) broker.getSubject( this.type ).getValue() );
            }
        }
    }
