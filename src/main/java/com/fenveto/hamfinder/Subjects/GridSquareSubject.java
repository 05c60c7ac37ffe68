/*
 * Turns the coarse location into a six-character grid square locator and publishes it as a String.
 * It subscribes to COARSE_LATLONG, and each change reads that location and runs toGridSquare. When
 * no location exists, it stores null.
 */
package com.fenveto.hamfinder.Subjects;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.R;

import unnamed.BrokerListener;

public class GridSquareSubject extends SimpleSubject implements BrokerListener {

    /**
     * Initialized as a field, so it is set after the superclass constructor runs but before the
     * constructor bodies below use it.
     */
    Broker broker = Broker.getInstance();

    public GridSquareSubject(Broker.SubjectType theType) {
        super(theType);
        unknownText  = broker.getContext().getString(R.string.unknown);
        broker.getSubject(Broker.SubjectType.COARSE_LATLONG).addListener(this);
    }

	public static final Parcelable.Creator<GridSquareSubject> CREATOR = new Parcelable.Creator<GridSquareSubject>(){
		@Override
		public GridSquareSubject createFromParcel(Parcel parcel) {
			return new GridSquareSubject(parcel);
		}

		@Override
		public GridSquareSubject[] newArray(int i) {
			return new GridSquareSubject[i];
		}

	};

    public GridSquareSubject(Parcel parcel) {
        super(parcel);
        broker.getSubject(Broker.SubjectType.COARSE_LATLONG).addListener(this);
    }

    /**
     * Floors, then converts to long, so negatives round down: -0.5 gives -1 and 13.4 gives 13.
     */
    private static long floorRound(double a){
        return Math.round(Math.floor(a));
    }

    @Override
    Bundle saveState() {
        Bundle b = new Bundle();
        b.putString("State", (String) getValue());
        return b;
    }

    @Override
    String readState(Bundle b) {
        return b.getString("State");
    }

    @Override
    Object restoreState(Bundle b) {
        return readState(b);
    }

    /**
     * Converts decimal long/lat to a six character grid square locator.
     */
    protected String toGridSquare(double longitude, double latitude) {
        char locator[] = new char[6];

        int lon = (int) floorRound(longitude);
        int lat = (int) floorRound(latitude);


        // Example with longitude 13.4 and latitude 52.5, so lon 13 and lat 52. The field letters
        // are J, from (13+180)/20 = 9, and O, from (52+90)/10 = 14. The square digits are 6 (13
        // mod 20, halved) and 2 (52 mod 10). The subsquare letters are q (1.4 × 12 = 16.8, floored
        // to 16) and m (0.5 × 24 = 12), giving JO62qm.
        locator[0] = (char) ((lon + 180) / 20 + 'A');
        locator[1] = (char) ((lat + 90) / 10 + 'A');

        // floorRound keeps the remainder positive for negative degrees: lon -1 gives -1 - (-1 ×
        // 20) = 19, halved to the digit 9.
        locator[2] = (char) ((lon - floorRound(lon / 20.0) * 20)/2 + '0');
        locator[3] = (char) (lat - floorRound(lat / 10.0) * 10 + '0');

        // Java's % keeps the sign of the dividend, so negative coordinates add 2, or 1 for
        // latitude, to bring the remainder into range. For example, longitude -0.5 gives -0.5 + 2
        // = 1.5, times 12 is 18, the letter s.
        if(longitude > 0) {
            locator[4] = (char) (floorRound((longitude % 2) * 12) + 'a');
        } else {
            locator[4] = (char) (floorRound((longitude % 2 + 2) * 12) + 'a');
        }

        if(latitude > 0) {
            locator[5] = (char) (floorRound((latitude % 1) * 24) + 'a');
        } else {
            locator[5] = (char) (floorRound((latitude % 1 + 1) * 24) + 'a');
        }

        return new String(locator);
    }

    @Override
    public void onValueChanged(Broker.SubjectType event) {
        switch (event) {
            case COARSE_LATLONG:
            case FINE_LATLONG:
                // Reads the subject that raised the event; only COARSE_LATLONG is subscribed, and
                // a missing location is passed on as null.
                Location latlon = (Location) broker.getSubject(event).getValue();

                if (latlon == null) {
                    setValue(null);
                    break;
                }
                setValue(toGridSquare(latlon.getLongitude(), latlon.getLatitude()));
                break;

        }

    }

    @Override
    public void onStale() {

    }

}
