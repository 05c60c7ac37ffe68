package unnamed;

/**
 * Callbacks for the state of the connection to the billing service.
 */
public class BillingServiceConnection {
    public interface BillingListener {
        void onFailure(int what);

        void onSuccess(int what);
    }
}
