/*
 * Shows an ITU zone number as one info row, taken as an Integer from its broker subject whenever
 * that subject changes.
 */
package unnamed;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.R;

public class ItuZoneRow extends InfoRow
        {

        public ItuZoneRow( final Broker.SubjectType type )
                {
                super( type );
                broker.getSubject(type).addListener(this);
                setLabel(R.string.ituZone);
                 }

            @Override
            public String getKey()
            {
            return "ITU_ZONE";
        }

    @Override
    public void onValueChanged(final Broker.SubjectType type)
        {
        super.onValueChanged(type);
        if(type==this.type)
            {
            // Unboxed to int, so the subject must hold an Integer for this row's type.
            final int value=(Integer) broker.getSubject(this.type).getValue();
            // Zero or below is treated as unknown; for example, 28 is shown as "28" and 0 is shown
            // as the unknown text.
            if(value>0)
            setValue(""+value);
            else
            setValue(unknownText);
            }
        }
    }
