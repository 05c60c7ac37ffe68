/*
 * Keeps the list of purchased product IDs and one change listener, while subclasses define the
 * product names and what activation, readiness and requirement messages mean. Purchases can be
 * recorded with or without activation, and the list holds each ID at most once.
 */
package unnamed;

import java.util.ArrayList;

public abstract class ProductProvider {

    public interface Listener {
        void onChanged();
    }
    private Listener listener;
    private ArrayList<String> purchasedIds = new ArrayList<>();

    public abstract ArrayList<String> getProductNames();

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Activation runs before the ID is recorded, the opposite order to addAndActivate; with
     * haveActed false the purchase is only recorded.
     */
    public void addPurchase(String id, boolean haveActed) {
        if (haveActed)
            activate(id);
        rememberProduct(id);
    };

    public abstract boolean activate(String id);

    private void rememberProduct(String id) {
        if (!isPurchased(id))
            purchasedIds.add(id);
    }

    protected void notifyListener() {
        if (null != listener) {
            listener.onChanged();
        }
    }

    public abstract boolean isReady(String id);

    public abstract int getRequirementMessage(String id);

    /**
     * The ID is recorded before activate runs, so it counts as purchased even when activate
     * returns false.
     */
    public boolean addAndActivate(String id) {
        rememberProduct(id);
        return activate(id);
    }

    public boolean isPurchased(String id) {
        return purchasedIds.contains(id);
    }

}
