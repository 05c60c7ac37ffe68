/*
 * Base for the resolvers that turn a location into county, state, country and postal code. A
 * subclass's locate fills the raw names through the setters. buildResult then maps them to codes
 * through GeoNamesDatabase under the subclass's provider, and publish pushes a result into the
 * broker's subjects. The lookups share countryCode and stateCode, so country must be looked up
 * before state, and state before county.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.view.View;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.Subjects.CountrySubject;
import com.fenveto.hamfinder.Subjects.CountySubject;
import com.fenveto.hamfinder.Subjects.GeoLocSubject;
import com.fenveto.hamfinder.Subjects.StateSubject;
import com.fenveto.hamfinder.Subjects.ZipSubject;

public abstract class GeoSource {
    Broker broker;
    private final String serviceTag;
    Level level = Level.NONE;
    private String countryCode = null;
    private String stateCode = null;
    private String country = null;
    private String county = null;
    private String state = null;
    private String zip = null;
    GeoNamesDatabase geocoder;
    CountySubject countySubject;
    CountrySubject countrySubject;
    StateSubject stateSubject;
    ZipSubject zipSubject;
    GeoLocSubject geoLocSubject;


    public static enum Level {NONE, COUNTRY, STATE, COUNTY, ZIP};
    public static class Result{
        public String country = null;
        public String county = null;
        public String state = null;
        public String zip = null;
        public Level level = Level.NONE;
        public LocatorManager.LocatorType source = LocatorManager.LocatorType.NONE;
    }



    public GeoSource(){
        this.serviceTag = "ARGC";
        broker = Broker.getInstance();
        geocoder = GeoNamesDatabase.getInstance(this.broker.getContext());
        countySubject = (CountySubject) broker.getSubject(Broker.SubjectType.COUNTY);
        countrySubject = (CountrySubject) broker.getSubject(Broker.SubjectType.COUNTRY);
        stateSubject = (StateSubject) broker.getSubject(Broker.SubjectType.STATE);
        zipSubject = (ZipSubject) broker.getSubject(Broker.SubjectType.ZIP);
        geoLocSubject = (GeoLocSubject) broker.getSubject(Broker.SubjectType.GEO_LOC);
    }


    public abstract boolean locate(Location loc);

    public abstract boolean requiresNetwork();

    public abstract View createView(Context context);
    abstract LocatorManager.LocatorType getSource();
    abstract GeoNamesDatabase.NameSource getProvider();

    /**
     * Hook for subclasses; here the postal code passes through unchanged.
     */
    String normalizeZip(String zip) {
        return zip;
    }

    void setZip(String zip) {
        this.zip = zip;
    }

    void setCounty(String county) {
        this.county = county;
    }

    void setState(String state) {
        this.state = state;
    }

    void setCountry(String country) {this.country = country;    }

    /**
     * The postal code is not required; a missing county, state or country counts as incomplete.
     */
    boolean isMissingAddress() {
        return ((county == null) || (country == null) || (state == null));
    }



    String lookupCountyCode(String county) throws GeoException {
        return geocoder.findCountyId(getProvider(), county, stateCode, countryCode);
    }

    String lookupStateCode(String state) throws GeoException {
        // Stores the result so that lookupCountyCode can scope the county to this state.
        stateCode = geocoder.findStateId(getProvider(), state, countryCode);
        return stateCode;
    }

    String lookupCountryCode(String country)
            throws GeoException {
        countryCode = geocoder.findCountryId(getProvider(), country);
        return countryCode;
    }

    protected String getCountryCode() throws GeoException {
        return lookupCountryCode(country);
    }

    /// true for known, false otherwise
    private boolean isKnown(String code) {
        // A code carrying the "(?)" marker counts as unknown, as does null or empty.
        return ( (code != null) && !TextUtils.isEmpty(code) && !code.contains("(?)"));
    }
    /**
     * Build a result based on what we have
     * @return a result
     */
    public Result buildResult() {
        // The level rises with each code that proves known, up to COUNTY; the postal code never
        // raises it.
        Result returnResult = new Result();
        returnResult.zip = normalizeZip(zip);
        try {
            returnResult.country = lookupCountryCode(country);
            if (isKnown(returnResult.country)) returnResult.level = Level.COUNTRY;
            returnResult.state = lookupStateCode(state);
            if (isKnown(returnResult.state)) returnResult.level = Level.STATE;
            returnResult.county = lookupCountyCode(county);
            if (isKnown(returnResult.county)) returnResult.level = Level.COUNTY;

        } catch (GeoException gex) {
            // the partially filled result is returned
        }
        return returnResult;
    }

    /**
     * Returns true only when outer is strictly finer than inner. For example, outer COUNTY with
     * inner COUNTRY misses the COUNTY test, falls through to STATE and matches. Outer STATE with
     * inner COUNTY matches nothing and returns false, as do equal levels and outer NONE.
     */
    public static boolean coversLevel(Level outer, Level inner) {
        // falls through: a finer level also covers every coarser one
        switch (outer) {
            case NONE: return false;
            case ZIP:
                if (inner == Level.COUNTY) return true;
            case COUNTY:
                if (inner == Level.STATE) return true;
            case STATE:
                if (inner == Level.COUNTRY) return true;
            case COUNTRY:
                if (inner == Level.NONE) return true;
        }
        return false;
    }

    public void publish(Level level, Result result) {
        // Publishes only when the result beats the requested level, and then reports which source
        // was used.
        if (coversLevel(result.level, level)) {
            countySubject.setValue(result.county);
            zipSubject.setValue(result.zip);
            stateSubject.setValue(result.state);
            countrySubject.setValue(result.country);
            geoLocSubject.setValue(getSource());
            String sourceString = "" + getSource();
            broker.reportErrorMessage("GeoLocUsed" , sourceString);
        }
    }
    public boolean isCountryValid() {
        try {
            // Uses countryCode from the last lookup; a GeoException from either check counts as
            // invalid.
            return (geocoder.isReliable(countryCode) ||
                    (broker.getLogDatabase().hasNamesLoaded(countryCode)));
        } catch (GeoException gex) {
            return false;
        }
    }
}
