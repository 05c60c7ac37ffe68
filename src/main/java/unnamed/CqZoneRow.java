/*
 * Shows a CQ zone number as one info row, taken as an Integer from its broker subject whenever
 * that subject changes.
 */
package unnamed;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.R;

public class CqZoneRow extends InfoRow
        {

            public CqZoneRow( final Broker.SubjectType type )
            {
                super( type );
            broker.getSubject(type).addListener(this);
            setLabel(R.string.cqZone);
            }

            @Override
            public String getKey()
            {
            return "CQ_ZONE";
        }

    @Override
    public void onValueChanged(final Broker.SubjectType type)
        {
        super.onValueChanged(type);
        if(type==this.type)
        {
        // Unboxed to int, so the subject must hold an Integer for this row's type.
        final int value=(Integer)broker.getSubject(this.type).getValue();
        // Zero or below counts as unknown; for example, 14 is shown as "14" and 0 is shown as the
        // unknown text.
        if(value>0)
            setValue(""+value);
        else
            setValue(unknownText);
        }
        }
        }
