/*
 * Keeps the continent name for the current country and publishes it as a String. It subscribes to
 * the COUNTRY subject, and on each change it looks that country's continent up in the GeoNames
 * database and stores the name. A null result or a GeoException is shown as the localized unknown
 * text.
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

public class ContinentSubject extends AbstractSubject implements BrokerListener {

    final private String typeKey="DXCC";

    public static final Parcelable.Creator<ContinentSubject> CREATOR = new Parcelable.Creator<ContinentSubject>(){
        @Override
        public ContinentSubject createFromParcel(Parcel parcel) {
            return new ContinentSubject(parcel);
        }

        @Override
        public ContinentSubject[] newArray(int i) {
            return new ContinentSubject[i];
        }

    };

    Broker broker;


    boolean pending = false;
    boolean failed = false;

    boolean countryResolved = false;

    String unknownText;
    /**
     * Subscribing makes the COUNTRY subject queue an onValueChanged(COUNTRY) on the shared
     * executor at once, so a first lookup is scheduled as soon as this subject exists.
     */
    public ContinentSubject(Broker.SubjectType theType) {
        super(theType);
        broker = Broker.getInstance();
        unknownText  = broker.getContext().getString(R.string.unknown);
        broker.getSubject(Broker.SubjectType.COUNTRY).addListener(this);
    }

    /**
     * Restores the saved name through the parcel constructor of AbstractSubject, then sets up the
     * unknown text and the country subscription as the other constructor does.
     */
    public ContinentSubject(Parcel parcel) {
        super(parcel);
        broker = Broker.getInstance();
        unknownText  = broker.getContext().getString(R.string.unknown);
        broker.getSubject(Broker.SubjectType.COUNTRY).addListener(this);
    }

    @Override
    Bundle saveState() {
        Bundle b = new Bundle();
        b.putString("State", (String) getValue());
        return b;
    }

    @Override
    Object restoreState(Bundle b) {
        return readState(b);
    }

    /**
     * A NullPointerException, such as a country value not set yet, leaves the current name
     * unchanged, while a GeoException from the database clears it to the unknown text.
     */
    @Override
    public void onValueChanged(Broker.SubjectType event) {
        GeoNamesDatabase db = GeoNamesDatabase.getInstance(broker.getContext());
        try {
            switch (event){


                case COUNTRY: try {
                    CountrySubject country = (CountrySubject) broker.getSubject(event);
                    setValue(db.getContinentName((String) country.getValue()));
                    countryResolved = true;
                } catch (NullPointerException e) {
                    // value not available yet
                }
                    break;

            }
        } catch (GeoException e) {
            setValue(null);
        }

    }



    /**
     * Overrides the raw inherited setter so every value goes through the String overload; a
     * non-String argument fails the cast with ClassCastException.
     */
    @Override
    public void setValue(Object value) {
        setValue((String) value);

    }

    public void setValue(String value){
        // Null is replaced by the unknown text here, so observers of this subject read a
        // displayable string instead.
        if(value == null){
            setUnknown();
        } else {
            // The inherited setter only refreshes the timestamp when the name is unchanged, so
            // observers are notified only of real changes.
            super.setValue(value);
        }
    }

    String readState(Bundle b) {
        return b.getString("State");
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

    public void setUnknown() {
        setValue(unknownText);
    }
}
