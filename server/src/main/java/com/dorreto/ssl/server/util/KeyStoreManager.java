/*
 * Creates or deletes key entries in a keystore kept as bytes inside KeyStoreInfo. Each method
 * parses the bytes with the stored password and changes one alias. It stores the result under the
 * same password and writes it back with setData, and only then updates the certificate list, so a
 * failure before the store step leaves both untouched.
 */
package com.dorreto.ssl.server.util;

import com.dorreto.ssl.shared.crypto.keypair.KeyPairUtil;
import com.dorreto.ssl.shared.crypto.x509.X509CertUtil;
import com.dorreto.ssl.shared.model.CertificateInfo;
import com.dorreto.ssl.shared.model.KeyStoreInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public class KeyStoreManager {

    private KeyStoreManager() {
    }
    
    /**
     * Parses the key size as an integer, so a value such as "2048" works and a non-numeric one
     * throws NumberFormatException. The new certificate is saved as a one-element chain under
     * certificateInfo's password, and setKeyEntry overwrites any existing entry with that alias.
     */
    public static void addCertificateToKeystore(KeyStoreInfo keyStoreInfo, CertificateInfo certificateInfo) throws Exception {
        // Generate key pair
        KeyPair keyPair = KeyPairUtil.generateKeyPair(certificateInfo.getKeyAlgorithm(), Integer.parseInt(certificateInfo.getKeySize()));

        // Generate X509Certificate
        X509Certificate certificate = X509CertUtil.generateCertX509(
                keyPair,
                certificateInfo.getSubject(),
                certificateInfo.getIssuer(),
                certificateInfo.getValidDate(),
                certificateInfo.getExpiredDate(),
                certificateInfo.getSans(),
                certificateInfo.getSignatureAlgorithm()
        );

        // Load the keystore from KeyStoreInfo
        KeyStore keyStore = KeyStore.getInstance(keyStoreInfo.getType());
        ByteArrayInputStream inputStream = new ByteArrayInputStream(keyStoreInfo.getData());
        keyStore.load(inputStream, keyStoreInfo.getPassword().toCharArray());
        // Add the private key and certificate to the keystore
        keyStore.setKeyEntry(certificateInfo.getAlias(), keyPair.getPrivate(), certificateInfo.getPassword().toCharArray(), new Certificate[]{certificate});

        // Save the updated keystore back to KeyStoreInfo
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        keyStore.store(outputStream, keyStoreInfo.getPassword().toCharArray());
        keyStoreInfo.setData(outputStream.toByteArray());
        keyStoreInfo.addCertificate(certificateInfo);
    }

    public static void removeCertificateFromKeystore(KeyStoreInfo keyStoreInfo, CertificateInfo certificateInfo) throws Exception {
        // Load the keystore from KeyStoreInfo
        KeyStore keyStore = KeyStore.getInstance(keyStoreInfo.getType());
        ByteArrayInputStream inputStream = new ByteArrayInputStream(keyStoreInfo.getData());
        keyStore.load(inputStream, keyStoreInfo.getPassword().toCharArray());
        // Remove the certificate and associated key with the specified alias
        keyStore.deleteEntry(certificateInfo.getAlias());
        // Save the updated keystore back to KeyStoreInfo
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        keyStore.store(outputStream, keyStoreInfo.getPassword().toCharArray());
        keyStoreInfo.setData(outputStream.toByteArray());
        // The metadata entry is dropped only after the new bytes are saved, keeping the list in
        // step with the data.
        keyStoreInfo.removeCertificate(certificateInfo);
    }
    
}
