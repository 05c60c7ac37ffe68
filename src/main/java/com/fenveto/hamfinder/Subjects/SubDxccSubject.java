/*
 * Derives a subdivision label from the STATE, DXCC and FINE_LATLONG subjects and holds it as text.
 * Both constructors register the subject on those three. Any change reads all three values and
 * passes the result of subdivisionFor to setText. subdivisionFor looks the state up in the
 * GeoNames database and applies one position-based split. When the lookup throws or yields an
 * empty string, it uses the DXCC prefix instead. The static broker field is shared by every
 * instance and reassigned on each call.
 */
package com.fenveto.hamfinder.Subjects;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.Broker.SubjectType;
import com.fenveto.hamfinder.R;

import unnamed.BrokerListener;
import unnamed.GeoNamesDatabase;
import unnamed.GeoException;
import unnamed.DxccNameDatabase;

/**
 * Tracks the subdivision for the current DXCC entity, state and location.
 */
public class SubDxccSubject extends SimpleSubject implements BrokerListener {


	private final String typeKey = "subDXCC";
	static Broker broker;

	String unknownLabel;

	/**
	 * Get the subdivision name to display given a DXCC number, state, and location.
	 *
	 * @return the subdivision
	 */
	public static String subdivisionFor(int dxcc, String state, double lat, double lon){


		// Being static, this method fills the shared broker field itself rather than relying on a
		// constructor having run.
		broker = Broker.getInstance();
		GeoNamesDatabase geodb = GeoNamesDatabase.getInstance(broker.getContext());
		DxccNameDatabase dxccNameDb = DxccNameDatabase.getInstance(broker.getContext());

		String outputString = null;
		try {
			outputString = geodb.getStateSubDxcc(state);
			switch (dxcc){
				case 1 :
					switch (outputString){
						case "VO1":
							// For example, lat 50.313335 and lon -58.0 give -58.0 > -58.800183, so
							// the code becomes "VO2", while lon -59.0 stays "VO1".
							if((lon-(lat-50.313335)*1.938105) > -58.800183)outputString = "VO2";
							break;
					}
					break;
			}
		}catch (GeoException e) {
			// Do nothing
		}
		// This covers both a null left by a caught GeoException and an empty lookup result.
		if(TextUtils.isEmpty(outputString)){
			outputString = dxccNameDb.getDxccPrefix(dxcc);
		}
		return outputString;
	}


	public SubDxccSubject(SubjectType classifier){

		super(classifier);
		broker = Broker.getInstance();
		// Get Objects
		unknownLabel = broker.getContext().getString(R.string.unknown);

		// Register as an observer of the state, DXCC and location subjects.
		broker.getSubject(SubjectType.STATE).addListener(this);
		broker.getSubject(SubjectType.DXCC).addListener(this);
		broker.getSubject(SubjectType.FINE_LATLONG).addListener(this);


	}

	Bundle saveState(){
		Bundle out = new Bundle();
		out.putString("State", (String) getValue());
		return out;
	}
	Object restoreState(Bundle state){
		return readState(state);
	}

	@Override
	public void onValueChanged(SubjectType subject) {
		broker = Broker.getInstance();

		switch (subject) {

			case STATE:
			case DXCC:
			case FINE_LATLONG:
				// A null location or DXCC value throws NullPointerException through getLatitude or
				// int unboxing. It is caught, so the text keeps its previous value until all three
				// values exist.
				try {

					Location latlong = (Location) broker.getSubject(SubjectType.FINE_LATLONG).getValue();
					Integer dxcc = (Integer) broker.getSubject(SubjectType.DXCC).getValue();
					setText(subdivisionFor(dxcc, (String) broker.getSubject(SubjectType.STATE).getValue(),
							latlong.getLatitude(), latlong.getLongitude()));
				} catch (NullPointerException ignored) {
				}
		}
	}
	String readState(Bundle icicle) {
		return icicle.getString("State");
	}

	public static final Parcelable.Creator<SubDxccSubject> CREATOR = new Parcelable.Creator<SubDxccSubject>() {
		public SubDxccSubject createFromParcel(Parcel in) {return new SubDxccSubject(in);}
		public SubDxccSubject[] newArray(int size) {return new SubDxccSubject[size];}
	};

	/**
	 * A rebuilt instance registers on the same three subjects, so it keeps receiving changes.
	 */
	public SubDxccSubject(Parcel in){
		super(in);
		broker = Broker.getInstance();
		broker.getSubject(SubjectType.STATE).addListener(this);
		broker.getSubject(SubjectType.DXCC).addListener(this);
		broker.getSubject(SubjectType.FINE_LATLONG).addListener(this);
	}
	@Override
	public void onStale() {
	}
}
