/*
 * Derives the DXCC entity number from the current state and country and publishes it as an
 * Integer, 0 when neither matches. It listens to the STATE and COUNTRY subjects. On each change it
 * reads the state, country and IOTA values and passes them to lookupDxcc, which asks the GeoNames
 * database by state first and by country second. lookupEntity works the other way, from an entity
 * number to its country name and continent id.
 */
package com.fenveto.hamfinder.Subjects;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.R;

import unnamed.BrokerListener;
import unnamed.GeoNamesDatabase;
import unnamed.GeoException;
import unnamed.Quad;

public class DxccSubject extends AbstractSubject implements BrokerListener {

    public static final Parcelable.Creator<DxccSubject> CREATOR = new Parcelable.Creator<DxccSubject>(){
        @Override
        public DxccSubject createFromParcel(Parcel parcel) {
            return new DxccSubject(parcel);
        }

        @Override
        public DxccSubject[] newArray(int i) {
            return new DxccSubject[i];
        }

    };


    /**
     * Set only by the type constructor and shared; lookupDxcc skips a state or country equal to
     * it.
     */
    static String unknownText;

    static Broker broker;

    public DxccSubject(Broker.SubjectType theType) {
        super(theType);
        // Starts at 0 so saveState and readers that unbox the value have a number before the first
        // lookup.
        setValue(0);
        broker = Broker.getInstance();
        unknownText = broker.getContext().getString(R.string.unknown);
        broker.getSubject(Broker.SubjectType.STATE).addListener(this);
        broker.getSubject(Broker.SubjectType.COUNTRY).addListener(this);
    }

    public DxccSubject(Parcel parcel) {
        super(parcel);
        broker = Broker.getInstance();
        broker.getSubject(Broker.SubjectType.STATE).addListener(this);
        broker.getSubject(Broker.SubjectType.COUNTRY).addListener(this);
    }


    /**
     *
     * @return the DXCC Entity for this State
     * @throws GeoException
     */
    public static int lookupDxcc(String state, String country, String iota) throws GeoException {
        broker = Broker.getInstance();

		GeoNamesDatabase database = GeoNamesDatabase.getInstance(broker.getContext());

        int result = 0;

        // A state that is null, empty or the unknown text is not looked up. A NullPointerException
        // from the query is printed and the result stays 0.
        if (state != null && !state.equals("") && !state.equals(unknownText)) {
			try {
				result = database.getStateDxcc(state);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
        }

        // If the state didn't find anything, check for the country.
        if(result == 0) {
            // Use the Country.
            if (country != null  && !country.equals("") && !country.equals(unknownText)) {
                // Reached only when the state gave 0; a NullPointerException here is dropped and 0
                // is returned.
                try {
                    result = database.getCountryDxcc(country);
                } catch (NullPointerException e) {

                }
            }
        }

        return result;
    }


    /**
     * Resolves the entity's country through findCountryByDxcc twice, once for the name and once
     * for the continent id. A null name or the literal string "null" becomes empty. The Quad holds
     * that name in its first two positions, then the continent, then an empty string. A
     * GeoException propagates to the caller.
     */
    public static Quad<String,String,String,String> lookupEntity(String ContactCallsign,String InitialCallsign, int dxccEntity) throws GeoException {
        broker = Broker.getInstance();

        GeoNamesDatabase database = GeoNamesDatabase.getInstance(broker.getContext());

        String country = database.getCountryName(database.findCountryByDxcc(dxccEntity));
        String continent = database.getContinentId(database.findCountryByDxcc(dxccEntity));
        // A missing continent for the DXCC entity's country becomes an empty string.
        if(continent == null){
            continent = "";
        }

        String actualCountry = country;
        if(actualCountry == null || actualCountry.equals("null")){
            actualCountry = "";
        }

        if(country == null || country.equals("null")){
            country = "";
        }

        return new Quad<>(actualCountry,country,continent,"");
    }

    @Override
    Bundle saveState() {
        Bundle b = new Bundle();
        // putInt cannot unbox null, and onValueChanged stores null after an error, so the value is
        // reset to 0 first. This setValue also notifies observers while the subject is being
        // written out.
        if(getValue() == null) {
            setValue(0);
        }
        b.putInt("State",(Integer) getValue());
        return b;
    }

    @Override
    Object restoreState(Bundle b) {
        return readState(b);
    }

    @Override
    public void onValueChanged(Broker.SubjectType event) {
		try {
			switch(event){
				case COUNTRY:
				case STATE:
				case IOTA:
					try {
						// A NullPointerException from reading the three subjects or from the
						// lookup stores null, as does a GeoException. Observers that unbox this
						// value, like CqZoneSubject, then catch a NullPointerException and keep
						// their old result.
						setValue(lookupDxcc((String) broker.getSubject(Broker.SubjectType.STATE).getValue(),
								(String) broker.getSubject(Broker.SubjectType.COUNTRY).getValue(),
								(String) broker.getSubject(Broker.SubjectType.IOTA).getValue()));
					} catch (NullPointerException e) {
						setValue(null);
					}
					break;
			}
		} catch (GeoException e) {
			setValue(null);
		}

    }

    /**
     * getInt returns 0 when no value was saved.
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
