/*
 * Computes the CQ zone number for the current position and publishes it as an Integer, with 0
 * meaning no zone was found. It subscribes to the fine location, DXCC, sub-DXCC prefix and state
 * subjects. Any change re-reads all four inputs, taking coordinates from the coarse location, and
 * runs lookupZone. lookupZone tries prefix and coordinate rules for entity 1, then a per-state
 * table in GeoNamesDatabase, then a prefix table in CtyDatDatabase. It falls through the switch to
 * the next source while the zone is still 0.
 */
package com.fenveto.hamfinder.Subjects;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.R;

import unnamed.BrokerListener;
import unnamed.CtyDatDatabase;
import unnamed.GeoNamesDatabase;
import unnamed.GeoException;

public class CqZoneSubject extends AbstractSubject implements BrokerListener {

    final private String ituZoneKey="ItuZone";

    public static final Parcelable.Creator<CqZoneSubject> CREATOR = new Parcelable.Creator<CqZoneSubject>(){
        @Override
        public CqZoneSubject createFromParcel(Parcel parcel) {
            return new CqZoneSubject(parcel);
        }

        @Override
        public CqZoneSubject[] newArray(int i) {
            return new CqZoneSubject[i];
        }

    };

    /**
     * Set only by the type constructor and shared by all instances; lookupZone compares the prefix
     * against it, so an unknown prefix yields zone 0.
     */
    static String unknownText;



    boolean pending = false;
    boolean failed = false;

    String ituZone = "", cqZone = "";

    /**
     * Static so the static lookupZone can reach the broker and database without an instance;
     * lookupZone fills them itself when they are still null.
     */
    static Broker broker;
    private static GeoNamesDatabase database;

    public CqZoneSubject(Broker.SubjectType theType) {
        super(theType);
        broker = Broker.getInstance();
        unknownText  = broker.getContext().getString(R.string.unknown);
        broker.getSubject(Broker.SubjectType.FINE_LATLONG).addListener(this);
        broker.getSubject(Broker.SubjectType.DXCC).addListener(this);
        broker.getSubject(Broker.SubjectType.SUB_DXCC).addListener(this);
        broker.getSubject(Broker.SubjectType.STATE).addListener(this);
        database = GeoNamesDatabase.getInstance(broker.getContext());
        // Starts at 0, the same value lookupZone returns when nothing matches, so saveState can
        // unbox it before any lookup has run.
        setValue(0);
    }

    /**
     * The parcel path restores the saved zone but sets neither unknownText nor database;
     * lookupZone initializes the database on demand.
     */
    public CqZoneSubject(Parcel parcel) {
        super(parcel);
        broker = Broker.getInstance();
        broker.getSubject(Broker.SubjectType.FINE_LATLONG).addListener(this);
        broker.getSubject(Broker.SubjectType.DXCC).addListener(this);
        broker.getSubject(Broker.SubjectType.SUB_DXCC).addListener(this);
        broker.getSubject(Broker.SubjectType.STATE).addListener(this);
    }

    @Override
    Bundle saveState() {
        Bundle b = new Bundle();
        // putInt unboxes the value, so the subject must hold an Integer, not null, when it is
        // saved.
        b.putInt("State", (Integer) getValue());
        return b;
    }

    @Override
    Object restoreState(Bundle b) {
        return readState(b);
    }

    // One change at a time, so the zone read from the latest values is the one set last.
    @Override
    public synchronized void onValueChanged(Broker.SubjectType event) {
        broker = Broker.getInstance();

        switch (event) {
            case FINE_LATLONG:
            case DXCC:
            case SUB_DXCC:
            case STATE:
                try {
                    Location latlon = (Location)broker.getSubject(Broker.SubjectType.COARSE_LATLONG).getValue();
                    // Unboxing a null DXCC value throws NullPointerException; the catch below
                    // drops it and the previous zone stays.
                    int dxcc = (int) broker.getSubject(Broker.SubjectType.DXCC).getValue();
                    String prefix = (String) broker.getSubject(Broker.SubjectType.SUB_DXCC).getValue();
                    String state = (String) broker.getSubject(Broker.SubjectType.STATE).getValue();




                    // Without coordinates no lookup runs, and the last zone stays in place.
                    if (latlon != null ) {
                        setValue(lookupZone(dxcc, prefix, state, latlon.getLatitude(), latlon.getLongitude()));
                    }
                } catch (NullPointerException e) {
                    // value not available yet
                }
                break;

        }
    }

    public static int lookupZone(int dxcc, String prefix, String state, double lat, double lon) {
        int cqZone = 0;

        if(database == null){
            broker = Broker.getInstance();
            database = GeoNamesDatabase.getInstance(broker.getContext());
        }

        switch (dxcc){
            case 1:
                // For entity 1 some prefixes are decided by coordinates alone: VE2 at latitude 52
                // gives zone 2 and at 45 gives 5, and VY0 at longitude -95 gives 2. Any other
                // prefix leaves 0 and falls into the state lookup. A null prefix makes this string
                // switch throw NullPointerException, which onValueChanged catches.
                switch (prefix){
                    case "VE2":
                        cqZone = (lat > 50) ? 2 : 5;
                        break;
                    case "VY0":
                        cqZone = (lon > -102) ? 2 : 3;
                        break;
                    case "VO1":
                        cqZone = 2;
                        break;
                    case "VO2":
                        cqZone = 5;
                        break;
                    default:
                        break;
                }
                if(cqZone > 0) break;

                // break is not missing here, this is intentional
            case 13:
            case 15:
            case 54:
            case 126:
            case 150:
            case 248:
            case 291:
            case 318:
            case 492:
                try {
                    // A state found in the table ends the search. A zone of 0, a
                    // NumberFormatException or a GeoException falls through to the prefix lookup.
                    cqZone = database.getStateCqZone(state);
                    if(cqZone > 0) break;
                } catch (NumberFormatException | GeoException ignored){

                }

                // break is not missing here, this is intentional

            default:
                // A null, empty or unknown prefix gives 0 without querying CtyDatDatabase.
                if(TextUtils.isEmpty(prefix) || prefix.equals(unknownText)) {
                    cqZone = 0;
                } else {
                    cqZone = CtyDatDatabase.getInstance(broker.getContext()).getCqZone(prefix);
                }
        }
        return cqZone;
    }

    /**
     * getInt returns 0 when the key is missing, which matches the no-zone value.
     */
    Integer readState(Bundle b) {
        return b.getInt("State");
    }

    @Override
    public void onStale() {

    }

    @Override
    public void activate() {

    }

    @Override
    public void deactivate() {

    }

}
