package unnamed;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

/**
 * Reads LoTW certificates: PKCS#12 files holding the private key and the certificate whose
 * subject carries the call sign.
 */
public class CertificateStore {
    /** Subject attribute holding the call sign in a LoTW certificate. */
    private static final String CALLSIGN_OID = "1.3.6.1.4.1.12348.1.1";

    /**
     * Loads a PKCS#12 key store from the stream, which is left open. A null password counts as "".
     */
    public static KeyStore loadKeyStore(InputStream in, String password)
            throws IOException, KeyStoreException, NoSuchAlgorithmException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try {
            ks.load(in, (password == null ? "" : password).toCharArray());
        } catch (CertificateException e) {
            throw new IOException(e);
        }
        return ks;
    }

    /**
     * A wrong password gives an IOException; a file that is no key store a CertificateException.
     */
    public static KeyStore loadKeyStore(String path, String password) throws IOException, CertificateException {
        FileInputStream in = new FileInputStream(path);
        try {
            return loadKeyStore(in, password);
        } catch (KeyStoreException | NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        } finally {
            in.close();
        }
    }

    /**
     * The call sign of the certificate that goes with the private key.
     */
    public static String getCallSign(String path, String password) throws IOException, CertificateException {
        try {
            KeyStore ks = loadKeyStore(path, password);
            X509Certificate cert = (X509Certificate) ks.getCertificate(keyAlias(ks));
            String name = cert.getSubjectX500Principal().getName(X500Principal.RFC2253,
                    Collections.singletonMap(CALLSIGN_OID, "CALL"));
            for (String part : name.split(",")) {
                if (part.startsWith("CALL=")) {
                    return part.substring(5);
                }
            }
            throw new CertificateException("No call sign in " + name);
        } catch (KeyStoreException e) {
            throw new CertificateException(e);
        }
    }

    /**
     * The alias of the first private key entry; a file may also hold CA certificates.
     */
    static String keyAlias(KeyStore ks) throws KeyStoreException {
        Enumeration<String> aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (ks.isKeyEntry(alias)) {
                return alias;
            }
        }
        throw new KeyStoreException("No private key in the key store");
    }
}
