/*
 * Maps purchasable product IDs to ProductKind values and decides, for each kind, whether a product
 * activates, whether it is ready to buy, or which message explains why not. The constructor fills
 * the ID table and probes once for a GPS feature. Every lookup by name goes through
 * findKeyByValue, so an ID missing from the table is treated as unknown. Country kinds depend on
 * the general upgrade: they are ready only once it is purchased, and activating one queues an
 * offline data download if none has been logged.
 */
package unnamed;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Product extends ProductProvider {

    /**
     * UK, BULGARIA and CANADA have no entry in productNames, so no product ID resolves to them and
     * the switch statements below never see them.
     */
    public enum ProductKind {UPGRADE, US, UK, ITALY,
        BULGARIA, CANADA, FRANCE, RUSSIA }

    /**
     * Kind to store product ID; the values must be unique because findKeyByValue reverses this
     * map.
     */
    final HashMap<ProductKind, String> productNames;

    /**
     * Set once in the constructor; it stays false when the GPS feature is absent or the lookup
     * below fails.
     */
    boolean hasGps = false;
    public Product() {
        productNames = new HashMap<>();
        productNames.put(ProductKind.UPGRADE, "general_upgrades");
        productNames.put(ProductKind.US, "us_counties");
        productNames.put(ProductKind.ITALY, "italy_counties");
        productNames.put(ProductKind.FRANCE, "french_district");
        productNames.put(ProductKind.RUSSIA, "russian_raion");



        // A NullPointerException, for example from a Broker without a context yet, leaves hasGps
        // false instead of failing construction.
        try
        {
            PackageManager manager = Broker.getInstance()
                                        .getContext()
                                        .getPackageManager();

            FeatureInfo[] features = manager.getSystemAvailableFeatures();
            for (FeatureInfo feature : features) {
                if (feature.name.equals(PackageManager.FEATURE_LOCATION_GPS)) {
                    hasGps = true;
                    break;
                }
            }
        }
        catch (NullPointerException e) {
        }

    }

    /**
     * Linear scan that returns the first key whose value equals the given one, or null when none
     * matches; a null value throws NullPointerException.
     */
    private static <T, E> T findKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }
    /**
     * The order follows HashMap iteration, so callers cannot rely on the order of product names.
     */
    private static <T, E> ArrayList<E> valuesOf(Map<T, E> map) {
        ArrayList<E> out = new ArrayList<>(map.size());
        for (Map.Entry<T, E> entry : map.entrySet()) {
            out.add(entry.getValue());
        }
        return out;
    }

    @Override
    public ArrayList<String> getProductNames() {
        return valuesOf(productNames);
    }

    @Override
    public boolean activate(String name) {
        boolean activated = false;
        Context context = Broker.getInstance().getContext();
        LogDatabase logbook = LogDatabase.getInstance(context);

        ProductKind kind = findKeyByValue(productNames, name);

        if (kind == null)
            return activated;

        switch (kind) {
            case UPGRADE:
                activated = true;
                break;
            case US:
            case ITALY:
            case FRANCE:
            case RUSSIA:
                // A null date and a zero timestamp both mean no offline download has been recorded
                // for this kind.
                Date lastDate = logbook.getProductDownloadDate(kind, DataDownloader.DownloadType.OFFLINE);

                if (null == lastDate || lastDate.getTime() == 0) {
                    CountryDataDownloader downloader = CountryDataDownloader.getInstance(context);
                    downloader.requestDownload(kind, DataDownloader.DownloadType.OFFLINE);
                }
                // Reported as activated even though the download has only been requested, not
                // completed.
                activated = true;
                break;
        }

        return activated;
    }

    @Override
    public boolean isReady(String name) {

        boolean ready = true;

        ProductKind kind = findKeyByValue(productNames, name);

        if (kind == null)
            return false;

        switch (kind) {
            case UPGRADE:
                ready = true;
                break;
            case US:
            case ITALY:
            case FRANCE:
            case RUSSIA:
                // A country product becomes ready only once the general upgrade ID is in the
                // purchased list kept by ProductProvider.
                ready = isPurchased("general_upgrades");
                break;
        }

        return ready;
    }

    @Override
    public int getRequirementMessage(String name) {
        int reason = R.string.noProductFound;

        ProductKind kind = findKeyByValue(productNames, name);

        if (kind == null)
            return reason;

        // The GPS requirement applies only to UPGRADE and is checked before the switch, so on a
        // device without GPS it takes precedence.
        if (!hasGps && kind == ProductKind.UPGRADE)
            return R.string.requiresGps;

        switch(kind) {
            case US:
            case ITALY:
            case FRANCE:
            case RUSSIA:
                reason = R.string.requiresGeneralUpgradesFirst;
                break;
            default:
                // With GPS present, UPGRADE reaches this branch, so a device with GPS gets
                // requiresAnotherPurchaseFirst for general_upgrades.
                reason = R.string.requiresAnotherPurchaseFirst;
        }


        return reason;

    }
}
