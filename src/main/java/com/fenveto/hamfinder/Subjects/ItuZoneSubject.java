/*
 * Computes an ITU zone number from a DXCC entity number plus latitude and longitude, and holds it
 * as this subject's integer value. Both constructors register the subject as a listener on the
 * FINE_LATLONG and DXCC subjects. Each change from either reruns the static ituZoneOf lookup,
 * using the position held by the COARSE_LATLONG subject. The lookup has no side effects: it checks
 * the polar caps first, then switches on the entity number, splitting some entities by longitude
 * or latitude bands. Entities with no case fall back to Antarctic bands or 0. State is saved and
 * restored as a single int under the "State" key.
 */
package com.fenveto.hamfinder.Subjects;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.Broker.SubjectType;
import com.fenveto.hamfinder.R;

import unnamed.BrokerListener;

/**
 * Tracks the ITU zone for the current location and DXCC entity.
 */
public class ItuZoneSubject extends AbstractSubject implements BrokerListener {


	private final String typeKey = "ItuZone";


	boolean zoneKnown;
	boolean stateKnown;
	Broker broker;

	String stateValue = "";
	String dxccValue = "";
	String unknownLabel;



	public ItuZoneSubject(SubjectType classifier){

		super(classifier);

		zoneKnown = false;
		stateKnown = false;
		// Get Objects
		broker = Broker.getInstance();
		unknownLabel = broker.getContext().getString(R.string.unknown);

		// Register as an observer of the location and DXCC subjects.
		broker.getSubject(SubjectType.FINE_LATLONG).addListener(this);
		broker.getSubject(SubjectType.DXCC).addListener(this);

		// Starts at zone 0, the same value ituZoneOf gives an unlisted entity north of -60, until
		// a position arrives.
		this.setValue(0);
	}

	/**
	 * Returns the ITU zone for a DXCC entity at the given position.
	 * Entities without an entry give 0, or an Antarctic zone south of 60 degrees.
	 */
	public static int ituZoneOf(int dxcc, double lat, double longitude) {
		// The polar caps are tested before the entity, so any latitude above 80 gives 75 and any
		// below -80 gives 74 whatever the DXCC number; for example, lat 85 with dxcc 1 returns 75.
		if (lat > 80) return 75;
		if (lat < -80) return 74;
		switch (dxcc) {
		case 1:
			// Bands are tested from west to east and the first match wins: longitude -100 fails <
			// -110, passes < -90 and returns 3; -70 or anything further east returns 9.
			if (longitude < -110) return 2;
			if (longitude < -90) return 3;
			if (longitude < -70) return 4;
			return 9;
		case 3: case 330:
			return 40;
		case 4: case 99: case 124: case 165: case 169: case 181: case 207: case 276:
		case 379: case 411: case 438: case 440: case 452: case 453: case 470: case 482:
			return 53;
		case 5: case 118: case 167: case 221: case 222: case 224: case 259: case 266:
		case 284:
			return 18;
		case 6:
			// Longitude -150 returns 1, -130 returns 2, and any positive longitude such as 170
			// returns 1.
			if (longitude < -141 || longitude > 0)
				return 1;
			else
				return 2;
		case 7: case 40: case 45: case 117: case 180: case 206: case 212: case 214:
		case 225: case 230: case 236: case 239: case 246: case 248: case 251: case 257:
		case 269: case 275: case 278: case 287: case 295: case 296: case 497: case 499:
		case 501: case 502: case 503: case 504: case 514:
			return 28;
		case 9: case 31: case 160: case 188: case 190: case 191: case 234: case 270:
		case 298: case 515:
			return 62;
		case 10: case 41: case 111: case 131:
			return 68;
		case 11: case 143: case 293: case 309: case 312: case 387:
			return 49;
		case 12: case 17: case 43: case 60: case 62: case 64: case 65: case 66:
		case 69: case 70: case 72: case 74: case 76: case 77: case 78: case 79:
		case 80: case 82: case 84: case 85: case 86: case 88: case 89: case 90:
		case 91: case 94: case 95: case 96: case 97: case 98: case 105: case 182:
		case 202: case 213: case 216: case 249: case 255: case 285: case 308: case 516:
			return 11;
		case 14: case 18: case 27: case 52: case 75: case 126: case 145: case 146:
		case 179: case 288:
			return 29;
		case 15: case 54: case 130: case 135:
			if (lat > 60) {					// North of 60 degrees latitude
				// There are eight bands with bounds at 50, 75, 90, 110, 135, 155 and 170 east. For
				// example, lat 65, lon 100 gives 22, and any negative longitude gives 19.
				if (longitude < 50) return 19;
				if (longitude < 75) return 20;
				if (longitude < 90) return 21;
				if (longitude < 110) return 22;
				if (longitude < 135) return 23;
				if (longitude < 155) return 24;
				if (longitude < 170) return 25;
				return 26;
			} else {							// South of 60 degrees latitude
				// Latitude exactly 60 takes this branch. For example, lat 55, lon 60 gives 30, and
				// 170 or more gives 27.
				if (longitude < 50) return 29;
				if (longitude < 75) return 30;
				if (longitude < 90) return 31;
				if (longitude < 110) return 32;
				if (longitude < 135) return 33;
				if (longitude < 155) return 34;
				if (longitude < 170) return 35;
				return 27; }
		case 16: case 34: case 133: case 147: case 153: case 170: case 189:
			return 60;
		case 20: case 110: case 123: case 134: case 138: case 174:
			return 61;
		case 21: case 32: case 233: case 272: case 281: case 400: case 446: case 474:
			return 37;
		case 22: case 103: case 166:
			return 64;
		case 24:
			return 67;
		case 29: case 149: case 256:
			return 36;
		case 33: case 142: case 159: case 305: case 306: case 315: case 324: case 372:
			return 41;
		case 35: case 38: case 46: case 299: case 345: case 381: case 513:
			return 54;
		case 36: case 50: case 204:
			return 10;
		case 37: case 63: case 71: case 116: case 120: case 129: case 136: case 140:
		case 148: case 161:
			return 12;
		case 47:
			// For example, longitude -100 gives 78 and -110 gives 63.
			if (longitude > -107) return 78;
			return 63;
		case 48:
			// The equator itself, lat 0, gives 62.
			if (lat>0)
				return 61;
			else
				return 62;
		case 49: case 219: case 406: case 408: case 410:
			return 47;
		case 51: case 53: case 232: case 286: case 382: case 430:
			return 48;
		case 56: case 253:
			return 13;
		case 61:
			return 20;
		case 100: case 112: case 141:
			// Exactly -40 falls through to 16.
			if (lat > -40) return 14;
			return 16;
		case 104:
			if (lat < -16.5) return 14;
			return 12;
		case 107: case 109: case 302: case 409: case 416: case 422: case 424: case 428:
		case 434: case 442: case 444: case 450: case 456: case 458: case 480: case 483:
			return 46;
		case 108:
			// West of -60 gives 12, east of -12 gives 13, and anything from -60 to -12 inclusive
			// gives 15.
			if (longitude < -60) return 12;
			if (longitude > -12) return 13;
			return 15;
		case 114: case 203: case 209: case 223: case 227: case 245:
		case 254: case 260: case 263: case 265: case 279:
			return 27;
		case 137: case 152: case 321: case 344: case 386: case 505:
			return 44;
		case 150:
			// Longitude is tested first, so anything west of 129 is 58 at any latitude; east of
			// it, lat above 26 gives 55, otherwise 59.
			if (longitude < 129) return 58;
			if (lat > 26) return 55;
			return 59;
		case 157: case 168: case 282: case 297: case 301: case 490:
			return 65;
		case 158: case 162: case 171: case 176: case 460: case 489: case 512:
			return 56;
		case 163: case 184: case 185: case 198: case 267: case 507:
			return 51;
		case 172: case 175: case 508: case 509: case 511:
			return 63;
		case 173:
			if (longitude < 150) return 64;
			return 65;
		case 177:
			return 90;
		case 192: case 339:
			return 45;
		case 195: case 401: case 404: case 412: case 414: case 420: case 454:
			return 52;
		case 197:
			if (lat>0)
				return 61;
			else
				return 62;
		case 199:
			return 72;
		case 201: case 402: case 432: case 462: case 464: case 468:
			return 57;
		case 205: case 250: case 274:
			return 66;
		case 211: case 252: case 277:
			return 9;
		case 215: case 283: case 304: case 333: case 336: case 342: case 348: case 354:
		case 370: case 376: case 378: case 384: case 390: case 391: case 492: case 510:
			return 39;
		case 237:
			return 5;
		case 242:
			return 17;
		case 247: case 375: case 506:
			return 50;
		case 262: case 280: case 292:
			return 30;
		case 273:
			return 15;
		case 289: case 291:
			// This uses the same west-to-east band order as case 1, so -100 gives 7 and -80 gives
			// 8.
			return longitude<-110?6:longitude<-90?7:8;
		case 303:
			return 55;
		case 318:
			// North of 44 is 33 at any longitude. Otherwise the bands are tested from the east:
			// for example, lat 30, lon 100 gives 43.
			if (lat > 44) return 33;
			if (longitude > 110) return 44;
			if (longitude > 90) return 43;

			return 42;
		case 327:
			if (longitude > 130) return 51;
			return 54;
		case 363:
			if (longitude < 110) return 32;
			return 33;
		case 369:
			return 42;
		case 436: case 478:
			return 38;
		case 466: case 521:
			// Longitude exactly 31 gives 48.
			if (longitude < 31) return 47; else return 48;

		default:
			// Only latitudes between -80 and -60 get a zone here. The band that wraps across 180
			// is tested first: lon 170 or -150 gives 71, -100 gives 72, 0 gives 67 and 120 gives
			// 70.
			if (lat < -60) {
				if (longitude > 160 || longitude < -140) return 71;
				if (longitude < -80) return 72;
				if (longitude < -20) return 73;
				if (longitude < 40) return 67;
				if (longitude < 100) return 69;
				return 70;
			} else return 0;
		}
	}
	
	
	

	/**
	 * The value is always set from an int, so it is held as a boxed Integer and the cast matches;
	 * readState reads the same key back.
	 */
	Bundle saveState(){
		Bundle out = new Bundle();
		out.putInt("State", (Integer) this.getValue());
		return out;
	}
	Object restoreState(Bundle state){
		return readState(state);
	}

	// One change at a time, so the zone read from the latest values is the one set last.
	@Override
	public synchronized void onValueChanged(SubjectType subject) {
		this.broker = Broker.getInstance();
	
		// Changes from any other subject type leave the zone untouched.
		switch (subject) { 
			case FINE_LATLONG:
			case DXCC:
				// A null location leaves the zone at its previous value, because the lookup below
				// is skipped.
				Location coarseLatLong = (Location) broker.getSubject(SubjectType.COARSE_LATLONG).getValue();
				int dxcc;
				// Unboxing an unset (null) DXCC value throws NullPointerException; it is caught so
				// the entity counts as 0 and the lookup reaches the default branch.
				try {
					dxcc = (Integer) broker.getSubject(SubjectType.DXCC).getValue();
				} catch (NullPointerException e) {
					dxcc = 0;
				}
				if (coarseLatLong != null) {
					double lat = coarseLatLong.getLatitude();
					double longitude = coarseLatLong.getLongitude();
					this.setValue(ituZoneOf(dxcc, lat, longitude));
				}
			break;

		}
	}
	/**
	 * Bundle.getInt returns 0 when "State" is absent, matching the starting zone.
	 */
	Integer readState(Bundle icicle) {
				return icicle.getInt("State");
	}

	/**
	 * Android rebuilds instances from a Parcel through the Parcel constructor below.
	 */
	public static final Parcelable.Creator<ItuZoneSubject> CREATOR = new Parcelable.Creator<ItuZoneSubject>() {
		public ItuZoneSubject createFromParcel(Parcel in) {return new ItuZoneSubject(in);}
		public ItuZoneSubject[] newArray(int size) {return new ItuZoneSubject[size];}
	};

	/**
	 * A rebuilt instance registers on the same two subjects as the other constructor, so it keeps
	 * receiving changes.
	 */
	public ItuZoneSubject(Parcel in){
		super(in);
		broker = Broker.getInstance();
		broker.getSubject(SubjectType.FINE_LATLONG).addListener(this);
		broker.getSubject(SubjectType.DXCC).addListener(this);
	}
	
	
	/**
	 * The zone only changes through onValueChanged, so the lifecycle hooks have nothing to do.
	 */
	@Override
	public void onStale() {
	}

	@Override
	public void activate() {
		// Nothing to do
		
	}

	@Override
	public void deactivate() {
	}
}
