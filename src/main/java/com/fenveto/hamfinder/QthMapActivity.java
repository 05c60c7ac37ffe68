/*
 * Screen that shows a map fragment of type "qth" inside the cluster-map layout, with an up arrow
 * in the action bar. Analytics are initialized before super.onCreate, and an analytics session
 * runs from onStart to onStop.
 */
package com.fenveto.hamfinder;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import unnamed.AppServices;
import unnamed.MapViewFragment;

public class QthMapActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		AppServices.init(this, R.xml.analytics);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_map_cluster);
        Bundle args = new Bundle();
        args.putString("type","qth");
        // Added on every creation, including recreation after rotation, with the "qth" type passed
        // in the arguments bundle.
        getSupportFragmentManager().beginTransaction().add(R.id.cluster_map, MapViewFragment.newInstance(args)).commit();
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

	@Override
	public void onStart() {
		super.onStart();
		AppServices.get().getFactory().startSession(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		AppServices.get().getFactory().endSession(this);

	}

}
