package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.View;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.R;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Keeps track of geolocation sources and chooses which one to use.
 */
public class LocatorManager implements BrokerListener {
    public enum LocatorType{NONE,ANDROID,GEO_NAMES,GOOGLE_MAPS,OPEN_STREET_MAP,OFFLINE}
    /**
     * Display names of the locator types.
     */
    public static HashMap<LocatorType,String> names = null;

    /**
     * One shared instance, created lazily on the first getInstance().
     */
    private static LocatorManager instance = null;
    LinkedHashMap<LocatorType, GeoSource> sources;
    Broker broker=Broker.getInstance();

    Location location;
    private LocatorType type=LocatorType.NONE;

    SharedPreferences prefs=null;

    private LocatorManager() {
        broker.getSubject(Broker.SubjectType.COARSE_LATLONG).addListener(this);

        // LinkedHashMap keeps insertion order, and locate() tries sources in that order. With
        // "general_upgrades", OFFLINE is tried first.
        sources=new LinkedHashMap<>(5);
        if (broker.isPermitted("general_upgrades")) {

            sources.put(LocatorType.OFFLINE,new OfflineResolver());
            sources.put(LocatorType.ANDROID,new AndroidGeocoderResolver());
            sources.put(LocatorType.OPEN_STREET_MAP,new OpenStreetMapResolver());
            sources.put(LocatorType.GEO_NAMES,new GeoNamesResolver());
            sources.put(LocatorType.GOOGLE_MAPS, new GoogleMapsResolver());
        }
        else
        {
        sources.put(LocatorType.ANDROID,new AndroidGeocoderResolver());
        sources.put(LocatorType.OPEN_STREET_MAP,new OpenStreetMapResolver());
        sources.put(LocatorType.GEO_NAMES,new GeoNamesResolver());
        sources.put(LocatorType.GOOGLE_MAPS, new GoogleMapsResolver());
    }

        prefs= PreferenceManager.getDefaultSharedPreferences(broker.getContext());
    }

    /**
     * Get an instance of the LocatorManager. This is a singleton.
     * @return singleton LocatorManager
     */
    public static LocatorManager getInstance() {
        if (instance == null)
            instance = new LocatorManager();
        return instance;
    }

    /**
     * Get the name of a LocatorType.
     * @param type LocatorType
     * @return display name of the type, or null if it has none
     */

    public static String nameOf(LocatorType type) {
        initNames();
        return names.get(type);
    }

    /**
     * names stays null until the first nameOf() call fills it.
     */
    private static void initNames() {
        if (names == null) {
            names = new HashMap<LocatorType, String>();
            names.put(LocatorType.NONE,"Unknown");
            names.put(LocatorType.ANDROID,"Android");
            names.put(LocatorType.GEO_NAMES,"Geo Names");
            names.put(LocatorType.GOOGLE_MAPS,"Google Maps");
            names.put(LocatorType.OPEN_STREET_MAP,"Open Street Map");
            names.put(LocatorType.OFFLINE,"Offline");
        }
    }

    /**
     * Uses the source picked by the last FINE_LATLONG update. type starts as NONE, which has no
     * entry in sources.
     */
    public View getView(Context context) {
        return sources.get(type).createView(context);
    }

    /**
     * Sources are tried in map order. An exception from one source goes to the broker and the loop
     * moves on. The loop stops at COUNTY, or at COUNTRY from a source without subdivisions. The
     * returned res is the finest result found, tagged with its source.
     */
    public GeoSource.Result locate(Location location)
    {
        boolean network=broker.isNetworkAvailable();

        boolean preferOffline=broker.isPermitted("general_upgrades");

        GeoSource.Result res=new GeoSource.Result();
        if (network || preferOffline) {
            GeoSource.Level lastGoodLevel= GeoSource.Level.NONE;
            for (LocatorType key : sources.keySet()) {
                try {
                    GeoSource geo = sources.get(key);
                    // && binds tighter than ||. With a network every source runs. Offline, only
                    // sources that do not require a network run.
                    if (network || preferOffline && !geo.requiresNetwork()) {
                        // What a source found for an earlier fix is dropped, so a source that
                        // finds nothing for this one contributes nothing.
                        geo.setCountry(null);
                        geo.setState(null);
                        geo.setCounty(null);
                        geo.setZip(null);
                        geo.locate(location);
                        GeoSource.Result found = geo.buildResult();
                        if (GeoSource.coversLevel(found.level, lastGoodLevel)) {
                            lastGoodLevel=found.level;
                            found.source = key;
                            res = found;
                        }
                        if (found.level == GeoSource.Level.COUNTY)
                            break;
                        if (found.level == GeoSource.Level.COUNTRY && !geo.isCountryValid())
                            break;
                    }
                } catch (Exception e) {
                    broker.handleException(e);

                }
            }
        }
        else
        {
            broker.reportErrorMessage("GeoLoc","No_net_upgraded");
            // The flag is stored before the dialog is shown. The dialog is therefore offered at
            // most once, even when showing it fails.
            boolean needUpgrade=prefs.getBoolean("needUpgrade",false);
            if(!needUpgrade)
            {
                Context context=broker.getContext();
                SharedPreferences.Editor editor= prefs.edit();
                editor.putBoolean("needUpgrade",true);
                editor.apply();
                try
                {
                    BaseConfirmDialog.create(context, broker.getHost()).setMessage(R.string.needNetworkText).show();
                }
                catch(IllegalStateException exp)
                {
                // Ignored when the dialog cannot be shown
                }

            }

        }
        return res;
    }


    @Override
    public void onValueChanged(Broker.SubjectType type) {
        switch(type) {
            case FINE_LATLONG:
                location= (Location) broker.getSubject(Broker.SubjectType.COARSE_LATLONG).getValue();

                GeoSource.Result res=locate(location);
                this.type=res.source;

                // The result is published through the source that produced it. When no source
                // found anything there is none, and nothing to publish.
                if (this.type != LocatorType.NONE)
                    sources.get(this.type).publish(GeoSource.Level.NONE,res);
                break;
        }



    }

    @Override
    public void onStale() {

    }
}
