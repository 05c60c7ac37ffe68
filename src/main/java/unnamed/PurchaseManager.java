/*
 * Bridges a billing backend, supplied by subclasses, and a ProductProvider, and keeps a
 * device-bound record of purchases in shared preferences. The constructor reads the product names,
 * replays stored purchases into the provider, and registers itself so that provider changes reach
 * its own listener. storePurchase and loadStoredPurchases encrypt and decrypt a JSON array of id
 * and haveActedPurchase rows with a key from getDeviceKey, which needs the READ_PHONE_STATE
 * permission. refreshPurchases loads backend purchases on a separate thread, and connect and
 * disconnect run the backend hooks once per change of state.
 */
package unnamed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.fenveto.hamfinder.Broker;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A common interface to the underlying billing implementation
 */
public abstract class PurchaseManager
        implements ProductProvider.Listener {
    /**
     * These bytes are appended to the device UUID before hashing, so the storage key depends on
     * both the device and this constant.
     */
    private static final byte[] storageKey = "STORAGE_KEY_PLACEHOLDER".getBytes();

    Context context;
    ProductProvider provider;
    ProductProvider.Listener listener;
    /**
     * null means no load has finished yet, which refreshPurchases uses to decide whether to start
     * a loader.
     */
    ArrayList<String> purchases = null;
    ArrayList<String> products = null;
    ArrayList<String> productIds;
    /**
     * Written by LookupTask after decryption; it is null while a lookup is running or before any
     * lookup has run.
     */
    protected String lookupResult = null;
    /**
     * True between an onConnect call and the matching onDisconnect call.
     */
    private boolean initialized;
    /**
     * Decrypts its first argument off the main thread with decryptAppData and stores the text in
     * lookupResult; any further arguments are ignored.
     */
    public class LookupTask extends AsyncTask<String, Void, String> {
        protected LookupTask() {

        }

        protected String lookup(String... params) {
            return decryptAppData(params[0]);
        }

        protected void setLookupResult(String result) {
            lookupResult = result;
        }

        @Override
        protected String doInBackground(String... strings) {
            return lookup(strings);
        }

        @Override
        protected void onPostExecute(String result) {
            setLookupResult(result);
        }

        @Override
        protected void onPreExecute() {
            // Cleared first so that a reader cannot mistake an earlier lookup's text for the
            // result of this one.
            lookupResult = null;
        }
    }

    class PurchasesLoader implements Runnable {
        /**
         * parseProductList receives null when the query failed, and its result replaces purchases
         * from this worker thread.
         */
        protected void setPurchases(Bundle purchases) { PurchaseManager.this.purchases = parseProductList(purchases); }

        @Override
        public void run() {
            Bundle purchases = null;
            try {
                purchases = queryPurchases();
            }
            catch (PurchaseException e) {
                purchases = null;
            }
            setPurchases(purchases);
        }
    }
    public enum PurchaseState {
        PURCHASED, AVALIABLE, UNAVALIABLE
    }

    /**
     * Stored purchases are replayed into the provider during construction, so isPurchased answers
     * from them before any backend query.
     */
    public PurchaseManager(ProductProvider provider, Context ctx) {
        context = ctx;
        this.provider = provider;
        productIds = provider.getProductNames();
        loadStoredPurchases();
        provider.setListener(this);
    }

    /**
     * Uses a fixed key string rather than the device key, so the result does not depend on the
     * device.
     */
    String decryptAppData(String encodedData) {
        String publicPart = "APP_DATA_KEY_PLACEHOLDER";

        String decoded = decryptData(encodedData, publicPart);

        return decoded;
    }

    abstract ArrayList<String> parseProductList(Bundle full);

    abstract ArrayList<String> fetchProducts(ArrayList<String> ids, boolean skipCache) throws PurchaseException;

    abstract void onConnect(Context ctx);

    public void setListener(ProductProvider.Listener listener) {
        this.listener = listener;
    }

    void reportError(Exception e) {
        AppServices.get().reportError(e);
    }

    public void refreshPurchases(boolean skipCache) {
        // - Check in case an earlier fetch has not been completed.
        // - Check in case the implementer has no way to purchase.
        if ((purchases == null || skipCache) && isLoadable()) {
            // Each call that passes the check starts its own thread, so repeated calls with
            // skipCache true can run several loaders at once.
            Thread worker = new Thread(new PurchasesLoader());
            worker.start();
        }
    };

    public abstract boolean handlePurchaseResult(Bundle getPurchaseBundle, String productId, String devPayload);

    /**
     * Applies only the first available digest of SHA-256, SHA-1 and MD5 to the UTF-8 bytes and
     * returns the input unchanged if none exists. The raw digest bytes are turned into a String
     * with the default charset, so the result is not hex text.
     */
    String hashString(String s) {
        String result = s;

        String[] algs = {"SHA-256", "SHA-1", "MD5"};

        for (String alg : algs) {
            try {
                MessageDigest digest = MessageDigest.getInstance(alg);
                result = new String(digest.digest(result.getBytes("UTF-8")));
                break;
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException ns) {
                // Just fall through and use whatever we have
            }
        }
        return result;
    }

    /**
     * Encrypts with AES/CBC/PKCS5Padding and the same key derivation and IV as decryptData,
     * returning Base64 without line wraps, or null after any crypto error. For example, a 20-byte
     * input pads to 32 bytes of ciphertext, which encode to 44 Base64 characters.
     */
    @SuppressLint("TrulyRandom")
    String encryptData(String stringToEncrypt, String stringKey)
    {
        String encoded = null;
        byte[] input = stringToEncrypt.getBytes();

        try {

            // Create a Cipher by specifying the following parameters
            // a. Algorithm name - here it is AES
            // b. Mode - here it is CBC mode
            // c. Padding - needed for messages that does not fit into
            // algorithm's block size (128bits for AES)
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hashed_bytes = digest.digest(stringKey.getBytes());

            // AES-128 needs exactly 16 key bytes, so the 20-byte SHA-1 digest is truncated.
            byte[] bytes128 = Arrays.copyOf(hashed_bytes, 16);

            // Create key from the string
            SecretKey key = new SecretKeySpec(bytes128, "AES");

            // Create an initialization vector. Not needed for ECB and it
            // can be public. Total bytes should match the block size.
            byte[] initializatioinVector = {0x00,0x00,0x00,0x00,
                    0x00,0x00,0x00,0x00,
                    0x00,0x00,0x00,0x00,
                    0x00,0x00,0x00,0x00};
            IvParameterSpec ivSpec = new IvParameterSpec(initializatioinVector);

            //Initialize the cipher for Encryption
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

            //Encrypt the data.
            /* The return data size is not same as input data size and can be
             * obtained as shown below. Needed to create the array to collect
              * encrypted data.
             */
            int cipherOutputSizeForFinal =
                    cipher.getOutputSize(input.length);
            byte[] encrypted = new byte[cipherOutputSizeForFinal];
            // doFinal returns its own array, which replaces the one sized by getOutputSize.
            encrypted = cipher.doFinal(input);

            // Get the encrypted data in string form
            encoded = new String(Base64.encode(encrypted, Base64.NO_WRAP));

        } catch (NoSuchAlgorithmException | IllegalBlockSizeException
                | BadPaddingException | InvalidKeyException
                | InvalidAlgorithmParameterException | NoSuchPaddingException e) {
            Log.e("InAppProduct", "Encrypt Exception", e);
        }
        return encoded;
    }

    abstract void onDisconnect(Context ctx);

    public abstract boolean isLoadable();

    abstract Bundle queryPurchases() throws PurchaseException;

    /**
     * A country product whose general upgrade is not yet purchased is neither purchased nor ready,
     * so it reports UNAVALIABLE.
     */
    public PurchaseState getPurchaseState(String productName) {
        PurchaseState state = PurchaseState.UNAVALIABLE;

        if (isPurchased(productName)) {
            state = PurchaseState.PURCHASED;
        }
        else {
            if (provider.isReady(productName))
                state = PurchaseState.AVALIABLE;
        }

        return state;
    }

    /**
     * Reverses encryptData, so only text encrypted with the same key string decrypts; a crypto
     * error returns null. Base64 decoding runs before the try, so its exceptions reach the caller.
     */
    String decryptData(String stringToDecrypt, String stringKey) {

        String decrypted = null;
        byte[] input = Base64.decode(stringToDecrypt, Base64.NO_WRAP);

        try {

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hashBytes = digest.digest(stringKey.getBytes());
            // extract 128 bits (16 bytes) out of the 20 byte digest
            byte[] bytes128 = Arrays.copyOf(hashBytes, 16);

            SecretKey key = new SecretKeySpec(bytes128, "AES");

            byte[] initializationVector = {0x00,0x00,0x00,0x00,
                    0x00,0x00,0x00,0x00,
                    0x00,0x00,0x00,0x00,
                    0x00,0x00,0x00,0x00};
            IvParameterSpec ivSpec = new IvParameterSpec(initializationVector);

            //Initialize the same cipher for decryption
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

            //Decrypt the data. Do not use decipher.update() since that might
            //return empty byte[]. Check JavaDoc.
            //The return data size is not same as input data size and can be
            //obtained as shown below. Needed to create the array to collect
            //decrypted data.
            int cipherOutputSizeForFinal =
                    cipher.getOutputSize(input.length);
            byte[] decryptedBytes = new byte[cipherOutputSizeForFinal];

            decryptedBytes = cipher.doFinal(input);

            //get the decrypted data into string
            decrypted = new String(decryptedBytes);
        }
        catch (NoSuchAlgorithmException | IllegalBlockSizeException |
                BadPaddingException | InvalidKeyException |
                InvalidAlgorithmParameterException | NoSuchPaddingException e) {
            Log.e("InAppProduct", "Decrypt Exception", e);
            decrypted = null;
        }

        return decrypted;
    }

    public abstract View[] buildViews(Context ctx) throws PurchaseException;

    public int getUnavailableReason(String productId) {
        return provider.getRequirementMessage(productId);
    };

    /**
     * The flag makes repeated connect calls run onConnect only once until disconnect.
     */
    public void connect() {
        if (!initialized) {
            onConnect(context);
        }
        initialized = true;
    }

    public void disconnect() {
        if (initialized) {
            onDisconnect(context);
        }
        initialized = false;
    }

    /**
     * Appends a row with haveActedPurchase false and saves it before activating, so the purchase
     * is stored even if activation fails; the row is rewritten as true only when addAndActivate
     * succeeds. Rows are appended even for IDs already stored, and ProductProvider collapses such
     * duplicates. Without READ_PHONE_STATE, getDeviceKey throws SecurityException and nothing is
     * stored.
     */
    void storePurchase(String productId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String asString = prefs.getString("storedPurchases", null);

        JSONArray purchases = null;

        try {
            try
            {
                // A missing preference or a null decryption result raises NullPointerException
                // here, and the fresh empty array then replaces whatever was stored.
                String fromXml = decryptData(asString, getDeviceKey());
                purchases = new JSONArray(fromXml);
            }
            catch (NullPointerException e) {
                purchases = new JSONArray();
            }

            JSONObject aPurchase = new JSONObject();

            aPurchase.put("id", productId);
            aPurchase.put("haveActedPurchase", false);
            // The new row's slot, for example 2 for an array that already held two rows, so the
            // later rewrite updates that same row.
            int index = purchases.length();
            purchases.put(index, aPurchase);

            SharedPreferences.Editor store = prefs.edit();
            asString = encryptData(purchases.toString(), getDeviceKey());
            store.putString("storedPurchases", asString);
            store.apply();

            // This check keeps an ID that is already known from earlier loads from being activated
            // again.
            if (!isPurchased(productId)) {
                if (provider.addAndActivate(productId)) {
                    aPurchase.put("haveActedPurchase", true);
                    purchases.put(index, aPurchase);
                    asString = encryptData(purchases.toString(), getDeviceKey());
                    store.putString("storedPurchases", asString);
                    store.apply();
                }
            }
        }
        catch (JSONException | SecurityException jex) {
            // The purchase could not be stored.
        }

    };

    /**
     * Without READ_PHONE_STATE the device key cannot be built, so stored purchases are skipped
     * without any report.
     */
    public void loadStoredPurchases() {

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String asString = prefs.getString("storedPurchases", null);

            if (null != asString) {
                asString = decryptData(asString, getDeviceKey());
                JSONArray purchases = new JSONArray(asString);
                for (int i = 0; i < purchases.length(); ++i) {
                    JSONObject row = purchases.getJSONObject(i);
                    String productId = row.getString("id");
                    boolean haveActedPurchase = row.getBoolean("haveActedPurchase");
                    // Rows marked haveActedPurchase are activated again; the others are only
                    // recorded.
                    provider.addPurchase(productId, haveActedPurchase);
                }

            }
        }
        catch (JSONException | NullPointerException jex) {
            // JSON and decryption failures are reported, not thrown, and the provider keeps any
            // rows replayed before the failure.
            reportError(jex);
        }
    }

    public boolean isPurchased(String productId) {
        return provider.isPurchased(productId);
    }

    /**
     * Makes sure onDisconnect runs if the manager is collected while still connected.
     */
    @Override
    public void finalize() throws Throwable {
        disconnect();
        super.finalize();
    }

    /**
     * 128 random bytes encode to 172 Base64 characters, and the DEFAULT flag also inserts line
     * breaks, unlike the NO_WRAP encodings used elsewhere in this class.
     */
    public String newRandomToken() {
        SecureRandom random = new SecureRandom();
        byte[] data = new byte[128];
        random.nextBytes(data);
        return new String(Base64.encode(data, Base64.DEFAULT));
    }

    abstract public PendingIntent createPurchaseIntent(String productId, String itemType) throws PurchaseException;

    /**
     * Builds a key tied to this device from a UUID of the ANDROID_ID, device ID and SIM serial
     * hash codes, followed by storageKey and passed through hashString. It throws
     * SecurityException without READ_PHONE_STATE, which storePurchase catches and
     * loadStoredPurchases avoids by checking first.
     */
    String getDeviceKey() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission not grated yet!");
        }

        Context appContext = Broker.getInstance().getContext();
        final TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        // Concatenating with "" turns a null ID into the text "null", so the hashCode calls below
        // never see null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();

        androidId = "" + Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The ANDROID_ID hash forms the high half; the device ID hash is shifted into the upper 32
        // bits of the low half and the SIM serial hash is ORed in.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());

        String deviceId = deviceUuid.toString() + new String (storageKey);

        String hashedId = hashString(deviceId);

        return hashedId;

    }

    /**
     * Relays provider changes to the listener set on this manager, if there is one.
     */
    @Override
    public void onChanged() {
        if (null != listener)
            listener.onChanged();
    }
}
