/*
 * Holds one shared instance of app-wide services: a map from SubjectType to subject objects, the
 * first context passed in, a purchase store and an analytics notifier. initialize must run before
 * the rest. Its first call fills the map and creates the store, and later calls do nothing. The
 * map comes either from a Bundle in a parcel given to the parcel constructor or from a fresh
 * default set. resume activates every subject and connects the store, while closeAll deactivates
 * them and closes both databases. writeToParcel saves the map as a Bundle keyed by subject names,
 * which initialize reads back the same way.
 */
package com.fenveto.hamfinder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;

import com.fenveto.hamfinder.Subjects.AbstractSubject;
import com.fenveto.hamfinder.Subjects.ContinentSubject;
import com.fenveto.hamfinder.Subjects.CountrySubject;
import com.fenveto.hamfinder.Subjects.CountySubject;
import com.fenveto.hamfinder.Subjects.CqZoneSubject;
import com.fenveto.hamfinder.Subjects.DxccSubject;
import com.fenveto.hamfinder.Subjects.GeoLocSubject;
import com.fenveto.hamfinder.Subjects.GridSquareSubject;
import com.fenveto.hamfinder.Subjects.IotaSubject;
import com.fenveto.hamfinder.Subjects.ItuZoneSubject;
import com.fenveto.hamfinder.Subjects.LatLongSubject;
import com.fenveto.hamfinder.Subjects.StateSubject;
import com.fenveto.hamfinder.Subjects.SubDxccSubject;
import com.fenveto.hamfinder.Subjects.ZipSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import unnamed.LogDatabase;
import unnamed.GeoNamesDatabase;
import unnamed.Product;
import unnamed.PurchaseManager;
import unnamed.GooglePlayAddOns;
import unnamed.AppServices;
import unnamed.AnalyticsEvent;
import unnamed.StationInfo;

/**
 * A singleton used to hold the services available to the active activity.
 */
public class Broker implements Parcelable {

	/**
	 * Set by the first initialize call and never cleared; getLogDatabase spins until it is true.
	 */
	private static boolean ready;
	/**
	 * Created at class load, so getInstance never returns null.
	 */
	private static Broker instance = new Broker();

	/**
	 * The default set built in initialize has thirteen keys, every SubjectType except
	 * FINE_LATLONG, which getSubject redirects.
	 */
	HashMap<SubjectType, AbstractSubject<?>> subjects;
	Context context;
	ArrayList<String> enumNames = null;
	PurchaseManager store;
	private StationInfo notifier;
	/**
	 * Set only by the parcel constructor; initialize reads the saved Bundle from it on its first
	 * call with an Activity.
	 */
	Parcel parcel = null;

	private boolean bundleLoaded = false;
	private boolean debug = false;
	private boolean unrestricted;

	private Broker() {
		subjects = new HashMap<>();
	}

	private Broker(Parcel in)
	{
		subjects = new HashMap<>();
	    parcel = in;
	}

	public static synchronized Broker getInstance()
	{
		return instance;
	}

	public static boolean isReady()
	{
		return ready;
	}

	/**
	 * Gives the enum names in the key set's iteration order; writeToParcel stores this list under
	 * EnumsUsed so initialize knows which entries to look up.
	 */
	private ArrayList<String> getSubjectNames()
	{
		ArrayList<String> results;
		Set<SubjectType> names;
		
		names = subjects.keySet();
		results = new ArrayList<>(names.size());
		
		for (SubjectType name : names)
		{
			results.add(name.toString());
		}

		return results;
	}

	public AbstractSubject<?> getSubject(SubjectType type)
	{
		// getSubject(FINE_LATLONG) returns the LatLongSubject stored under COARSE_LATLONG; a type
		// missing from the map yields null.
		if (type == SubjectType.FINE_LATLONG)
		{
			type = SubjectType.COARSE_LATLONG;
		}
		return subjects.get(type);
	}

	@SuppressWarnings("unchecked")
	public void initialize(Context context)
	{
		// Only the first call sets context, subjects and store; later calls change nothing.
		if (this.context == null)
		{
			this.context = context;
			// Set only once context is there, so getLogDatabase never sees a null context.
			ready = true;
			
			// Subjects and the notifier are set up only for an Activity; any other context leaves
			// the map empty, so resume, closeAll and hasUnloadedSubject loop over nothing.
			if (context instanceof Activity)
			{
				notifier = AppServices.get().getStationInfo();
				if (parcel != null)
				{
					try
					{
						Bundle bundle;
						
						bundle = parcel.readBundle(getClass().getClassLoader());
						if (bundle != null)
						{
							ArrayList<String> names = bundle.getStringArrayList("EnumsUsed");
							AbstractSubject<Object> value;
							boolean complete = true;
							assert names != null;
							
							// A name that is no SubjectType constant makes valueOf throw
							// IllegalArgumentException, caught below, which leaves bundleLoaded
							// false so the defaults are built.
							for (String name : names)
							{
								value = bundle.getParcelable(name);
								// One missing subject marks the restore incomplete; entries
								// already put remain until the default set below overwrites them.
								if (value == null)
								{
									complete = false;
									
									break;
								}
								subjects.put(SubjectType.valueOf(name), value);
							}
							bundleLoaded = complete;
						}
					}
					catch (RuntimeException ex)
					{
						// ignore it
					}
				}
				// Runs when there was no parcel, the bundle was null, or the restore was
				// incomplete or threw; put replaces any partly restored entries.
				if (!bundleLoaded)
				{
					subjects.put(SubjectType.COARSE_LATLONG, new LatLongSubject(SubjectType.COARSE_LATLONG));
					subjects.put(SubjectType.COUNTY, new CountySubject(SubjectType.COUNTY));
					subjects.put(SubjectType.ZIP, new ZipSubject(SubjectType.ZIP));
					subjects.put(SubjectType.COUNTRY, new CountrySubject(SubjectType.COUNTRY));
					subjects.put(SubjectType.STATE, new StateSubject(SubjectType.STATE));
				    subjects.put(SubjectType.GEO_LOC, new GeoLocSubject(SubjectType.GEO_LOC));
				    subjects.put(SubjectType.DXCC, new DxccSubject(SubjectType.DXCC));
				    subjects.put(SubjectType.SUB_DXCC, new SubDxccSubject(SubjectType.SUB_DXCC));
				    subjects.put(SubjectType.CONTINENT, new ContinentSubject(SubjectType.CONTINENT));
				    subjects.put(SubjectType.GRID_SQUARE, new GridSquareSubject(SubjectType.GRID_SQUARE));
				    subjects.put(SubjectType.IOTA, new IotaSubject(SubjectType.IOTA));
				    subjects.put(SubjectType.ITU, new ItuZoneSubject(SubjectType.ITU));
				    subjects.put(SubjectType.CQ, new CqZoneSubject(SubjectType.CQ));
				}
			}
			// Set even when the defaults were used or the context was not an Activity.
			bundleLoaded = true;

			// Built only on this first call, with the context just stored; isPermitted, resume and
			// getStore depend on it.
			store = new GooglePlayAddOns(new Product(), getContext(),
					"/x7Yoji/bReGIw/5Yu50QKxoHtUQ7q1rVipWlaO23xc/qpWJJd6mJrsclSRJn0p06EjhOXwjQe2YSflAezwgmmZzeo08NmowKG0pLXU5NKbsA0iYn5yzQ8tM0qgq34iuQ+Gu8MRoEDKkLmwyu0qJHxu8UlQXmA/I8t7ww6qe8sCmSMZdqhJ3qtpTGMlM80fzDNrhYt9VYmdFMbbWfWjjcDjlrJyK92wNuxMkWsIeCrxTVEMBG/TbCjTV70c7m0hHykEzpSJ69wo60i6HSTQqLW5h9VlmgtohiyyIko2JOhaWFjksYO2rlZDc/xbc0ANG7DC3DYMKJttM6mii1+nVcKxJKWG9nFgNvO7cGp9RyuP9BgJd9oFxOcfetKhek5t2g1cqJtiL0XLSKvkecpfULzxFtBP3sAkaiIvXbM21eY7GUlGUlPvpOKwcAyYuclw/1QVhQLlmkuBbKG3jKFJprZyWX1DSWWu8cPTxs5dIQy/jGusxcWuO0OsCg3ss8LARH7bw+hmT+Pb1G08oob1iLw==");
		}
	}

	public void handleException(Exception ex)
	{
		if (debug)
		{
			ex.printStackTrace();
		}
		AppServices.get().reportError(ex);
	}

	public void reportError(String shortError, String longError)
	{
		// notifier is assigned only when initialize first ran with an Activity; the event carries
		// category error, the short text as action and the longer text as label.
		notifier.send(new AnalyticsEvent.EventBuilder()
				.setCategory("error")
				.setAction(shortError)
				.setLabel(longError)
				.build());
	}

	/*
	 * Whether the given feature may be used
	 */

	public boolean isPermitted(String feature)
	{
		// When unrestricted is true the store is not asked; otherwise store must exist, which
		// needs initialize.
		return unrestricted || store.isPurchased(feature);
	}

	public Context getContext() {
		return context;
	}

	public void reportErrorMessage(String shortError, String detail)
	{
		notifier.send(new AnalyticsEvent.EventBuilder()
				.setCategory("error")
				.setAction(shortError)
				.setLabel(detail)
				.build());
	}
	
	public void closeAll()
	{
		// Every subject is deactivated before the two databases are closed.
		for (SubjectType type : subjects.keySet())
		{
			getSubject(type).deactivate();
		}
		LogDatabase.getInstance(context).close();
		GeoNamesDatabase.getInstance(context).close();
	}

	public void resume() {
		for (SubjectType type : subjects.keySet())
		{
			getSubject(type).activate();
		}
		// Subjects are activated before the store reconnects.
		store.connect();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public boolean isNetworkAvailable()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null with no active network, which counts as unavailable; a
		// network still connecting counts as available.
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();

		return info != null && info.isConnectedOrConnecting();
	}
	
	public boolean hasUnloadedSubject()
	{
		boolean result = false;
		
		for (SubjectType type : subjects.keySet())
		{
			// True at the first subject with a null value; false for an empty map.
			if (getSubject(type).getValue() == null)
			{
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Get the host of the current activity.
	 * 
	 * @return The host for this activity
	 */
	public FragmentManager getHost()
	{
		// Requires the context given to initialize to be a FragmentActivity, or the cast throws
		// ClassCastException.
		return ((FragmentActivity) context).getSupportFragmentManager();
	}

	public Activity getActivity()
	{
		// Throws ClassCastException if initialize got a context that is not an Activity.
		return (Activity) context;
	}

	public LogDatabase getLogDatabase()
	{
		LogDatabase result = null;
		try
		{
			// Polls each millisecond until initialize has run, blocking the caller, such as
			// LogBookFragment's constructor; an interrupt ends the wait and null is returned.
			while (ready == false)
			{
				Thread.sleep(1);
			}
			result = LogDatabase.getInstance(context);
		}
		catch (InterruptedException e)
		{
			// Ignore
		}
		return result;
	}

	public PurchaseManager getStore()
	{
		return store;
	}

	public void sendNetworkActivity()
	{
		// LogBookFragment receives this action and uploads error reports.
		Intent intent = new Intent("network-activity");

		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		Bundle bundle = new Bundle();
		
		bundle.putStringArrayList("EnumsUsed", getSubjectNames());
		for (SubjectType type : subjects.keySet())
		{
			// Each subject goes under its enum name, the key initialize later passes to
			// getParcelable.
			bundle.putParcelable(type.toString(), getSubject(type));
		}	
		dest.writeBundle(bundle);
	}
	
	public enum SubjectType {
	     COARSE_LATLONG, FINE_LATLONG, CONTINENT, COUNTRY, STATE, COUNTY, IOTA, ZIP, DXCC, SUB_DXCC, ITU, CQ, GEO_LOC, GRID_SQUARE
	}

	public static final Parcelable.Creator<Broker> CREATOR = new Parcelable.Creator<Broker>() {

    	 @Override
    	 public Broker createFromParcel(Parcel in) {
    		 // A new Broker wrapping the parcel is made only when instance is null; otherwise the
    		 // shared instance is returned as it is.
    		 if (instance == null)
    		 {
    			 instance = new Broker(in);
    		 }
    	     return instance;
    	 }

    	 @Override
    	 public Broker[] newArray(int size) {
    		 return new Broker[size];
    	 }
 	};
}
