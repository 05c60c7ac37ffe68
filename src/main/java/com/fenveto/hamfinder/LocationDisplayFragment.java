/*
 * Shows a list of location rows chosen and ordered by the location_columns preference. onAttach
 * builds one static table of row objects, each tied to a subject type and shared by every
 * instance. onCreateView makes the list adapter and fills it from that table. A change to the
 * preference rebuilds the list. A local value-changed broadcast, handled only between onResume and
 * onPause, just redraws the list.
 */
package com.fenveto.hamfinder;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fenveto.hamfinder.Broker.SubjectType;

import java.util.ArrayList;
import java.util.Collections;

import com.mobeta.android.dslv.DragSortListPreference;

import unnamed.LocatorManager;
import unnamed.AccuracyRow;
import unnamed.ContinentRow;
import unnamed.CountryRow;
import unnamed.CountyRow;
import unnamed.CqZoneRow;
import unnamed.DxccRow;
import unnamed.LocatorRow;
import unnamed.GridSquareRow;
import unnamed.ItuZoneRow;
import unnamed.LatLongRow;
import unnamed.InfoRow;
import unnamed.StateRow;
import unnamed.PrefixRow;
import unnamed.LastUpdateRow;
import unnamed.ZipRow;
import unnamed.BrokerListener;
import unnamed.ViewListAdapter;

public class LocationDisplayFragment extends Fragment
		implements SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * Static, so both arrays are built by the first attach and reused by every later fragment.
		 */
		private static BrokerListener[] listeners;
		private static InfoRow[] columnViews = null;

		private ViewListAdapter adapter;

		private BroadcastReceiver changeReceiver = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent)
			{
				refresh();
			}

		};
		/**
		 * Clears the adapter, then adds layouts in preference order; a key with no matching row is
		 * skipped, and a key listed twice adds that row twice.
		 */
		private void populateColumns(LayoutInflater factory)
		{
			String[] columns;
			ArrayList<String> preferred;

			adapter.clear();
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			try
			{
				// When the preference is unset, getString returns null; the NullPointerException
				// from parsing selects the default array resource.
				columns = DragSortListPreference.parse(preferences.getString("location_columns", null));
			}
			catch (NullPointerException ex)
			{
				columns = getResources().getStringArray(R.array.pref_location_defaults);
			}
			preferred = new ArrayList<>();
			Collections.addAll(preferred, columns);
			for (String column : preferred)
			{
				for (InfoRow row : columnViews)
				{
					// Stops at the first row whose key matches.
					if (column.equals(row.getKey()))
					{
						adapter.add(row.getLayout());
						break;
					}
				}
			}
		}

		/**
		 * Reached from onSharedPreferenceChanged, which calls it only while the fragment is added.
		 */
		private void refreshColumns()
		{
			LayoutInflater factory = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			populateColumns(factory);
		}

		/*
		 * (non-Javadoc)
		 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
		 */

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.location_display_fragment, container, false);

			ListView adapterView = (ListView) view.findViewById(R.id.tableView);

			// A new adapter for each view; onDestroyView clears the previous one.
			adapter = new ViewListAdapter(getActivity(), R.layout.text_pair);
			adapterView.setAdapter(adapter);
			populateColumns(inflater);
			return view;
		}

		public void refresh()
		{
			// Redraws the rows already in the adapter without rereading the column preference.
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onAttach(Activity activity)
		{
			super.onAttach(activity);
			if (columnViews == null)
			{
				// The order here does not set display order; populateColumns follows the
				// preference.
				columnViews = new InfoRow[] {new LastUpdateRow(SubjectType.COARSE_LATLONG),
						new AccuracyRow(SubjectType.COARSE_LATLONG),
						new LatLongRow(SubjectType.COARSE_LATLONG),
						new GridSquareRow(SubjectType.GRID_SQUARE),
						new LocatorRow(SubjectType.GEO_LOC),
                        new ZipRow(SubjectType.ZIP),
						new CountyRow(SubjectType.COUNTY),
						new StateRow(SubjectType.STATE),
						new CountryRow(SubjectType.COUNTRY),
						new DxccRow(SubjectType.DXCC),
						new PrefixRow(SubjectType.SUB_DXCC),
						new ContinentRow(SubjectType.CONTINENT),
						new ItuZoneRow(SubjectType.ITU),
						new CqZoneRow(SubjectType.CQ)
				};
			}

			if (listeners == null)
			{
				listeners = new BrokerListener[] {LocatorManager.getInstance()};
			}
		}

		/*
		 * (non-Javadoc)
		 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
		 */

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Registered before any view exists, which is why onSharedPreferenceChanged checks
			// isAdded.
			PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
		}


		@Override
		public void onDestroyView() {
			super.onDestroyView();

			adapter.clear();
		}


		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Changes to any other key are ignored.
			if (key.equals("location_columns") && isAdded()) {
				refreshColumns();
			}
		}


		@Override
		public void onResume() {
			super.onResume();

			// Paired with the unregister in onPause, so value changes are handled only while
			// resumed.
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(changeReceiver, new IntentFilter("value-changed"));
		}


		@Override
		public void onPause() {
			super.onPause();

			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(changeReceiver);
		}

	}
