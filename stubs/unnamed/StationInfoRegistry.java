// Stand-in for the analytics library's registry (Google Analytics v4 under the project's names):
// one StationInfo per configuration resource, an opt-out flag, and the crash handler install.
// Nothing is sent anywhere; events stay in memory.
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;

public class StationInfoRegistry {
    private static StationInfoRegistry instance;

    private final SparseArray<StationInfo> stationInfos = new SparseArray<StationInfo>();
    private boolean optOut;

    public static synchronized StationInfoRegistry from(Context context) {
        if (instance == null) {
            instance = new StationInfoRegistry();
        }
        return instance;
    }

    public synchronized StationInfo forResource(int xml) {
        StationInfo stationInfo = stationInfos.get(xml);
        if (stationInfo == null) {
            stationInfo = new StationInfo(this);
            stationInfos.put(xml, stationInfo);
            // Uncaught exceptions are reported, then handed to the handler that was in place.
            Thread.setDefaultUncaughtExceptionHandler(
                    new CrashHandler(stationInfo, Thread.getDefaultUncaughtExceptionHandler()));
        }
        return stationInfo;
    }

    public void startSession(Activity activity) {
    }

    public void endSession(Activity activity) {
    }

    public void setOptOut(boolean optOut) {
        this.optOut = optOut;
    }

    public boolean getOptOut() {
        return optOut;
    }
}
