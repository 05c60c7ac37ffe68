// Stand-in for an analytics tracker: sent events are kept in memory, and dropped while the
// registry is opted out.
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class StationInfo {
    private final StationInfoRegistry registry;
    private final List<AnalyticsEvent> sent = new ArrayList<AnalyticsEvent>();

    StationInfo(StationInfoRegistry registry) {
        this.registry = registry;
    }

    public synchronized void send(AnalyticsEvent event) {
        if (!registry.getOptOut()) {
            sent.add(event);
        }
    }

    public synchronized List<AnalyticsEvent> getSentEvents() {
        return new ArrayList<AnalyticsEvent>(sent);
    }
}
