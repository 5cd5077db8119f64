/*
 * Gives callers one shared entry point for keystore, truststore and certificate work, plus backup
 * and restore of the plugin's settings. Keystore and keystore-certificate calls go to a
 * KeyStoreService, and truststore calls go to a TrustStoreService. Arguments pass through
 * unchanged, and any exception from those services reaches the caller. Backup reads the plugin
 * properties stored under "SSL Settings". Restore writes properties under that same name and then
 * pushes them into SSLSettingsController, so what is saved and what is held in memory agree.
 */
package com.dorreto.ssl.server.service;

import com.dorreto.ssl.server.controller.SSLSettingsController;
import com.dorreto.ssl.shared.model.CertificateInfo;
import com.dorreto.ssl.shared.model.KeyStoreInfo;
import com.mirth.connect.server.controllers.ControllerFactory;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

/**
 * Facade service for SSL/TLS certificate management.
 *
 * Delegates to {@link KeyStoreService} (keystore operations) and
 * {@link TrustStoreService} (truststore operations). Backup and restore use
 * Mirth's {@code getPluginProperties()} / {@code setPluginProperties()}.
 */
public class SSLManagerService {

    private final KeyStoreService keyStoreService;
    private final TrustStoreService trustStoreService;
    /**
     * Null until the first getInstance call creates it; after that the same object is returned for
     * the life of the class.
     */
    private static SSLManagerService instance = null;

    /**
     * The null check and the assignment both run inside the class lock, so concurrent first calls
     * still produce one instance; every later call also takes the lock.
     */
    public static SSLManagerService getInstance() {
        synchronized (SSLManagerService.class) {
            if (instance == null) {
                instance = new SSLManagerService();
            }
            return instance;
        }
    }

    /**
     * Each sub-service is built once here and kept for the singleton's lifetime; nothing in this
     * class replaces either one.
     */
    private SSLManagerService() {
        this.keyStoreService = new KeyStoreService();
        this.trustStoreService = new TrustStoreService();
    }

    // =========================================================================
    // Keystores (Delegates to KeyStoreService)
    // =========================================================================

    public KeyStoreInfo createKeystore(String name, String type, String password) throws Exception {
        // Keystore create, list, lookup and delete are forwarded to KeyStoreService with their
        // arguments untouched.
        return keyStoreService.create(name, type, password);
    }

    public List<KeyStoreInfo> getAllKeystores() {
        return keyStoreService.getAll();
    }

    public KeyStoreInfo getKeystoreByUid(String uid) {
        return keyStoreService.getByUid(uid);
    }

    public void deleteKeystore(String uid) throws Exception {
        keyStoreService.delete(uid);
    }

    // =========================================================================
    // Certificates (Delegates to KeyStoreService)
    // =========================================================================

    public List<CertificateInfo> getAllCertificates(String uid) throws Exception {
        // Certificate calls name the keystore by UID and the entry inside it by alias.
        return keyStoreService.getCertificates(uid);
    }

    public CertificateInfo getCertificate(String uid, String alias) throws Exception {
        return keyStoreService.getCertificate(uid, alias);
    }

    public CertificateInfo createCertificate(String uid, CertificateInfo certificateInfo) throws Exception {
        return keyStoreService.createCertificate(uid, certificateInfo);
    }

    public void deleteCertificate(String uid, String alias) throws Exception {
        keyStoreService.deleteCertificate(uid, alias);
    }

    /**
     * The private key and the chain arrive as raw bytes and are forwarded as they are; parsing
     * them and using the password is left to KeyStoreService.
     */
    public CertificateInfo importCertificate(String uid, String alias,
                                             byte[] privateKeyBytes,
                                             byte[] certificateChainBytes,
                                             String password) throws Exception {
        return keyStoreService.importCertificate(uid, alias,
                privateKeyBytes, certificateChainBytes, password);
    }
    
    /**
     * Two sets of credentials travel here: uid, alias and password describe the target entry,
     * while the source arguments open the uploaded store and pick and unlock the key entry to
     * copy.
     */
    public CertificateInfo importFromKeystore(String uid, String alias, String password,
                                              InputStream sourceKeystoreFile,
                                              String sourceType, String sourceStorePassword,
                                              String sourceKeyAlias, String sourceKeyPassword) throws Exception {
        return keyStoreService.importFromKeystore(uid, alias, password,
                sourceKeystoreFile, sourceType, sourceStorePassword,
                sourceKeyAlias, sourceKeyPassword);
    }

    public String exportCertificateChain(String uid, String alias) throws Exception {
        return keyStoreService.exportCertificateChain(uid, alias);
    }

    /**
     * Returns bytes, unlike the String-returning exports beside it; format and keystorePassword
     * are forwarded unchanged.
     */
    public byte[] exportCertificateWithPrivateKey(String uid, String alias,
                                                  String keystorePassword,
                                                  String format) throws Exception {
        return keyStoreService.exportCertificateWithPrivateKey(uid, alias, keystorePassword, format);
    }

    public String exportPrivateKey(String uid, String alias,
                                   String keystorePassword,
                                   String format) throws Exception {
        return keyStoreService.exportPrivateKey(uid, alias, keystorePassword, format);
    }

    public String exportPublicKey(String uid, String alias) throws Exception {
        return keyStoreService.exportPublicKey(uid, alias);
    }

    // =========================================================================
    // Truststores (Delegates to TrustStoreService)
    // =========================================================================

    public KeyStoreInfo createTruststore(String name, String type, String password) throws Exception {
        // Truststore calls mirror the keystore ones but work on TrustStoreService, which keeps its
        // own map of stores.
        return trustStoreService.create(name, type, password);
    }

    public List<KeyStoreInfo> getAllTruststores() {
        return trustStoreService.getAll();
    }

    public KeyStoreInfo getTruststoreByUid(String uid) {
        return trustStoreService.getByUid(uid);
    }

    public void deleteTruststore(String uid) throws Exception {
        trustStoreService.delete(uid);
    }

    // =========================================================================
    // Truststore Certificates (Delegates to TrustStoreService)
    // =========================================================================

    public List<CertificateInfo> getAllTrustedCertificates(String uid) throws Exception {
        return trustStoreService.getCertificates(uid);
    }

    public CertificateInfo getTrustedCertificate(String uid, String alias) throws Exception {
        return trustStoreService.getCertificate(uid, alias);
    }

    public String getTrustedCertificatePem(String uid, String alias) throws Exception {
        return trustStoreService.getCertificatePem(uid, alias);
    }

    public void deleteTrustedCertificate(String uid, String alias) throws Exception {
        trustStoreService.deleteCertificate(uid, alias);
    }
    
    /**
     * There is no key password here, unlike importFromKeystore, because only a certificate is
     * taken from the source store.
     */
    public CertificateInfo importFromTruststore(String uid, String alias,
                                                InputStream sourceKeystoreFile,
                                                String sourceType, String sourceStorePassword,
                                                String sourceKeyAlias) throws Exception {

        return trustStoreService.importFromTruststore(uid, alias,
                sourceKeystoreFile, sourceType, sourceStorePassword, sourceKeyAlias);
    }

    // =========================================================================
    // Backup / Restore (Delegates to the Extension Controller)
    // =========================================================================

    /**
     * Backs up the Certificate Manager unified model.
     */
    public Properties backupCertificateManager() throws Exception {
        // The properties returned here can be passed back into restoreCertificateManager, which
        // writes them under the same "SSL Settings" name.
        return ControllerFactory.getFactory()
            .createExtensionController()
            .getPluginProperties("SSL Settings");
    }

    /**
     * Restores the Certificate Manager unified model.
     */
    public void restoreCertificateManager(Properties processed) throws Exception {

        // A null set is rejected before anything is written, so neither storage nor memory
        // changes. After that, storage is written first and memory second. If
        // SSLSettingsController.update then throws, storage already holds the new properties while
        // memory keeps the old ones.
        if (processed == null)
            throw new IllegalArgumentException("Backup properties is null.");

        // 1) Save raw properties to Mirth Extension storage
        ControllerFactory.getFactory()
            .createExtensionController()
            .setPluginProperties("SSL Settings", processed);

        // 2) Reload controller so memory is updated
        SSLSettingsController
            .getInstance()
            .update(processed);
    }
}
