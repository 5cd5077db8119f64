package com.dorreto.ssl.server.util;

import com.dorreto.ssl.server.exception.DuplicateCertificateAliasException;
import com.dorreto.ssl.shared.crypto.privatekey.OpenSslPvkUtil;
import com.dorreto.ssl.shared.crypto.x509.X509CertUtil;
import com.dorreto.ssl.shared.model.CertificateInfo;
import com.dorreto.ssl.shared.model.KeyStoreInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Static helpers that read a key and chain from an external store, or add a key entry to a managed
 * KeyStoreInfo and rewrite its data.
 */
@SuppressWarnings({"CallToPrintStackTrace", "null", "unused"})
public class KeyStoreImporter {

    private KeyStoreImporter() {
    }

    /**
     * Load a private key and certificate chain from an external keystore stream.
     * Returns an extracted holder with PrivateKey and certificate chain.
     * The provided InputStream is always closed by this method.
     */
    public static Extracted extractFromKeystore(InputStream sourceKeystoreStream, String sourceType,
            String sourceStorePassword, String sourceKeyAlias, String sourceKeyPassword) throws Exception {
        // The stream is closed in finally on both success and failure. Close errors are swallowed
        // so they never replace the load result or its exception.
        try {
            KeyStore keyStore = KeyStore.getInstance(sourceType);
            keyStore.load(sourceKeystoreStream, sourceStorePassword.toCharArray());

            // For an unknown alias getKey returns null, and the Extracted holder then carries a
            // null key.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(sourceKeyAlias, sourceKeyPassword.toCharArray());
            Certificate[] chain = keyStore.getCertificateChain(sourceKeyAlias);
           
            X509Certificate[] x509Chain = X509CertUtil.convertCertificates(chain);

            return new Extracted(privateKey, x509Chain);
        } finally {
            try {
               sourceKeystoreStream.close(); 
            } catch (Exception ignored) {
                // ignore close errors
            }
        }
    }

    /**
     * Import a private key and certificate chain into the provided managed KeyStoreInfo.
     * Orders the certificate chain, sets the key entry in the keystore, updates
     * the managed keystore's binary content and registers the primary CertificateInfo
     * with the given key password.
     *
     * @return The registered CertificateInfo
     */
    @SuppressWarnings("UseSpecificCatch")
    public static CertificateInfo importPrivateKeyAndChain(KeyStoreInfo keyStoreInfo, String alias, PrivateKey privateKey, X509Certificate[] certs, String keyPassword) throws Exception {
        // Load target keystore from KeyStoreInfo
        KeyStore keyStore = KeyStore.getInstance(keyStoreInfo.getType());
        // The store is written back with the same password it was loaded with, so importing never
        // changes the store password.
        keyStore.load(new ByteArrayInputStream(keyStoreInfo.getData()), keyStoreInfo.getPassword().toCharArray());

        // Prevent duplicate alias
        if (keyStore.containsAlias(alias)) {
            throw new com.dorreto.ssl.server.exception.DuplicateCertificateAliasException("The keystore already contains an entry for alias: " + alias);
        }

        // Order cert chain
        X509Certificate[] ordered = X509CertUtil.orderX509CertChain(certs);

        // Set the key entry into the keystore using the provided private key
        // The entry gets its own password, keyPassword, separate from the store password.
        keyStore.setKeyEntry(alias, privateKey, keyPassword.toCharArray(), ordered);

        // Save back into KeyStoreInfo binary
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, keyStoreInfo.getPassword().toCharArray());
        // The data is replaced before the CertificateInfo is added. If store throws, neither the
        // bytes nor the certificate list change.
        keyStoreInfo.setData(out.toByteArray());

        // Create and register certificate info
        CertificateInfo certInfo = new CertificateInfo(ordered[0], alias, keyPassword);
        keyStoreInfo.addCertificate(certInfo);

        return certInfo;
    }

    /**
     * Import a private key + certificate chain from encoded bytes.
     */
    @SuppressWarnings("UseSpecificCatch")
    public static CertificateInfo importPrivateKeyAndChain(KeyStoreInfo keyStoreInfo, String alias, byte[] privateKeyBytes, byte[] certificateChainBytes, String keyPassword) throws Exception {
        // Load private key via OpenSslPvkUtil
        PrivateKey privateKey = OpenSslPvkUtil.load(privateKeyBytes);

        // Load certificate chain
        X509Certificate[] certs = X509CertUtil.loadCertificates(certificateChainBytes);

        // Reuse core importer
        return importPrivateKeyAndChain(keyStoreInfo, alias, privateKey, certs, keyPassword);
    }
   

    /**
     * Holder for extracted keystore contents.
     */
    public static final class Extracted {

        public final PrivateKey privateKey;
        public final X509Certificate[] chain;

        public Extracted(PrivateKey privateKey, X509Certificate[] chain) {
            // The chain array is stored as given, so later changes by the caller to that array
            // show through this holder.
            this.privateKey = privateKey;
            this.chain = chain;
        }
    }

}
