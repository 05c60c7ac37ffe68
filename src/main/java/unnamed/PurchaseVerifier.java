package unnamed;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature against the store's public key.
 */
public class PurchaseVerifier {

    /**
     * @return the RSA key in the Base64 X.509 form, or null when it cannot be decoded
     */
    public static PublicKey decodeKey(String key) {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return true only when the Base64 signature is a SHA1withRSA signature of data under key
     */
    public static boolean verify(PublicKey key, String data, String signature) {
        if (key == null) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(data.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
