package com.fenveto.hamfinder;

import android.os.Bundle;

import unnamed.ActionBar;
import unnamed.AppServices;
import unnamed.BaseActivity;
import unnamed.ClusterMapFragment;

public class QthMapActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// Analytics is initialised before super.onCreate so the start and stop sessions can use
		// get().
		AppServices.initAnalytics(this, R.xml.analytics);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_map_cluster);
        Bundle args = new Bundle();
        // The "qth" type tells the cluster map which data to show.
        args.putString("type","qth");
        getActivityHost().beginTransaction().add(R.id.cluster_map, ClusterMapFragment.newInstance(args)).commit();
        ActionBar actionBar = getCompatActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

	@Override
	public void onStart() {
		super.onStart();
		AppServices.get().getAnalytics().startSession(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		AppServices.get().getAnalytics().endSession(this);

	}

}
