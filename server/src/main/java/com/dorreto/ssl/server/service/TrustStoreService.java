/*
 * Carries out truststore certificate work on top of AbstractStoreService: deleting an entry,
 * importing a certificate from an uploaded store, and exporting one as PEM. Each operation looks
 * up the target store by UID in the truststore map held by SSLSettingsController. A missing store
 * raises KeystoreNotFoundException. Operations that change a store call the inherited persist()
 * after the change, while the PEM export only reads.
 */
package com.dorreto.ssl.server.service;

import com.dorreto.ssl.server.controller.SSLSettingsController;
import com.dorreto.ssl.server.exception.CertificateNotFoundException;
import com.dorreto.ssl.server.exception.DuplicateCertificateAliasException;
import com.dorreto.ssl.server.exception.KeystoreNotFoundException;
import com.dorreto.ssl.server.util.KeyStoreManager;
import com.dorreto.ssl.server.util.TrustedStoreExporter;
import com.dorreto.ssl.server.util.TrustedStoreImporter;
import com.dorreto.ssl.shared.model.CertificateInfo;
import com.dorreto.ssl.shared.model.KeyStoreInfo;

import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * Business logic for truststore operations.
 *
 * Extends {@link AbstractStoreService} to inherit shared store operations.
 * This class supplies the truststore lookup map and adds certificate deletion,
 * import-from-truststore, and PEM export.
 */
public class TrustStoreService extends AbstractStoreService {

    @Override
    protected Map<String, Object> getStoreMap() {
        // The map is fetched from the controller on every call rather than cached, so operations
        // that follow a restore see the new stores.
        return SSLSettingsController.getInstance()
                .getCertificateManagerProperties().getTrustedStoreMap();
    }

    // =========================================================================
    // Truststore Certificate Operations
    // =========================================================================

    /**
     * Remove a certificate from a truststore.
     */
    public void deleteCertificate(String storeUid, String certAlias) throws Exception {

        // A UID that is absent and a UID that maps to something other than a KeyStoreInfo both
        // fail the pattern test below and raise the same exception.
        Map<String, Object> map = getStoreMap();

        Object obj = map.get(storeUid);
        if (!(obj instanceof KeyStoreInfo keyStoreInfo)) {
            throw new KeystoreNotFoundException("Truststore not found with UID: " + storeUid);
        }

        Map<String, CertificateInfo> certificateMap = keyStoreInfo.getCertificates();
        CertificateInfo certificateInfo = certificateMap.get(certAlias);
        if (certificateInfo == null) {
            throw new CertificateNotFoundException("Certificate not found with alias: " + certAlias);
        }

        // persist() runs only if the removal returns normally; an exception from KeyStoreManager
        // skips saving.
        KeyStoreManager.removeCertificateFromKeystore(keyStoreInfo, certificateInfo);
        persist();
    }

    /**
     * Import a certificate into a truststore from another store.
     * No private key is required — only the certificate is extracted.
     */
    public CertificateInfo importFromTruststore(String storeUid, String alias,
                                                InputStream sourceKeystoreFile,
                                                String sourceType, String sourceStorePassword,
                                                String sourceKeyAlias) throws Exception {
        Map<String, Object> map = getStoreMap();

        Object obj = map.get(storeUid);
        if (!(obj instanceof KeyStoreInfo keyStoreInfo)) {
            throw new KeystoreNotFoundException("Keystore not found with UID: " + storeUid);
        }

        // The alias clash is checked before the source stream is read, so a duplicate fails
        // without parsing the uploaded store.
        if (keyStoreInfo.isExistedCertificate(alias)) {
            throw new DuplicateCertificateAliasException(
                    "A certificate with alias '" + alias + "' already exists in the keystore.");
        }

        X509Certificate cert = TrustedStoreImporter.extractCertificateFromStream(
                sourceKeystoreFile, sourceType, sourceStorePassword, sourceKeyAlias);
        // A null result from the extractor is rejected before the target store is touched.
        if (cert == null) {
            throw new IllegalArgumentException("Certificate is required (non-empty).");
        }

        // The certificate is added to the in-memory store first, and then the whole settings state
        // is saved.
        CertificateInfo certificateInfo = TrustedStoreImporter.importCertificate(keyStoreInfo, cert, alias);
        persist();
        return certificateInfo;
    }

    /**
     * Export a certificate from the truststore as a PEM string.
     */
    public String getCertificatePem(String storeUid, String certAlias) throws Exception {
        Map<String, Object> map = getStoreMap();

        Object obj = map.get(storeUid);
        if (!(obj instanceof KeyStoreInfo keyStoreInfo)) {
            throw new KeystoreNotFoundException("Store not found with UID: " + storeUid);
        }

        Map<String, CertificateInfo> certificateMap = keyStoreInfo.getCertificates();
        CertificateInfo certificateInfo = certificateMap.get(certAlias);
        if (certificateInfo == null) {
            throw new CertificateNotFoundException("Certificate not found with alias: " + certAlias);
        }

        // Read-only: nothing is changed, so persist() is not called.
        return TrustedStoreExporter.exportCertificatePem(keyStoreInfo, certificateInfo);
    }
}
