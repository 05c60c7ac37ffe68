/*
 * Shows the add-on products of the store that Broker supplies as a tappable list and runs the
 * purchase flow for the one tapped. onCreate restores saved state, registers this activity as the
 * store's listener, asks for READ_PHONE_STATE and calls checkRequirementsAndLoad. That method is
 * called again from onChanged and from the permission result, and it builds the list once the
 * store reports it is loadable. A tap stores a fresh payload token and the product id in fields,
 * then starts the purchase with request code 2001. onActivityResult checks the reply against those
 * two fields and redraws the list. AppServices sessions are opened in onStart and closed in
 * onStop.
 */
package com.fenveto.library;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenveto.hamfinder.Broker;
import com.fenveto.hamfinder.R;

import java.util.ArrayList;

import android.support.v4.app.FragmentActivity;
import unnamed.PurchaseException;
import unnamed.PurchaseManager;
import unnamed.BaseConfirmDialog;
import android.support.v4.app.NavUtils;
import android.support.v4.app.ActivityCompat;
import unnamed.ViewListAdapter;
import unnamed.ProductProvider;
import unnamed.AppServices;
import unnamed.BillingServiceConnection;

public class ManageAddOnPurchaseActivity extends FragmentActivity implements BillingServiceConnection.BillingListener, ProductProvider.Listener {
    /**
     * Set by ProductClickListener just before a purchase starts and read back in onActivityResult,
     * so both must hold the tapped product until the purchase result arrives.
     */
    String developerPayload;
    String productId;
    PurchaseManager billingHelper;
    /**
     * Only saved to and restored from instance state here.
     */
    ArrayList<String> productIds;

    /**
     * The result Intent carries string resource ids as int extras, not text, so the receiver must
     * resolve them itself.
     */
    private void showErrorAndFinish(Exception e)
    {
        Broker.getInstance().handleException(e);
        Intent result=new Intent();
        result.putExtra("title",R.string.unknownError);
        result.putExtra("message",R.string.inapp_unknownErrorText);
        setResult(Activity.RESULT_CANCELED, result);
        finish();
    }
    private void showMessage(int  stringId)
    {
        showMessageDialog(stringId);
    }
    private void showMessageDialog(int stringId)
    {
        BaseConfirmDialog.create(this,getSupportFragmentManager()) .setMessage(stringId) .setRequestCode(0) .show();
    }

    /**
     * The checks do not stop one another: a missing permission or network only shows a dialog, and
     * the list is still built whenever isLoadable returns true. A NullPointerException shows an
     * error dialog, a PurchaseException shows the no-purchase-activity dialog, and any other
     * exception reports the error and finishes the activity.
     */
    private void checkRequirementsAndLoad()
    {

        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                    !=     PackageManager.PERMISSION_GRANTED) {
                // The request code is ignored when the answer comes back;
                // onRequestPermissionsResult matches on the permission name instead.
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_PHONE_STATE},10001);
                showMessage(R.string.inapp_accept_permission_first);
            }
            if(!isNetworkAvailable())
            {
                showMessage(R.string.inapp_requiresInternet);
            }
            if(billingHelper.isLoadable())
            {
                showProductList();
            }

        } catch (NullPointerException e) {
            showMessage(R.string.inapp_unknownErrorText);
        } catch (PurchaseException e) {
            showMessageDialog(R.string.noPurchaseActivityFound);
        } catch (Exception e) {
            e.printStackTrace();
            showErrorAndFinish(e);
        }

    }
    /**
     * Replaces the whole content view on every call, so each reload rebuilds from the store's
     * current state. Each built view needs a TextView with id productId, because the click
     * listener reads the product from it.
     */
    private void showProductList() throws PurchaseException {
        ListView list = new ListView(this);
        View productViews[] = billingHelper.buildViews(this);
        ViewListAdapter adapter = new ViewListAdapter(this, android.R.layout.simple_list_item_1, productViews);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new ProductClickListener());
        setContentView(list);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    public void onFailure(int what) {
        if(what==0) {
            Intent result=new Intent();
            result.putExtra("title",R.string.unknownError);
            result.putExtra("message",R.string.inapp_requiresInternet);
            setResult(Activity.RESULT_CANCELED, result);
            finish();
        }
    }

    @Override
    public void onSuccess(int what) {
    }

    @Override
    public void onChanged() {
        checkRequirementsAndLoad();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2001 must match the request code used in ProductClickListener. The list is redrawn only
        // when the store accepts the reply for the stored payload and product id.
        if (resultCode == RESULT_OK && requestCode== 2001) {
            if(billingHelper.handlePurchaseResult(data.getExtras(),developerPayload,productId)) {
                //successful purchase
                try {
                    showProductList();
                } catch (PurchaseException e) {
                   Broker.getInstance().handleException(e);
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation AppServices is re-initialised from the saved resource id before getStore
        // is called. On a first start this block is skipped.
        if(savedInstanceState!=null) {
            AppServices.init(this,
                    savedInstanceState.getInt("resource-id"));
            productIds=savedInstanceState.getStringArrayList("products");
        }
        billingHelper= Broker.getInstance().getStore();
        // Registered before the first load, so onChanged and onFailure already reach this activity
        // while the list is being loaded.
        billingHelper.setListener(this);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_PHONE_STATE},10001);
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);
        checkRequirementsAndLoad();
       
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result=true;
        switch (item.getItemId()) {
            case android.R.id.home:
                 NavUtils.navigateUpFromSameTask(this);
                break;
            default:
                result= super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Matches on permission names and ignores grantResults, so the reload runs whether the
        // user granted or denied. If it is still denied, checkRequirementsAndLoad shows the
        // permission message again.
        for(String s:permissions) {
            if (s.equals(Manifest.permission.READ_PHONE_STATE)) {
                checkRequirementsAndLoad();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("resource-id", AppServices.get().getResourceId());
        outState.putStringArrayList("products",productIds);
    }

    @Override
    public void onStart() {
            super.onStart();
        AppServices.get().getFactory().startSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AppServices.get().getFactory().endSession(this);
    }

    class ProductClickListener implements android.widget.AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Appending to "" turns the CharSequence from getText into a String.
            productId = "" + ((TextView) view.findViewById(R.id.productId)).getText();
            PurchaseManager.PurchaseState status=billingHelper.getPurchaseState(productId);
            // Only an available product starts a purchase. The new token is stored in
            // developerPayload before the intent is created, so onActivityResult can compare
            // against it.
            if(status == PurchaseManager.PurchaseState.AVALIABLE) {
                try {
                    developerPayload = billingHelper.newRandomToken();
                    PendingIntent pendingIntent = billingHelper.createPurchaseIntent(productId, developerPayload);
                    // The store returns no intent for a product that is already owned. In that
                    // case purchases are refreshed and the user is told it is already purchased.
                    if (pendingIntent != null) {
                        // Start the purchase flow; the result arrives in onActivityResult().
                        try {
                            ManageAddOnPurchaseActivity.this
                                    .startIntentSenderForResult(pendingIntent.getIntentSender(), 2001,
                                            new Intent(), 0, 0, 0);
                        } catch (IntentSender.SendIntentException e) {
                            String purchaseFailed = getResources().getString(R.string.purchaseFailed);
                            Toast.makeText(ManageAddOnPurchaseActivity.this, purchaseFailed, Toast.LENGTH_SHORT).show();
                        }
                    }else {
                        //already purchased
                        billingHelper.refreshPurchases(true);
                        String alreadyPurchased = getResources().getString(R.string.alreadyPurchased);
                        Toast.makeText(ManageAddOnPurchaseActivity.this, alreadyPurchased, Toast.LENGTH_SHORT).show();
                    }
                } catch (PurchaseException e) {
                    // purchaseFailed
                    String purchaseFailed = getResources().getString(R.string.purchaseFailed);
                    Toast.makeText(ManageAddOnPurchaseActivity.this, purchaseFailed, Toast.LENGTH_SHORT).show();
                }
            }else if(status== PurchaseManager.PurchaseState.PURCHASED) {
                String alreadyPurchased = getResources().getString(R.string.alreadyPurchased);
                Toast.makeText(ManageAddOnPurchaseActivity.this, alreadyPurchased, Toast.LENGTH_SHORT).show();
            }else if(status== PurchaseManager.PurchaseState.UNAVALIABLE){
                // getUnavailableReason returns a string resource id, which is resolved here.
                String reason = getResources().getString(billingHelper.getUnavailableReason(productId));
                Toast.makeText(ManageAddOnPurchaseActivity.this, reason, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
