/*
 * Keeps one process-wide instance that holds a resource id, a StationInfoRegistry built from the
 * context, and the StationInfo that registry returns for that id. init must run before get, which
 * throws until then. reportError sends any throwable through that StationInfo as a non-fatal error
 * event, formatted by ExceptionFormatter.
 */
package unnamed;

import android.content.Context;

public class AppServices {

    private static AppServices instance = null;

    /**
     * Only the first call creates the instance. Later calls return it unchanged and ignore their
     * context and id.
     */
    public static AppServices init(Context context, int id) {
        if (instance == null) {
            instance = new AppServices(context, id);
        }
        return instance;
    }

    public static AppServices get() {
        if (instance == null) {
            throw new IllegalStateException("Must call first with Resource Id before using this method");
        }
        return instance;
    }

    private int resourceId;
    private final StationInfoRegistry factory;

    public int getResourceId() {
        return resourceId;
    }

    private StationInfo stationInfo;

    protected AppServices(Context context, int id) {
        this.resourceId = id;
        factory = StationInfoRegistry.from(context);
        stationInfo = factory.forResource(id);
    }

    public void reportError(Throwable error){
        stationInfo.send(new AnalyticsEvent.ErrorBuilder().description(ExceptionFormatter.formatThrowable(error)).fatal(false).build());
    }

    public StationInfoRegistry getFactory() {
        return factory;
    }

    public StationInfo getStationInfo() {
        return stationInfo;
    }

}
