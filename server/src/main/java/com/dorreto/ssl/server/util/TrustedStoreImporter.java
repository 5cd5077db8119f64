package com.dorreto.ssl.server.util;

import com.dorreto.ssl.shared.crypto.x509.X509CertUtil;
import com.dorreto.ssl.shared.model.CertificateInfo;
import com.dorreto.ssl.shared.model.KeyStoreInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Utility class for importing certificates into trusted keystores
 */
public class TrustedStoreImporter {

    private TrustedStoreImporter() {
    }

    /**
     * Extract a certificate from an external keystore (JKS, PKCS12, etc.)
     * 
     * @param sourceKeystoreStream InputStream of the source keystore
     * @param sourceType Source keystore type (JKS, PKCS12, etc.)
     * @param sourceStorePassword Source keystore password
     * @param sourceKeyAlias Source certificate alias
     * @return The extracted X509Certificate, or null if the alias has no certificate
     */
    public static X509Certificate extractCertificateFromStream(InputStream sourceKeystoreStream,
            String sourceType, String sourceStorePassword, String sourceKeyAlias) throws Exception {
   
        // The stream is closed in finally and close errors are ignored. For a key entry,
        // getCertificate returns the first certificate of its chain, so key entries can be
        // imported as trusted certificates too.
        try {
            KeyStore keyStore = KeyStore.getInstance(sourceType);
            keyStore.load(sourceKeystoreStream, sourceStorePassword.toCharArray());
            
            Certificate cert = keyStore.getCertificate(sourceKeyAlias);
            if (cert != null) {
                return X509CertUtil.convertCertificate(cert);
            }
            
            return null;
            
        } finally {
            try { sourceKeystoreStream.close(); } catch (Exception ignored) {}
        }
    }
    
    /**
     * Import certificate with a new alias into the trusted keystore
     * Updates the KeyStoreInfo's binary data in memory
     * 
     * @param trustedStore The KeyStoreInfo object representing the trusted keystore
     * @param cert The certificate to import
     * @param alias The alias to use for the certificate
     * @return The CertificateInfo object for the imported certificate
     */
    public static CertificateInfo importCertificate(KeyStoreInfo trustedStore, X509Certificate cert, String alias) throws Exception {
         
        // A null from extractCertificateFromStream ends up here as "Failed to load certificate".
        if (cert == null) {
            throw new Exception("Failed to load certificate");
        }
        
        // Create KeyStore from KeyStoreInfo
        KeyStore keyStore = KeyStore.getInstance(trustedStore.getType());
        ByteArrayInputStream inputStream = new ByteArrayInputStream( trustedStore.getData());
        // The setCertificateEntry that follows has no duplicate check. It overwrites an existing
        // trusted-certificate entry but throws KeyStoreException if the alias holds a key entry.
        keyStore.load(inputStream, trustedStore.getPassword().toCharArray());
        
        // Import the certificate with the specified alias
        keyStore.setCertificateEntry(alias, cert);
        
        // Update the KeyStoreInfo's binary data in memory
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        keyStore.store(outputStream, trustedStore.getPassword().toCharArray());
        // The data is replaced before the CertificateInfo is added, so a failed store changes
        // neither.
        trustedStore.setData( outputStream.toByteArray());
        
        // Create and register certificate info (no passwords for trusted entries)
        CertificateInfo certificateInfo = new CertificateInfo(cert, alias, "");
        // Trusted entries carry an empty string as their key password.
        trustedStore.addCertificate(certificateInfo);
        
        return certificateInfo;
    }    
}
