package com.dorreto.ssl.server.service;

import com.dorreto.ssl.server.controller.SSLSettingsController;
import com.dorreto.ssl.server.exception.CertificateNotFoundException;
import com.dorreto.ssl.server.exception.DuplicateCertificateAliasException;
import com.dorreto.ssl.server.exception.KeystoreNotFoundException;
import com.dorreto.ssl.server.util.KeyStoreExporter;
import com.dorreto.ssl.server.util.KeyStoreImporter;
import com.dorreto.ssl.server.util.KeyStoreManager;
import com.dorreto.ssl.shared.model.CertificateInfo;
import com.dorreto.ssl.shared.model.KeyStoreInfo;

import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Store service for keystores; every operation resolves the store by UID and persists after any
 * change.
 */
public class KeyStoreService extends AbstractStoreService {
    private final Logger logger = LogManager.getLogger(this.getClass());
    
    @Override
    protected Map<String, Object> getStoreMap() {
        // This is the keystore map from the controller's properties, so changes here are what
        // persist writes.
        return SSLSettingsController.getInstance().getCertificateManagerProperties().getKeyStoreMap();
    }
    
    /**
     * Creates a certificate in the specified keystore.
     * 
     * @param uid The keystore UID
     * @param certificateInfo The certificate info object built by caller
     * @return The result object of type CertificateInfo
     * @throws Exception if certificate creation fails
     */
    public CertificateInfo createCertificate(String uid, CertificateInfo certificateInfo) throws Exception {
        Map<String, Object> map = getStoreMap();
        Object obj = map.get(uid);
        
        if (!(obj instanceof KeyStoreInfo)) {
            throw new KeystoreNotFoundException("Keystore not found with UID: " + uid);
        }
        
        KeyStoreInfo keyStoreInfo = (KeyStoreInfo) obj;
        // The duplicate check runs before any change, so a clash leaves the keystore untouched.
        if (keyStoreInfo.isExistedCertificate(certificateInfo.getAlias())) {
            throw new DuplicateCertificateAliasException("A certificate with alias '" + certificateInfo.getAlias() + "' already exists in the keystore.");
        }
        KeyStoreManager.addCertificateToKeystore(keyStoreInfo, certificateInfo);
        // The keystore is already changed in memory when persist runs; a persist failure does not
        // undo it.
        persist();

        // Returns the caller's object, not a copy read back from the keystore.
        return certificateInfo;
    }
    
    /**
     * Deletes a certificate from the specified keystore.
     *
     * @param uid The keystore UID
     * @param alias The certificate alias to delete
     * @throws Exception if certificate deletion fails
     */
    public void deleteCertificate(String uid, String alias) throws Exception {
        Map<String, Object> map = getStoreMap();
        Object obj = map.get(uid);

        if (!(obj instanceof KeyStoreInfo)) {
            throw new KeystoreNotFoundException("Keystore not found with UID: " + uid);
        }

        KeyStoreInfo keyStoreInfo = (KeyStoreInfo) obj;

        CertificateInfo certificateInfo = keyStoreInfo.getCertificates().get(alias);
        // An unknown alias throws here, unlike getCertificate, which returns null.
        if (certificateInfo == null) {
            throw new CertificateNotFoundException("Certificate not found with alias: " + alias);
        }

        KeyStoreManager.removeCertificateFromKeystore(keyStoreInfo, certificateInfo);
        persist();
    }

    /**
     * Imports a certificate with private key and certificate chain from file bytes into the specified keystore.
     * 
     * @param uid The keystore UID
     * @param alias The alias for the certificate in the keystore
     * @param privateKeyBytes The private key bytes
     * @param certificateChainBytes The certificate chain bytes
     * @param password The password to protect the private key in the keystore
     * @return The imported certificate info
     * @throws Exception if import fails
     */
    public CertificateInfo importCertificate(String uid, String alias, 
                                            byte[] privateKeyBytes, 
                                            byte[] certificateChainBytes, String password) throws Exception {
        Map<String, Object> map = getStoreMap();
        Object obj = map.get(uid);
        
        if (!(obj instanceof KeyStoreInfo)) {
            throw new KeystoreNotFoundException("Keystore not found with UID: " + uid);
        }
        
        KeyStoreInfo keyStoreInfo = (KeyStoreInfo) obj;
        // The alias is checked before the key and chain bytes are parsed.
        if (keyStoreInfo.isExistedCertificate(alias)) {
            throw new DuplicateCertificateAliasException("A certificate with alias '" + alias + "' already exists in the keystore.");
        }

        // Import certificate using KeyStoreImporter
        CertificateInfo certInfo = KeyStoreImporter.importPrivateKeyAndChain(
            keyStoreInfo, alias, privateKeyBytes, certificateChainBytes, password);

        persist();

        return certInfo;
    }
    
    /**
     * Imports a certificate with private key and full certificate chain from another keystore.
     * 
     * @param uid The keystore UID
     * @param alias The alias for the certificate in the target keystore
     * @param sourceKeystoreFile The input stream of the source keystore file
     * @param sourceType The source keystore type
     * @param sourceStorePassword The password of the source keystore
     * @param sourceKeyAlias The alias of the private key in the source keystore
     * @param sourceKeyPassword The password of the private key in the source keystore
     * @param password The password to protect the key in the target keystore
     * @return Information about the imported certificate
     * @throws Exception if certificate import fails
     */
    public CertificateInfo importFromKeystore(String uid, String alias, String password, InputStream sourceKeystoreFile, 
                                             String sourceType, String sourceStorePassword, 
                                             String sourceKeyAlias, String sourceKeyPassword) throws Exception {
        Map<String, Object> map = getStoreMap();
        Object obj = map.get(uid);
        
        if (!(obj instanceof KeyStoreInfo)) {
            throw new KeystoreNotFoundException("Keystore not found with UID: " + uid);
        }
        
        KeyStoreInfo keyStoreInfo = (KeyStoreInfo) obj;
        // Checked before the source stream is read, so a duplicate alias never opens the source
        // keystore.
        if (keyStoreInfo.isExistedCertificate(alias)) {
            throw new DuplicateCertificateAliasException("A certificate with alias '" + alias + "' already exists in the keystore.");
        }

        // Extract private key and full certificate chain from source keystore
        KeyStoreImporter.Extracted extracted = KeyStoreImporter.extractFromKeystore(
            sourceKeystoreFile, sourceType, sourceStorePassword, sourceKeyAlias, sourceKeyPassword);

        // Import the extracted key and full certificate chain
        PrivateKey privateKey = extracted.privateKey;
        X509Certificate[] sourceChain = extracted.chain;
        
        // An empty source chain is rejected before the target keystore is touched.
        if (sourceChain == null || sourceChain.length == 0) {
            throw new IllegalArgumentException("Certificate chain is required (non-empty).");
        }
        CertificateInfo certInfo = KeyStoreImporter.importPrivateKeyAndChain(
            keyStoreInfo, alias, privateKey, sourceChain, password);
        
        persist();
        
        return certInfo;
    }
    
    /**
     * Exports the certificate chain as PEM text.
     *
     * @param uid       The keystore UID
     * @param alias     The certificate alias
     * @return The PEM-encoded certificate chain
     * @throws Exception if certificate not found or export fails
     */
    public String exportCertificateChain(String uid, String alias) throws Exception {
        Map<String, Object> map = getStoreMap();
        Object obj = map.get(uid);

        if (!(obj instanceof KeyStoreInfo)) {
            throw new KeystoreNotFoundException("Keystore not found with UID: " + uid);
        }

        KeyStoreInfo keyStoreInfo = (KeyStoreInfo) obj;

        // Get the certificate info
        CertificateInfo certInfo = keyStoreInfo.getCertificates().get(alias);
        if (certInfo == null) {
            throw new CertificateNotFoundException("Certificate not found with alias: " + alias);
        }

        // Export certificate chain only
        return KeyStoreExporter.exportCertificateChainPem(keyStoreInfo, certInfo);
    }

    /**
     * Exports a certificate with its private key in the specified format.
     *
     * @param uid                The keystore UID
     * @param alias              The certificate alias
     * @param keystorePassword   The keystore password (used to access the private key)
     * @param format             The export format
     * @return The exported data as a byte array
     * @throws Exception if export fails
     */
    public byte[] exportCertificateWithPrivateKey(String uid, String alias,
                                                String keystorePassword,
                                                String format) throws Exception {
        Map<String, Object> map = getStoreMap();
        Object obj = map.get(uid);

        if (!(obj instanceof KeyStoreInfo)) {
            throw new KeystoreNotFoundException("Keystore not found with UID: " + uid);
        }

        KeyStoreInfo keyStoreInfo = (KeyStoreInfo) obj;

        // Get the certificate info
        CertificateInfo certInfo = keyStoreInfo.getCertificates().get(alias);
        if (certInfo == null) {
            throw new CertificateNotFoundException("Certificate not found with alias: " + alias);
        }

        // A null password becomes an empty char array, so the exporter never receives null.
        char[] ksp = (keystorePassword != null) ? keystorePassword.toCharArray() : new char[0];
        return KeyStoreExporter.exportCertificateWithPrivateKey(keyStoreInfo, certInfo, ksp, format);
    }

    /**
     * Exports the private key in the specified format.
     *
     * @param uid                The keystore UID
     * @param alias              The certificate alias
     * @param keystorePassword   The keystore password (used to access the private key)
     * @param format             The export format (PEM_*, DER or PKCS12)
     * @return The private key content (as a string for PEM, or base64 for DER/PKCS12)
     * @throws Exception if key not found or export fails
     */
    public String exportPrivateKey(String uid, String alias,
                                 String keystorePassword,
                                 String format) throws Exception {
        Map<String, Object> map = getStoreMap();
        Object obj = map.get(uid);

        if (!(obj instanceof KeyStoreInfo)) {
            throw new KeystoreNotFoundException("Keystore not found with UID: " + uid);
        }

        KeyStoreInfo keyStoreInfo = (KeyStoreInfo) obj;

        // Get the certificate info
        CertificateInfo certInfo = keyStoreInfo.getCertificates().get(alias);
        if (certInfo == null) {
            throw new CertificateNotFoundException("Certificate not found with alias: " + alias);
        }

        char[] ksp = (keystorePassword != null) ? keystorePassword.toCharArray() : new char[0];

        // Export in requested format
        if (format.startsWith("PEM_")) {
            return KeyStoreExporter.exportPrivateKeyPem(keyStoreInfo, certInfo, ksp, format);
        } else if ("DER".equals(format) || "PKCS12".equals(format)) {
            // For DER/PKCS12, return base64 encoded
            byte[] keyData = KeyStoreExporter.exportPrivateKeyBytes(keyStoreInfo, certInfo, ksp, format);
            // DER and PKCS12 are binary, so they are Base64-encoded to fit the String return type.
            return Base64.getEncoder().encodeToString(keyData);
        } else {
            throw new IllegalArgumentException("Unsupported format: " + format);
        }
    }

    /**
     * Exports only the public key as PEM.
     *
     * <p>No password required — public key is always accessible from the certificate.</p>
     *
     * @param uid       The keystore UID
     * @param alias     The certificate alias
     * @return The PEM-encoded public key
     * @throws Exception if certificate not found or export fails
     */
    public String exportPublicKey(String uid, String alias) throws Exception {
        Map<String, Object> map = getStoreMap();
        Object obj = map.get(uid);

        if (!(obj instanceof KeyStoreInfo)) {
            throw new KeystoreNotFoundException("Keystore not found with UID: " + uid);
        }

        KeyStoreInfo keyStoreInfo = (KeyStoreInfo) obj;

        // Get the certificate info
        CertificateInfo certInfo = keyStoreInfo.getCertificates().get(alias);
        if (certInfo == null) {
            throw new CertificateNotFoundException("Certificate not found with alias: " + alias);
        }

        // Export public key only — no private key needed
        return KeyStoreExporter.exportPublicKey(keyStoreInfo, certInfo);
    }
}
