/*
 * Drives in-app purchases through the platform's bound billing service, API version 3, type
 * "inapp". The constructor starts a lookup task. onConnect binds the service, and the connection
 * callback tells the provider when it is ready. fetchProducts, queryPurchases and
 * createPurchaseIntent then call the bound service. Purchase data from parseProductList or
 * handlePurchaseResult goes through verifyPurchase. That method waits for the lookup task, checks
 * the signature and the purchase fields, then stores the product and sends a revenue event.
 * buildViews inflates one row per cached product detail.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayAddOns extends PurchaseManager {

    /**
     * Set in onConnect. It is passed to every service call and must match the packageName in each
     * purchase's JSON.
     */
    String packageName;
    /**
     * Null until onServiceConnected, and null again after onServiceDisconnected. Only isLoadable
     * checks it for null; the other service calls need a live connection.
     */
    IBillingService service;
    ServiceConnection connection;
    /**
     * Cached list of SKU detail JSON strings, reused by fetchProducts until a forced refresh.
     */
    ArrayList<String> details = null;

    public GooglePlayAddOns(ProductProvider provider, Context context, String publicKey) {
        super(provider, context);
        // Runs in the background. verifyPurchase blocks on this task and uses lookupResult as the
        // key for signature checks.
        loadTask = new LookupTask().execute(publicKey);
    }

    /**
     * Null or empty key, data or signature reports "PurchaseFailed_missingData" and returns false.
     * Otherwise the key is decoded and the signature is checked over the exact purchase string.
     */
    public static boolean isValidPurchase(String key, String purchaseString, String signature) {

        boolean failed = false;
        if (TextUtils.isEmpty(signature) || TextUtils.isEmpty(purchaseString) || TextUtils.isEmpty(key)) {
            failed = true;

        }

        if (failed) {
            Broker.getInstance().reportError("GoogPlayAddOns", "PurchaseFailed_missingData");
            return false;
        }
        return PurchaseVerifier.verify(PurchaseVerifier.decodeKey(key), purchaseString, signature
        );
    }

    /**
     * All five checks must pass: signature, payload equal to payLoad, productId equal to
     * targetProductId, purchaseState 0, and a matching package. For example, a correctly signed
     * purchase with purchaseState 1 returns false. A missing JSON key throws JSONException to the
     * caller before any check runs.
     */
    private boolean verifyPurchase(String data,
                                   String signature,
                                   String payLoad,
                                   String targetProductId
    ) throws JSONException {
        JSONObject json = new JSONObject(data);
        String packageName = json.getString("packageName");
        String productId = json.getString("productId");
        int purchaseState = json.getInt("purchaseState");
        String developerPayload = json.getString("developerPayload");
        try {
            // Blocks the calling thread until the lookup finishes. If the thread is interrupted or
            // the task fails, the purchase is rejected.
            loadTask.get();
        } catch (InterruptedException | ExecutionException e) {
            return false;
        }

        if (isValidPurchase(lookupResult, data, signature) &&
                developerPayload.equals(payLoad) && productId.equals(targetProductId) && purchaseState == 0 && packageName.equals(this.packageName)) {
            // Only the first successful verification of a product stores it and sends the revenue
            // event. Later ones still return true.
            if (!isPurchased(productId)) {
                storePurchase(productId);
                AppServices.get().getStationInfo().send(new AnalyticsEvent.EventBuilder().setCategory("revenue").setAction("purchace").setLabel(productId).build());
            }
            return true;
        }
        return false;
    }

    @Override
    public PendingIntent createPurchaseIntent(String item, String developerData) throws PurchaseException {
        try {
            Bundle buyIntentBundle = service.getBuyIntent(3, packageName, item, "inapp", developerData);
            int responseCode = buyIntentBundle.getInt("RESPONSE_CODE", -1);
            // A non-zero response code gives null rather than an exception. Only a RemoteException
            // becomes PurchaseException.
            if (responseCode == 0) {
                return buyIntentBundle.getParcelable("BUY_INTENT");
            } else {
                return null;
            }
        } catch (RemoteException e) {
            throw new PurchaseException();
        }
    }

    @Override
    ArrayList<String> parseProductList(Bundle bundle) {
        ArrayList<String> purchaseData = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        if (bundle.getInt("RESPONSE_CODE", -1) == 0 && purchaseData != null && signatures != null) {
            try {
                for (int i = 0; i < purchaseData.size(); i++) {
                    String data = purchaseData.get(i);
                    String signature = signatures.get(i);
                    JSONObject json = new JSONObject(data);
                    String productId = json.getString("productId");
                    String developerPayload = json.getString("developerPayload");
                    if (verifyPurchase(data, signature, developerPayload, productId)) {
                        storePurchase(productId);
                    }
                }
            } catch (JSONException ignored) {
            }
        }
        return purchaseData;
    }

    @Override
    ArrayList<String> fetchProducts(ArrayList<String> productIds, boolean force) throws PurchaseException {
        // The service is queried only on the first call or when force is true. Otherwise the
        // earlier list is returned, even if productIds differ.
        if (details == null || force) {
            try {
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("ITEM_ID_LIST", productIds);
                Bundle details_bundle = service.getSkuDetails(3, packageName, "inapp", bundle);
                // This can be null if the bundle has no DETAILS_LIST, and the next call then
                // queries again.
                details = details_bundle.getStringArrayList("DETAILS_LIST");
            } catch (RemoteException e) {
                throw new PurchaseException();
            }
        }
        return details;
    }


    /**
     * Assigned in the constructor and read by verifyPurchase through get().
     */
    private AsyncTask<String, Void, String> loadTask;

    @Override
    void onConnect(Context context) {

        // Binds only once. provider.notifyListener fires from the connection callback, not from this method.
        if (service == null) {
            // The binding is made only while service is null, so a call after a disconnect binds
            // again.
            packageName = context.getPackageName();
            connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {

                    GooglePlayAddOns.this.service = IBillingService.Stub.asInterface(service);
                    provider.notifyListener();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    GooglePlayAddOns.this.service = null;
                }
            };
            // The explicit package limits the intent to the Play Store app.
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            context.getApplicationContext().startService(serviceIntent);
            // The call returns before the connection exists, so service stays null until
            // onServiceConnected runs.
            context.getApplicationContext().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        }


    }

    /**
     * in_app_id is compared with the purchase's developerPayload, and local_id with its productId.
     * A non-zero code is reported as "purchaseError" plus the code, so code 1 gives
     * "purchaseError1". Code 0 with no data, or data that fails to parse, returns false.
     */
    @Override
    public boolean handlePurchaseResult(Bundle data, String in_app_id, String local_id) {


        int responseCode = data.getInt("RESPONSE_CODE", -1);
        if (responseCode == 0) {
            String json_data = data.getString("INAPP_PURCHASE_DATA");
            String signature = data.getString("INAPP_DATA_SIGNATURE");
            if (json_data != null) {
                try {

                    return verifyPurchase(json_data, signature, in_app_id, local_id);

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        } else {
            Broker.getInstance().reportError("GoogPlayAddOns", "purchaseError" + responseCode);

        }
        return false;
    }

    @Override
    void onDisconnect(Context context) {
        // connection exists only after onConnect has bound. This does not clear service.
        if (connection != null) {
            context.unbindService(connection);
        }
    }


    @Override
    public boolean isLoadable() {
        // True only when connected and isBillingSupported returns 0. A RemoteException counts as
        // unsupported.
        boolean isAvaliable = false;
        if (service != null) {
            try {
                int result = service.isBillingSupported(3, packageName, "inapp");
                isAvaliable = result == 0;
            } catch (RemoteException ignored) {
            }
        }
        return isAvaliable;
    }

    @Override
    Bundle queryPurchases() throws PurchaseException {
        try {
            return service.getPurchases(3, packageName, "inapp", null);
        } catch (RemoteException e) {
            // Unlike the other service calls, this PurchaseException carries a message.
            throw new PurchaseException("Remote Server Exception");
        }
    }

    @Override
    public View[] buildViews(Context context) throws PurchaseException {
        ArrayList<View> views = new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        try {
            // Uses the cached details when present. productIds comes from the superclass. A null
            // details list makes this loop throw NullPointerException, which is turned into a
            // PurchaseException below.
            for (String itemDetailJson : fetchProducts(productIds, false)) {
                JSONObject skuDetails = new JSONObject(itemDetailJson);
                RelativeLayout itemLayout = (RelativeLayout) inflater.inflate(R.layout.google_play_in_app_product, null);
                TextView textView = (TextView) itemLayout.findViewById(R.id.title);
                textView.setText(skuDetails.getString("title"));
                textView = (TextView) itemLayout.findViewById(R.id.description);
                textView.setText(skuDetails.getString("description"));
                textView = (TextView) itemLayout.findViewById(R.id.price);
                textView.setText(skuDetails.getString("price"));
                textView = (TextView) itemLayout.findViewById(R.id.productId);
                textView.setText(skuDetails.getString("productId"));
                // A state other than the three below leaves the status text and background as the
                // layout defines them.
                PurchaseState state = getPurchaseState(skuDetails.getString("productId"));

                if (state == PurchaseState.AVALIABLE) {
                    itemLayout.findViewById(R.id.purchaseContainer).setBackgroundResource(R.drawable.in_app_avaliable);
                    textView = (TextView) itemLayout.findViewById(R.id.purchasedStatus);
                    textView.setText(R.string.buyNow);
                } else if (state == PurchaseState.UNAVALIABLE) {
                    itemLayout.findViewById(R.id.purchaseContainer).setBackgroundResource(R.drawable.in_app_unavaliable);
                    textView = (TextView) itemLayout.findViewById(R.id.purchasedStatus);
                    textView.setText(R.string.notAvaliable);
                } else if (state == PurchaseState.PURCHASED) {
                    itemLayout.findViewById(R.id.purchaseContainer).setBackgroundResource(R.drawable.in_app_purchased);
                    textView = (TextView) itemLayout.findViewById(R.id.purchasedStatus);
                    textView.setText(R.string.alreadyPurchased);
                }
                views.add(itemLayout);

            }
        } catch (JSONException ex) {
            // JSON failures are also sent to analytics before being rethrown; a
            // NullPointerException is only rethrown.
            AppServices.get().getStationInfo().send(new AnalyticsEvent.ErrorBuilder().description(ExceptionFormatter.formatThrowable(ex)).fatal(false).build());
            throw new PurchaseException(ex);
        } catch (NullPointerException ex) {
            throw new PurchaseException(ex);
        }
        return views.toArray(new View[views.size()]);
    }


}
