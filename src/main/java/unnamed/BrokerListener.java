package unnamed;

import com.fenveto.hamfinder.Broker;

/**
 * Callbacks for a changed subject and for a subject gone stale.
 */
public interface BrokerListener {
    void onValueChanged(Broker.SubjectType type);
    void onStale();
}
