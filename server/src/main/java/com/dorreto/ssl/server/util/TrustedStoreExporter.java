/*
 * Reads one certificate from an in-memory trusted keystore, loaded with its stored password, and
 * returns it as PEM text.
 */
package com.dorreto.ssl.server.util;

import com.dorreto.ssl.shared.crypto.x509.X509CertUtil;
import com.dorreto.ssl.shared.model.CertificateInfo;
import com.dorreto.ssl.shared.model.KeyStoreInfo;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Utility class for exporting certificates from trusted keystores
 */
@SuppressWarnings({"unused", "StringBufferMayBeStringBuilder"})
public class TrustedStoreExporter {

    private TrustedStoreExporter() {
    }

    /**
     * Export certificate in PEM format
     */
    public static String exportCertificatePem(KeyStoreInfo keyStoreInfo, CertificateInfo certificateInfo) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(keyStoreInfo.getType());
        ByteArrayInputStream inputStream = new ByteArrayInputStream( keyStoreInfo.getData());
        keyStore.load(inputStream, keyStoreInfo.getPassword().toCharArray());

        Certificate cert = keyStore.getCertificate(certificateInfo.getAlias());
        // An unknown alias makes getCertificate return null, which is turned into an
        // IllegalArgumentException naming the alias.
        if (cert == null) {
            throw new IllegalArgumentException("No certificate found for alias: " + certificateInfo.getAlias());
        }
        
        // The cast requires an X.509 certificate; trim strips surrounding whitespace such as a
        // trailing newline.
        return X509CertUtil.getCertEncodedX509Pem((X509Certificate) cert).trim();
    }    
}
