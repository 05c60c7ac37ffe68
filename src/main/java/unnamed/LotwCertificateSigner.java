package unnamed;

import com.fenveto.hamfinder.Broker;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.util.Date;

/**
 * Signs the QSOs in one date range for one callsign with the given key store.
 */
public class LotwCertificateSigner extends SigningKeyStore {
    private LogDatabase logStore;
    private Date startDate;
    private Date endDate;
    private String callsign;

    public LotwCertificateSigner(KeyStore ks, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        super(ks, password);
        logStore = Broker.getInstance().getLogDatabase();
    }

    @Override
    protected void onProgress(int progress) {
    }

    /**
     * The range and callsign are stored before upload because loadRecords and queryRecords read
     * them.
     */
    public void uploadRange(Date start, Date end, String fileIdentifier, String callsign) throws IOException {
        this.startDate = start;
        this.endDate = end;
        this.callsign = callsign;
        upload(fileIdentifier);
    }

    @Override
    protected Qso[] queryRecords(GridSquare gridSq) {
        return logStore.queryQsosInGrid(gridSq, startDate, endDate);
    }

    @Override
    protected GridSquare[] loadRecords() {
        // Every grid square in the range gets the callsign from the last uploadRange call.
        GridSquare[] squares = logStore.getGridSquares(startDate, endDate);
        //add the callsign now
        for (GridSquare square : squares) {
            square.callsign = callsign;
        }
        return squares;
    }

    /**
     * Marks the range from the last uploadRange call as exported, so it needs uploadRange to have run
     * first.
     */
    public void markRangeExported() {
        logStore.markLotwExported(startDate, endDate);
    }
}
