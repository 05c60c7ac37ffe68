package com.fenveto.hamfinder.Subjects;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.Broker.SubjectType;
import com.fenveto.hamfinder.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the current Location. GPS and network fixes are gathered until one beats the desired
 * accuracy or the give-up timer fires. Then updates stop and the next search is scheduled one
 * update interval later.
 */
public class LatLongSubject extends AbstractSubject
		implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		LocationListener {
	LocationManager locationManager;


	Timer startTimer;
	Timer giveUpTimer;
	SharedPreferences preferences;


	Activity activity;
	private boolean liveUpdates;

	/**
	 * Runs on the timer's thread; startLocationSearch hands the provider request to the UI thread.
	 */
	class StartTask extends TimerTask {
		public void run() {
			startLocationSearch();
		}
	}

	/**
	 * After the give-up time, accepts whatever value is held, which may be less accurate than
	 * desired.
	 */
	class GiveUpTask extends TimerTask {
		public void run() {
			onFixAcquired((Location) getValue());
		}
	}






	public LatLongSubject(SubjectType classifier){
		super(classifier);
		activity = Broker.getInstance().getActivity();
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		String locationMode = preferences.getString("use_location",
				activity.getString(R.string.pref_use_location_default));
		applyLocationMode(locationMode);
		preferences
				.registerOnSharedPreferenceChangeListener(this);

	}


	/**
	 * "Fresh" skips the stored default. "Stored" turns off live updates, so setLocation drops
	 * every new fix. Any other mode uses both.
	 */
	private void applyLocationMode(String locationMode) {
		// Restore last-stored location.
		if (!locationMode.equals("Fresh")) {
			double defaultLng = preferences.getFloat(
					"DefaultLng", 0);

			double defaultLat = preferences
					.getFloat("DefaultLat", 0);
			// A stored coordinate of exactly 0 counts as unset, so such a default is never
			// restored.
			if (defaultLng != 0
					&& defaultLat != 0
					&& Math.abs(defaultLng) <= 90
					&& Math.abs(defaultLat) <= 180) {
				Location location = new Location("Default");
				location.setLatitude(defaultLng);
				location.setLongitude(defaultLat);
				// super.setValue bypasses setLocation, so the default is kept even with live
				// updates off.
				super.setValue(location);
			}
		}

		liveUpdates = !locationMode
				.equals("Stored");


	}

	/**
	 * Compares two providers in a null safe manner
	 */
	private boolean safeEquals(String s1, String s2) {
		return (s1 == null) ? (s2 == null) : s1.equals(s2);
	}






	/**
	 * Without either location permission nothing happens and no next search is scheduled. A null
	 * location stops updates but publishes nothing and schedules no restart.
	 */
	private void onFixAcquired(Location location) {
		if(	ActivityCompat.checkSelfPermission(activity, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				ActivityCompat.checkSelfPermission(activity, permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			locationManager.removeUpdates(this);
			giveUpTimer.cancel();
			if (location != null) {
				startTimer = new Timer();
				startTimer.schedule(new StartTask(), getUpdateInterval());
				// The held value is already stored, so setting it again would notify nobody.
				if (location == getValue())
					notifyObservers(SubjectType.FINE_LATLONG);
				else
					setValueAndNotify(location, SubjectType.FINE_LATLONG);
			}
		}
	}
	private int getGiveUpTime() {
		// The preference is in seconds; the default 15 gives 15000 ms.
		return preferences.getInt("timeBeforeGiveUp", 15) * 1000;
	}

	private int getUpdateInterval() {
		// The preference is in minutes; the default 5 gives 300000 ms.
		return preferences.getInt("timeBetweenUpdates", 5) * 1000 * 60;
	}

	private int getDesiredAccuracy() {
		// In metres; a fix must be strictly under this to end the search.
		return preferences.getInt("desiredAccuracy", 50);

	}

	/**
	 * Save State
	 */
	@Override
	Bundle saveState(){
		Bundle out = new Bundle();
		out.putParcelable("State", (Parcelable) getValue());
		return out;
	}

	/**
	 * Restore state
	 */
	@Override
	Object restoreState(Bundle state){
		return readState(state);
	}

	/**
	 * Set the location and do other parts of location acquisition.
	 *
	 * @param location
	 *            The new location, ignored if null or if live updates are off
	 */
	public void setLocation(Location location) {
		// Don't do anything if location is null or if we are
		// not using live updates.
		if (location == null || !liveUpdates)
			return;

		// Check if the acquisition is precise enough to cause a
		// fix operation
		if (location.getAccuracy() < getDesiredAccuracy()) {
			onFixAcquired(location);
			return;
		} else {
			// A less accurate fix is stored without notifying, and the search goes on.
			super.setValue(location);
		}


	}
	@Override
	public void setValue(Object value){
		// Routed through setLocation so every value obeys the live-update and accuracy rules. The
		// value must be a Location or null.
		this.setLocation((Location) value);

	}


	/**
	 * Determines whether one Location reading is better than the current
	 * Location fix
	 *
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new
	 *            one
	 */
	protected boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		if (currentBestLocation == null) {
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		// The time thresholds reuse the update interval, 5 minutes by default.
		boolean isSignificantlyNewer = timeDelta > getUpdateInterval();
		boolean isSignificantlyOlder = timeDelta < -getUpdateInterval();
		boolean isNewer = timeDelta > 0;

		// If it's been more than the update interval since the current location,
		// use the new location
		// because the user has likely moved
		if (isSignificantlyNewer) {
			return true;
			// If the new location is more than the update interval older, it must be
			// worse
		} else if (isSignificantlyOlder) {
			return false;
		}

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
				.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		// Equal accuracy counts as more accurate, so an equally good fix replaces the current one
		// even if it is older within the interval.
		boolean isMoreAccurate = accuracyDelta <= 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = safeEquals(location.getProvider(),
				currentBestLocation.getProvider());

		// Determine location quality using a combination of timeliness and
		// accuracy
		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate
				&& isFromSameProvider) {
			return true;
		}
		return false;
	}

	Location readState(Bundle icicle) {
		return icicle.getParcelable("State");
	}

	/**
	 * Start the process of getting the user's location.
	 */
	public void startLocationSearch(){
		startTimer.cancel();
		final Activity sourceActivity = activity;
		// requestLocationUpdates without a Looper needs a thread that has one. The UI thread does;
		// the timer thread does not.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (ActivityCompat.checkSelfPermission(sourceActivity, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
							ActivityCompat.checkSelfPermission(sourceActivity, permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
						ActivityCompat.requestPermissions(sourceActivity, new String[]{permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION}, permissionRequestCode);
					else {

						// Both providers use 1000 ms and 1 m minimums. Fixes arrive through
						// onLocationChanged. A device without GPS still gets network fixes.
						try {
							locationManager.requestLocationUpdates(
									LocationManager.GPS_PROVIDER,
									1000, 1, LatLongSubject.this);
						}
						catch (java.lang.IllegalArgumentException ignored) { }
						locationManager.requestLocationUpdates(
								LocationManager.NETWORK_PROVIDER,
								1000, 1, LatLongSubject.this);
					}
				}
				catch (java.lang.IllegalArgumentException ignored) { }
			}
		});
		// The give-up timer starts whether or not permission was granted.
		giveUpTimer = new Timer();
		giveUpTimer.schedule(new GiveUpTask(), getGiveUpTime());
	}


	@Override
	public void notifyObservers(SubjectType sender){
		super.notifyObservers(sender);
	}


	final int permissionRequestCode = 1;
	public static final Parcelable.Creator<LatLongSubject> CREATOR = new Parcelable.Creator<LatLongSubject>() {
		public LatLongSubject createFromParcel(Parcel in) {return new LatLongSubject(in);}
		public LatLongSubject[] newArray(int size) {return new LatLongSubject[size];}
	};

	public LatLongSubject(Parcel in){
		super(in);
	}


	public void deactivate() {
		onFixAcquired(null);


	}

	/**
	 * Creates the manager and timers and seeds the value from the providers' last-known fixes.
	 * Then it starts a search if the value is missing, older than the update interval, or another
	 * subject is still unloaded.
	 */
	public void activate() {
		locationManager = (LocationManager) activity
				.getSystemService(Context.LOCATION_SERVICE);
		startTimer = new Timer();
		giveUpTimer = new Timer();

		if (getValue() == null) {
			for (String p : locationManager
					.getAllProviders()) {
				if (getValue() == null){
					if ( ActivityCompat.checkSelfPermission(activity, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
							ActivityCompat.checkSelfPermission(activity, permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
						return;
					// Goes through setLocation, so a precise last-known fix ends acquisition at
					// once and Stored mode ignores it. The loop stops seeding once a value is
					// held.
					setLocation(locationManager.getLastKnownLocation(p));
				}
			}
		}


		// Start a new search if there is no recent location.
		if (getValue() == null
				|| new Date().getTime()
						- ((Location) getValue())
								.getTime() > getUpdateInterval()
				|| Broker.getInstance().hasUnloadedSubject()) {
			startLocationSearch();

		}
	}

	public void onLocationChanged(Location location) {
		// Fixes that don't beat the current value are dropped.
		if (isBetterLocation(location, (Location) getValue()))
			setLocation(location);
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equals("use_location") || key.equals("DefaultLng") || key.equals("DefaultLat")) {
			String locationMode = preferences.getString("use_location",
					activity.getString(R.string.pref_use_location_default));
			applyLocationMode(locationMode);
		}
			
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}


}
