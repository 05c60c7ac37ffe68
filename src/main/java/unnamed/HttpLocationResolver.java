/*
 * Shared base for resolvers that query a web service. locate fetches JSON from the subclass's
 * buildUrl, hands it to the subclass's parseResponse, and combines that verdict with the
 * completeness check. Network, stream and parse failures all collapse into an empty JSON object,
 * so subclasses see them as missing keys. decrypt turns a Base64, AES-encrypted string into text
 * for subclasses that keep values in that form.
 */
package unnamed;

import android.location.Location;
import android.util.Base64;

import com.fenveto.hamfinder.Broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpLocationResolver extends GeoSource {
    private final String serviceTag;

    public HttpLocationResolver() {
        super();
        this.serviceTag = "AWRGC";
    }

    abstract String buildUrl(Location loc);

    @Override
    public boolean requiresNetwork() {
        return true;
    }

    /**
     *
     * @param encryptedString Base64 encoded, AES encrypted text
     * @return null on failure
     */
    String decrypt(String encryptedString) {
        String returnValue;
        try {
            // Decoding, key derivation and decryption run in sequence; any crypto exception is
            // passed to the broker and turns into a null return.
            byte[] cryptText = Base64.decode(encryptedString, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // returns a 160 bit key
            MessageDigest md = null;
            md = MessageDigest.getInstance("SHA-1");
            byte[] key = md.digest("KEY_PASSPHRASE_PLACEHOLDER".getBytes());
            // Directly instantiate 128 bit key.
            byte[] rawkey = Arrays.copyOf(key, 16);
            SecretKeySpec skeySpec = new SecretKeySpec(rawkey, "AES");

            byte[] zero = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
            IvParameterSpec iv = new IvParameterSpec(zero);

            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            byte[] output = new byte[cipher.getOutputSize(cryptText.length)];
            output = cipher.doFinal(cryptText);

            // The decrypted bytes become a String in the platform's default charset.
            returnValue = new String(output);
        } catch (NoSuchAlgorithmException | BadPaddingException | IllegalBlockSizeException |
                InvalidAlgorithmParameterException | InvalidKeyException |
                NoSuchPaddingException e) {
            reportError(e);
            returnValue = null;
        }
        return returnValue;
    }

    private void reportError(Exception e) {
        // Errors go to the broker's shared exception handler.
        Broker.getInstance().handleException(e);
    }

    abstract boolean parseResponse(JSONObject json, Location location);


    private JSONObject fetchJson(Location location) {

        String url = buildUrl(location);
        JSONObject json = new JSONObject();
        InputStream is = null;
        StringBuilder builder = new StringBuilder();
        // Tells the broker that network traffic is starting before the connection opens.
        this.broker.sendNetworkActivity();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("Accept-Language", "de_DE");

            is = connection.getInputStream();
            // Headers are read after getInputStream has made the request; the body is unwrapped
            // only if a Content-Encoding value is gzip, ignoring case.
            Map<String, List<String>> headersMap = connection.getHeaderFields();
            boolean gzipped = false;

            List<String> headerList = headersMap.get("Content-Encoding");
            if (headerList != null) {
                for (String encoding : headerList) {
                    if (encoding.equalsIgnoreCase("gzip")) {
                        gzipped = true;
                    }
                }
            }

            if (gzipped){
                is = new GZIPInputStream(is);
            }

            // The services answer in UTF-8.
            Reader reader = new InputStreamReader(is, "UTF-8");
            int c;
            // Reads one char at a time until the end of the stream; the whole body must parse as
            // one JSON object.
            while ((c = reader.read()) != -1) {
                builder.append((char) c);
            }
            json = new JSONObject(builder.toString());
        } catch (JSONException|IOException e) {
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException ignored) {
            }
        }
        // On any IOException or JSONException this is still the empty object created above, never
        // null.
        return json;
    }

    @Override
    public boolean locate(Location location) {
        JSONObject json = fetchJson(location);
        // The non-short-circuit | always runs isMissingAddress; true means the parse failed or
        // county, state or country is still missing.
        return parseResponse(json, location) | isMissingAddress();
    }


}
