/*
 * Main screen of the app, hosting a location tab and a logbook tab (or an embedded simple-log
 * panel, depending on layout), a navigation drawer, an options menu that opens dialogs, and an ad
 * banner shown only while "general_upgrades" is not permitted. A shared Broker is fetched or
 * restored in onCreate, resumed in onResume and closed in onPause. Three start-up flags (warning,
 * tips, upgrade offer) come from preferences on a fresh launch and from the saved bundle on
 * recreation, so each prompt is acted on once. onResume registers a local network receiver and
 * refreshes ads; onPause undoes both.
 */
package com.fenveto.hamfinder;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.fenveto.hamfinder.Subjects.LatLongSubject;
import com.fenveto.hamfinder.dialogs.SimpleLogFragment;
import com.mobeta.android.dslv.DragSortListPreference;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import unnamed.AboutDialog;
import unnamed.AddOnPurchaseDialog;
import unnamed.AppServices;
import unnamed.AppSetup;
import unnamed.BaseConfirmDialog;
import unnamed.CountryDataDownloader;
import unnamed.CrashHandler;
import unnamed.DebugInfoFragment;
import unnamed.DrawerAdapter;
import unnamed.ExceptionFormatter;
import unnamed.FontOverride;
import unnamed.FullQsoEditFragment;
import unnamed.LayoutFragment;
import unnamed.LotwCertificateDialog;
import unnamed.MistakeReportDialog;
import unnamed.SimpleLogEntryDialog;
import unnamed.StationInfoRegistry;
import unnamed.TabPagerAdapter;

/**
 * Implements LogBookFragment.ActionListener so that taps on logbook entries arrive at
 * onItemAction.
 */
public class MainActivity extends FragmentActivity implements LogBookFragment.ActionListener {
    /**
     * Fetched from Broker.getInstance() on a fresh start or unparcelled from the saved bundle,
     * then initialized with this activity before super.onCreate runs.
     */
    private Broker broker;
	private LatLongSubject locationSubject;
    private AdView adView;
    /**
     * Last state requested through setAdVisible. Because it starts false, a first call with false
     * posts no UI work, while a first call with true does.
     */
    private boolean adVisible = false;
    /**
     * Records the flag at once but posts the view change to the UI thread, so refreshAds and the
     * layout listener can call this from any thread. The change is posted only when the flag
     * actually flips.
     */
    private void setAdVisible(boolean visible) {
        if (adVisible != visible) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (visible) {
                        adView.setEnabled(true);
                        adView.setVisibility(View.VISIBLE);
                    }
                    else {
                        adView.setEnabled(false);
                        adView.setVisibility(View.GONE);
                    }
                    // Re-layout of the parent lets the space freed by a GONE banner be reclaimed,
                    // or the space for a shown banner be made.
                    adView.getParent().requestLayout();
                }
            });
        }
        // Set outside the runnable so that a second call with the same value, made before the
        // first runnable has run, does not post again.
        adVisible = visible;
    }

	/**
	 * Obtained in a field initializer, so every dialog shown by this activity goes through the
	 * same support fragment manager.
	 */
	private FragmentManager fragmentManager = getSupportFragmentManager();
	/**
	 * Cleared in onCreate once acted on. onSaveInstanceState then stores the cleared value, so a
	 * rotation does not show the prompt again.
	 */
	private boolean warnOnStart;
    private boolean showTipsOnStart;
    private boolean needsUpgrade;
	private ViewPager mainViewPager;
    /**
     * Both are set to getTitle() in onCreate, and the drawer toggle uses them as the action bar
     * subtitle on close and on open.
     */
    private CharSequence title, drawerTitle;
    private ActionBarDrawerToggle drawerToggle;


    /**
     * Listens for local "network-activity" broadcasts between onResume and onPause; each one
     * re-runs the purchase and ad check.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshAds();
        }
    };

    /**
     * True only when the current layout holds a fragment with that id and it is attached. The
     * R.id.simpleLogEnter check uses this to tell layouts with an embedded log panel from those
     * without.
     */
    private boolean isFragmentAdded(int id) {
        Fragment frag = fragmentManager.findFragmentById(id);
        return frag != null && frag.isAdded();

    }

    private void showTips() {
        LayoutFragment.create(R.string.tips, R.layout.wise_sayings_fragment,"showTips").show(fragmentManager, "tips");
    }

    private void showSubmitLog() {
        SimpleLogEntryDialog.newInstance().show(fragmentManager, "simpleSubmitLog");
    }

    private void showErrorLog() {
        new MistakeReportDialog().show(fragmentManager, "ErrorLog");
    }

    /**
     * An id of -1 means no entry and is ignored. A full-edit request opens the full editor. Otherwise
     * the entry loads into the embedded simple log fragment when the layout has one, or else into
     * a new dialog.
     */
    @Override
    public void onItemAction(boolean fullEdit, long id) {
        if (id != -1) {
            if (fullEdit) {
                FullQsoEditFragment.newInstance(id).show(fragmentManager, "fullEdit");
            } else {
                if (isFragmentAdded(R.id.simpleLogEnter)) {
                    ((SimpleLogFragment) fragmentManager.findFragmentById(R.id.simpleLogEnter)).loadEntry(id);
                } else {
                    SimpleLogEntryDialog frag = new SimpleLogEntryDialog();
                    frag.loadEntry(id);
                    frag.show(fragmentManager, "simpleEdit");
                }
            }
        }
    }


    /**
     * Asks the store to refresh purchases, then shows and loads an ad when "general_upgrades" is
     * not permitted, or hides the banner when it is.
     */
    protected void refreshAds() {
        broker.getStore().refreshPurchases(false);
        if (!(broker.isPermitted("general_upgrades"))) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setAdVisible(true);
                    AdRequest.Builder req = new AdRequest.Builder();
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.YEAR,1960);
                    req.setGender(1);
                    req.setBirthday(cal.getTime());
                    req.addTestDevice("YOUR_TEST_DEVICE_ID");
                    try {
                        adView.loadAd(req.build());
                    }
                    catch (NoClassDefFoundError e) {
                        // We probably don't have ads installed on this one.
                    }
                }
            });
        }
        else {
            setAdVisible(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only cancellations that carry result data are handled. The message id falls back to
        // unknownTextMessage when the extra is absent.
        if (resultCode == Activity.RESULT_CANCELED && data != null) {
            int stringId = data.getIntExtra("message", R.string.unknownTextMessage);
            // The error key embeds the request code; for example, request 3 gives
            // "activity_canceled_3".
            broker.reportError("Main","activity_canceled_"+requestCode);
            BaseConfirmDialog.create(this, getSupportFragmentManager()).setMessage(stringId).show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

		// Order matters: app setup, notification clearing, analytics and the crash handler come
		// first, then the preference migration, then the broker, which is initialized before
		// super.onCreate recreates any saved fragments.
		AppSetup.init(this);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Every creation of this activity clears all notifications posted by the app.
        manager.cancelAll();

        AppServices.init(this, R.xml.analytics);
        // The formatter is attached only when the default uncaught-exception handler is a
        // CrashHandler; any other handler is left as it is.
        Thread.UncaughtExceptionHandler exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (exceptionHandler instanceof CrashHandler)
            ((CrashHandler)exceptionHandler).setReportListener(new ExceptionFormatter());


        SharedPreferences sharePrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Data is replaced by RTTY and PSK31, if that hasn't already been done.
        try {
            List<String> onList;
            // A missing "modes" preference passes null here; the NullPointerException catch below
            // turns that case into a no-op.
            String[] items = DragSortListPreference.parse(sharePrefs.getString("modes",null));
            boolean hasData=false, hasRtty=false, hasPsk31 = false;
            for (String item : items) {
                if (item.equals("DATA"))
                    hasData = true;
                if (item.equals("RTTY"))
                    hasRtty = true;
                if (item.equals("PSK31"))
                    hasPsk31 = true;
            }

            // Writes only when DATA is present, so once DATA has been replaced later launches
            // leave the list alone. Example: [SSB, DATA, RTTY] sets hasData and hasRtty, so DATA
            // is removed and only PSK31 is appended, giving [SSB, RTTY, PSK31].
            if (hasData) {
                onList = new ArrayList<>(); // Make a new, mutable list.
                Collections.addAll(onList, items);
                // List.remove(Object) drops only the first DATA entry.
                onList.remove("DATA");
                if (!hasRtty)
                    onList.add("RTTY");
                if (!hasPsk31)
                    onList.add("PSK31");
                SharedPreferences.Editor editor = sharePrefs.edit();
                editor.putString("modes", DragSortListPreference.join(onList));
                editor.apply();
            }
        }
        catch (NullPointerException e) { /* Do nothing on null pointer - prefs are probably not set up*/ }


        if (savedInstanceState == null) {
            broker = Broker.getInstance();
            warnOnStart = sharePrefs.getBoolean("warn",false);
            showTipsOnStart = sharePrefs.getBoolean("showTips",true);
            // The offer is pending only when an upgrade is flagged as needed and the user has not
            // turned off the offline-purchase prompt.
            needsUpgrade = sharePrefs.getBoolean("needUpgrade",false) && sharePrefs.getBoolean("showPurchaseOfflineActivity",true);
        }
        else {
            broker = savedInstanceState.getParcelable("Broker");
            warnOnStart = savedInstanceState.getBoolean("warn");
            showTipsOnStart = savedInstanceState.getBoolean("showTips");
            // Unlike the other two flags, this one has an explicit false default when the key is
            // absent.
            needsUpgrade = savedInstanceState.getBoolean("needUpgrade",false);
        }

        broker.initialize(this);
        CountryDataDownloader.getInstance(this);
		super.onCreate(savedInstanceState);
		locationSubject = (LatLongSubject) broker.getSubject(Broker.SubjectType.COARSE_LATLONG);

		setContentView(R.layout.activity_main);

        adView = (AdView) findViewById(R.id.adView);
        if (broker.isPermitted("general_upgrades")) {
            setAdVisible(false);
        }

        // The purchase offer needs all three conditions. When there is no network the flag stays
        // true, is saved with the instance state, and is checked again on the next recreation.
        if (!broker.isPermitted("general_upgrades") && needsUpgrade && broker.isNetworkAvailable()) {
            AddOnPurchaseDialog.newInstance(R.string.purchaseForOffline,"showPurchaseOfflineActivity").show(fragmentManager, "purchaseUpgrades");
            needsUpgrade=false;
        }

        if (warnOnStart) {
            LayoutFragment warningDialog = LayoutFragment.createWarning(R.string.warningDialog,"warn");
            warningDialog.show(fragmentManager, "warning");
        }
        // Cleared whether or not the dialog was shown, so it is saved as false.
        warnOnStart = false;

        if (showTipsOnStart) {
            showTips();
        }
        showTipsOnStart=false;

        // Below Jelly Bean the default typefaces are replaced with bundled Roboto fonts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            FontOverride.overrideFont(this,"DEFAULT", "Roboto-Light.ttf");
            FontOverride.overrideFont(this,"DEFAULT_BOLD", "Roboto-Regular.ttf");
        }

        final ActionBar actionBar = getActionBar();
        mainViewPager = (ViewPager) findViewById(R.id.mainDisplay);

        // Tabs are built only in layouts that contain the mainDisplay pager. Layouts without it
        // skip the tab setup but still get the drawer below.
        if (mainViewPager != null && actionBar != null) {
            // Tab navigation, title hidden
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
            TabPagerAdapter pagerAdapter = new TabPagerAdapter(this, mainViewPager);
            pagerAdapter.addTab(actionBar.newTab().setText(R.string.tab_location), LocationDisplayFragment.class, null);
            pagerAdapter.addTab(actionBar.newTab().setText(R.string.tab_log),LogBookFragment.class,null);
            mainViewPager.setAdapter(pagerAdapter);
            if (savedInstanceState != null) {
                // Restores the tab index stored by onSaveInstanceState, defaulting to the first
                // tab.
                actionBar.setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
            }

        }

        // Set the list's click listener
        DrawerAdapter adapter = new DrawerAdapter(this, fragmentManager, R.string.loc_log_activity);

        ListView drawerListView = ((ListView)findViewById(R.id.left_drawer));
        drawerListView.setAdapter(adapter.getAdapter());
        drawerListView.setOnItemClickListener(adapter);

        actionBar.setTitle(R.string.loc_log_activity);
        title = drawerTitle = getTitle();
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Swaps the subtitle between title and drawerTitle as the drawer settles; both currently
        // hold the same text.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                actionBar.setSubtitle(title);
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                actionBar.setSubtitle(drawerTitle);
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);


        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // Asks for both location permissions only when neither is granted (request code 0). The
        // result goes to onRequestPermissionsResult, and in that case the keyboard listener and
        // the certificate intent handling below are not reached.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        }
        else {
            setAdVisible(false);
            final View activityRootView = findViewById(R.id.activityRoot);
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Ratio of the activity root to the whole window. For example, 700 px
                            // of 1600 gives 0.4375, so the banner hides while the keyboard is up;
                            // 800 of 1600 gives exactly 0.5, so the upgrade check decides.
                            double heightRatio = 1.0 * activityRootView.getHeight() / activityRootView.getRootView().getHeight();
                            if ( heightRatio < 0.5) { // if the view takes less than half the screen, it's probably a keyboard...
                                setAdVisible(false);
                            } else {
                                setAdVisible(! broker.isPermitted("general_upgrades"));
                            }
                        }
                    });

            Intent myIntent = getIntent();
            // An incoming PKCS#12 file, matched by either MIME type, opens the LoTW certificate
            // dialog with the file's URI.
            if (myIntent != null && myIntent.getType() != null && (
                    myIntent.getType().equals("application/x-pkcs12") || myIntent.getType().equals("application/pkcs-12"))) {
                // Looks like we got an lotw file!
                LotwCertificateDialog dialog = LotwCertificateDialog.newInstance(myIntent.getData());

                dialog.show(getSupportFragmentManager(), "LotwCertificate");
            }
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
        // When the layout embeds the simple log panel, the separate new-log menu item is hidden.
        if (isFragmentAdded(R.id.simpleLogEnter))
            menu.findItem(R.id.menu_new_log).setVisible(false);


        return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to the drawer toggle, if it returns
        // true, then it has handled the app icon touch event
        if (!drawerToggle.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case R.id.menu_settings:
                    Intent intent = new Intent(this, MainSettingsActivity.class);
                    startActivity(intent);
                    break;
                case R.id.menu_report:
                    showErrorLog();
                    break;
                case R.id.menu_new_log:
                    showSubmitLog();
                    break;
                case R.id.menu_refresh_location:
                    locationSubject.startLocationSearch();
                    break;
                case R.id.menu_tips:
                    showTips();
                    break;
                case R.id.menu_about:
                    new AboutDialog().show(fragmentManager, "about");
                    break;
                case R.id.menu_debug:
                    new DebugInfoFragment().show(fragmentManager, "debug");
                    break;
                default:
                    // Unknown ids fall through to the framework, and its result is returned; every
                    // handled id returns true.
                    return super.onOptionsItemSelected(item);
            }
        }
        return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
			// Reverses onResume: ends the analytics session, closes the broker, unregisters the
			// network receiver and pauses the banner.
			AppServices.get().getFactory().endSession(this);
		broker.closeAll();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(networkReceiver);
        adView.pause();
	}
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator after state restore, so it matches whether the drawer is
        // open.
        drawerToggle.syncState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

            // A location search starts whenever fine location is in the request, whatever
            // the grant result.
            for (String permission : permissions) {
                // The search starts when fine location appears in the requested list, even if the
                // user denied it.
                if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    locationSubject.startLocationSearch();
                }
            }
    }

    @Override
	protected void onResume() {
		super.onResume();
		AppServices.get().getFactory().startSession(this);
		broker.resume();
        SharedPreferences sharePrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Analytics opt-out is the inverse of "useAnalytics", which defaults to true.
        StationInfoRegistry.from(this).setOptOut(!sharePrefs.getBoolean("useAnalytics", true));

        LocalBroadcastManager.getInstance(this).registerReceiver(networkReceiver, new IntentFilter("network-activity"));
        refreshAds();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The broker, the tab index (only when the pager exists) and the start flags are saved so
		// onCreate can restore them instead of re-reading preferences.
		outState.putParcelable("Broker", broker);
		if (mainViewPager != null) {
			outState.putInt("tab", getActionBar().getSelectedNavigationIndex());
		}
		outState.putBoolean("warn", warnOnStart);
        outState.putBoolean("showTips", showTipsOnStart);
        outState.putBoolean("needUpgrade", needsUpgrade);
	}
}
