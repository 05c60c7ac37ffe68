/*
 * Shows which geolocation source produced the current result, as one info row. The LocatorType in
 * its broker subject is mapped to a display name, and tapping the value opens a dialog about the
 * sources.
 */
package unnamed;

import android.view.View;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.R;

public class LocatorRow extends InfoRow
    {

    public LocatorRow( final Broker.SubjectType type )
        {
        super( type );
        broker.getSubject( type ).addListener( this );
        setLabel( R.string.geoLoc );
        // The dialog is shown on the broker's host with the tag "Sources".
        dataView.setOnClickListener(
                new View.OnClickListener()
                {
                @Override
                public void onClick( final View v )
                    {
                    try
                        {
                        new UnknownGeoSourceDialog().show( broker.getHost(), "Sources" );
                        }
                    catch( final IllegalStateException exp )
                        {
                        // Ignored when the dialog cannot be shown
                        }
                    }
                }
        );
        }

    @Override
    public String getKey()
        {
        return "LOCATOR";
        }

    @Override
    public void onValueChanged( final Broker.SubjectType type )
        {
        super.onValueChanged( type );
        if( type == this.type )
            {
            // The subject holds a LocatorType; nameOf returns null for a type without a name,
            // which shows the loading text.
            final LocatorManager.LocatorType value = (LocatorManager.LocatorType) broker.getSubject( this.type ).getValue();
            String name = LocatorManager.nameOf( value );
            if( name != null )
                {
                // For the names in LocatorManager's table, for example "Open Street Map", this
                // leaves the text unchanged.
                name = name.replace( '_', ' ' );
                }
            setValue( name );
            }
        }
    }
