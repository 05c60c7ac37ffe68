/*
 * Holds which LocatorManager.LocatorType is in use. It computes nothing and subscribes to no other
 * subject, so its value changes only through setValue calls from elsewhere. It survives parcelling
 * as a Serializable under the key "State".
 */
package com.fenveto.hamfinder.Subjects;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenveto.hamfinder.Broker;

import java.io.Serializable;

import unnamed.LocatorManager;

public class GeoLocSubject extends AbstractSubject {


    public static final Parcelable.Creator<GeoLocSubject> CREATOR = new Parcelable.Creator<GeoLocSubject>(){
		@Override
		public GeoLocSubject createFromParcel(Parcel parcel) {
			return new GeoLocSubject(parcel);
		}

		@Override
		public GeoLocSubject[] newArray(int i) {
			return new GeoLocSubject[i];
		}

	};


    public GeoLocSubject(Broker.SubjectType theType) {
        super(theType);
    }

	GeoLocSubject(Parcel p){
		super(p);
	}

	@Override
	Bundle saveState() {
        Bundle b = new Bundle();
        // The stored value must be Serializable for this cast; readState casts it back to
        // LocatorType under the same key.
        b.putSerializable("State", (Serializable) getValue());
        return b;
    }

    LocatorManager.LocatorType readState(Bundle b) {
        return (LocatorManager.LocatorType) b.getSerializable("State");
    }


    @Override
    public void activate(){}

    @Override
    public void deactivate(){}

    @Override
    Object restoreState(Bundle b) {
        return readState(b);
    }
}
