package unnamed;

import com.fenveto.hamfinder.Broker;

/**
 * Callbacks for downloading names of one subject type and for completion.
 */
public interface BrokerListener {
    void downloadNames(Broker.SubjectType type);
    void onDownloadDone();
}
