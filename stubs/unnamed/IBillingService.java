/*
 * asInterface ignores the binder it is given, unlike the generated AIDL stub, which wraps it in a
 * proxy to the remote service, so one shared local object answers every call.
 */
package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stand-in for the Play in-app billing service (API version 3). It lists the products asked for,
 * owns none of them and cannot take a payment: every buy is answered with "billing unavailable".
 */
public interface IBillingService {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub implements IBillingService {
        private static IBillingService service;

        /** The same stand-in for any binder. */
        public static synchronized IBillingService asInterface(IBinder binder) {
            if (service == null) {
                service = new UnpaidStore();
            }
            return service;
        }
    }

    class UnpaidStore extends Stub {
        static final int RESULT_OK = 0;
        static final int RESULT_BILLING_UNAVAILABLE = 3;

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Support is reported for any API version and type, so callers go on to query products
            // and meet the refusal only at getBuyIntent.
            return RESULT_OK;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
            ArrayList<String> details = new ArrayList<>();
            try {
                for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                    details.add(new JSONObject()
                            .put("productId", id)
                            .put("title", id.replace('_', ' '))
                            .put("description", packageName + " add-on")
                            .put("price", "-")
                            .toString());
                }
            } catch (JSONException e) {
                throw new RemoteException(e.getMessage());
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return result;
        }
    }
}
