package com.fenveto.hamfinder.Subjects;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.Broker.SubjectType;
import com.fenveto.hamfinder.R;

/**
 * This subject is a container for values that don't have
 * anything special to do about them.
 */
public class SimpleSubject extends AbstractSubject {

	@Override
	Bundle saveState(){
		Bundle out = new Bundle();
		// The value must be a String or null; any other type fails the cast.
		out.putString("State", (String) getValue());
		return out;
	}
	@Override
	Object restoreState(Bundle state){
		return readState(state);
	}
	@Override
	public void setValue(Object value){
		this.setText((String) value);

	}


	public void setText(String text){
		if (text == null) { 	// null text means reset.
			resetToUnknown();
			return;
		}
		super.setValue(text);

	}




	String readState(Bundle icicle) {
		// getString returns null for a missing key.
		return icicle.getString("State");
	}



	private final String typeKey = "Simple";




	public static final Parcelable.Creator<SimpleSubject> CREATOR = new Parcelable.Creator<SimpleSubject>() {
		public SimpleSubject createFromParcel(Parcel in) {return new SimpleSubject(in);}
		public SimpleSubject[] newArray(int size) {return new SimpleSubject[size];}
	};

	public SimpleSubject(Parcel in){
		super(in);
	}


	SimpleSubject(SubjectType classifier){

		super(classifier);
		// Static, so every instance shares the label loaded by the last constructor.
		unknownText = Broker.getInstance().getContext().getString(R.string.unknown);

	}

	@Override
	public void activate() {
		// Nothing to do

	}

	@Override
	public void deactivate() {
	}
	// Text to set when resetting to unknown.
	static String unknownText;
	/**
	 * Reset the text to unknown
	 */
	public void resetToUnknown(){
		this.setText(unknownText);
	}


}
