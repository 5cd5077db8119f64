/*
 * Reads entries out of a keystore held in memory by KeyStoreInfo and turns them into PEM text or
 * new keystore bytes. The private-key paths first compare the caller's store password with the
 * stored one through KeyStoreValidator. They then reparse the keystore bytes and unlock the entry
 * with the key password held in CertificateInfo, so those calls need both passwords. The chain and
 * public-key exports load the store with its own stored password and check no caller password.
 * Every method parses the bytes afresh and none of them writes back to KeyStoreInfo.
 */
package com.dorreto.ssl.server.util;

import com.dorreto.ssl.server.exception.InvalidKeystorePasswordException;
import com.dorreto.ssl.shared.crypto.privatekey.OpenSslPvkUtil;
import com.dorreto.ssl.shared.crypto.x509.X509CertUtil;
import com.dorreto.ssl.shared.model.CertificateInfo;
import com.dorreto.ssl.shared.model.KeyStoreInfo;
import com.dorreto.ssl.shared.utilities.pem.PemInfo;
import com.dorreto.ssl.shared.utilities.pem.PemUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;

@SuppressWarnings({"unused", "StringBufferMayBeStringBuilder", "CallToPrintStackTrace"})
public class KeyStoreExporter {

    private KeyStoreExporter() {
    }

    // Returns the alias's private key as PEM text: PEM_PKCS1 and PEM_PKCS8_ENCRYPTED pick their
    // branches, and any other format, null included, falls through to unencrypted PKCS#8 under the
    // PRIVATE KEY label.
    public static String exportPrivateKeyPem(KeyStoreInfo keyStoreInfo, CertificateInfo certificateInfo, char[] keystorePassword, String format) throws Exception {
        // Verify keystore password
        if (!KeyStoreValidator.verifyKeystorePassword(keyStoreInfo, keystorePassword)) {
            throw new InvalidKeystorePasswordException("Invalid keystore password");
        }

        // Throws InvalidKeystorePasswordException when the store will not load under the password,
        // and a plain Exception when the key password is missing or wrong or the alias holds no
        // private key.
        PrivateKey privateKey = getPrivateKey(keyStoreInfo, certificateInfo, keystorePassword);
        
        if ("PEM_PKCS1".equals(format)) {
            byte[] pkcs1Der = OpenSslPvkUtil.get(privateKey);
            
            // The label names the key's own algorithm, as OpenSSL writes it: "RSA PRIVATE KEY",
            // "EC PRIVATE KEY" or "DSA PRIVATE KEY".
            PemInfo pemInfo = new PemInfo(privateKey.getAlgorithm() + " PRIVATE KEY", null, pkcs1Der );
            return PemUtil.encode( pemInfo);
        } else if ("PEM_PKCS8_ENCRYPTED".equals(format)) {
            // Export as encrypted PKCS#8
            String certPassword = certificateInfo.getPassword();
            if (certPassword != null && !certPassword.isEmpty()) {
                // The exported PEM is encrypted under the same password that protects the entry
                // inside the keystore.
                return exportEncryptedPKCS8(privateKey, certPassword.toCharArray());
            } else {
                throw new Exception("Key password is required for encrypted export");
            }
        } else {
            // PEM_PKCS8 - Export as unencrypted PKCS#8
            byte[] pkcs8Bytes = privateKey.getEncoded();
            PemInfo pemInfo = new PemInfo("PRIVATE KEY", null, pkcs8Bytes);
            return PemUtil.encode(pemInfo);
        }
    }   
    
    // Returns binary output. DER gives the key's own encoding, and PKCS12 gives a new PKCS#12 file
    // with the key and its chain. Any other value, null included, raises IllegalArgumentException.
    public static byte[] exportPrivateKeyBytes(KeyStoreInfo keyStoreInfo, CertificateInfo certificateInfo, char[] keystorePassword, String format) throws Exception {
        // Verify keystore password
        if (!KeyStoreValidator.verifyKeystorePassword(keyStoreInfo, keystorePassword)) {
            throw new InvalidKeystorePasswordException("Invalid keystore password");
        }

        PrivateKey privateKey = getPrivateKey(keyStoreInfo, certificateInfo, keystorePassword);
        
        if ("DER".equals(format)) {
            return privateKey.getEncoded();
        } else if ("PKCS12".equals(format)) {
            String certPassword = certificateInfo.getPassword();
        
            if (certPassword != null && !certPassword.isEmpty()) {
                // Get certificate chain
                KeyStore src = KeyStore.getInstance(keyStoreInfo.getType());
                // The store is parsed a second time because getPrivateKey hands back only the key,
                // while the chain comes from this copy. A null password becomes an empty array, as
                // in getPrivateKey.
                src.load(new ByteArrayInputStream(keyStoreInfo.getData()),  keystorePassword != null ? keystorePassword : new char[0]);
                
                Certificate[] chain = src.getCertificateChain(certificateInfo.getAlias());
                // Create PKCS#12 keystore
                KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
                // Loading from a null stream initialises an empty keystore; setKeyEntry on a
                // keystore that was never loaded throws KeyStoreException.
                pkcs12.load(null, null);                
                // A private-key entry must come with the certificate chain for its public key, so
                // the alias needs a chain in the source store.
                pkcs12.setKeyEntry(certificateInfo.getAlias(), privateKey, certPassword.toCharArray(), chain);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                
                // The key password protects both the entry and the whole PKCS#12 file, so one
                // password opens the result.
                pkcs12.store(baos, certPassword.toCharArray());
                
                return baos.toByteArray();
            } else {
                throw new Exception("Key password is required for PKCS12 export");
            }
        } else {
            throw new IllegalArgumentException("Unsupported format: " + format);
        }
    }

    // Copies the alias's key and chain into a fresh JKS, JCEKS or PKCS12 store and returns its
    // bytes. The format is matched by substring and must not be null: "PKCS12" passes, while
    // "PEM_PKCS12" is refused because any format containing PEM is rejected.
    public static byte[] exportCertificateWithPrivateKey(KeyStoreInfo keyStoreInfo, CertificateInfo certificateInfo, char[] keystorePassword, String format) throws Exception {
        // Verify keystore password
        if (!KeyStoreValidator.verifyKeystorePassword(keyStoreInfo, keystorePassword)) {
            throw new InvalidKeystorePasswordException("Invalid keystore password");
        }
               
        if(!format.contains("PEM") && ( format.contains("JKS") || format.contains("JCEKS") || format.contains("PKCS12")) ) {
            KeyStore src = KeyStore.getInstance(keyStoreInfo.getType());
            // The key is read straight from this store rather than through getPrivateKey, so an
            // IOException from this load is not turned into InvalidKeystorePasswordException.
            src.load(new ByteArrayInputStream(keyStoreInfo.getData()), keystorePassword != null ? keystorePassword : new char[0]);

            String alias = certificateInfo.getAlias();
            Certificate[] chain = src.getCertificateChain(alias);

            if (chain == null || chain.length == 0) {
                throw new Exception("Certificate chain is empty for alias: " + alias);
            }

            String certPassword = certificateInfo.getPassword();

            if (certPassword == null || certPassword.isEmpty()) {
                throw new Exception("Key password is required for keystore export");
            }

            char[] keyPwd = certPassword.toCharArray();
            PrivateKey privateKey;
            try {
                privateKey = (PrivateKey) src.getKey(alias, keyPwd);
            } catch (UnrecoverableKeyException e) {
                throw new Exception("Incorrect private key password");
            }

            // getKey returns null when the alias does not exist or names no key entry.
            if (privateKey == null) {
                throw new Exception("Private key not found for alias: " + alias);
            }

            // Tests run in the order JKS, JCEKS, PKCS12. "JCEKS" contains no "JKS" substring, so
            // it reaches the second test, and "PKCS12" falls to the default.
            String ksType = format.contains("JKS") ? "JKS" : format.contains("JCEKS") ? "JCEKS" : "PKCS12";
            KeyStore exportStore = KeyStore.getInstance(ksType);
            exportStore.load(null, null);
            exportStore.setKeyEntry(alias, privateKey, keyPwd, chain);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            exportStore.store(out, keyPwd);

            return out.toByteArray();
        } 
        
        throw new IllegalArgumentException("Only JKS, JCEKS, or PKCS12 format is supported");             
    }

    
    // Writes every certificate in the alias's chain as PEM, in the order the keystore returns
    // them, using the password stored in keyStoreInfo.
    public static String exportCertificateChainPem(KeyStoreInfo keyStoreInfo, CertificateInfo certificateInfo) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(keyStoreInfo.getType());
        keyStore.load(new ByteArrayInputStream(keyStoreInfo.getData()), keyStoreInfo.getPassword().toCharArray());
        
        Certificate[] chain = keyStore.getCertificateChain(certificateInfo.getAlias());
        
        if (chain == null || chain.length == 0) {
            throw new IllegalArgumentException("No certificate chain found for alias: " + certificateInfo.getAlias());
        }
        
        StringBuilder pemChain = new StringBuilder();
        for (Certificate cert : chain) {
            // Each entry is cast to X509Certificate, so a certificate of another type ends the
            // export with ClassCastException. A newline separates the blocks, and the final trim
            // removes the last one.
            pemChain.append(X509CertUtil.getCertEncodedX509Pem((X509Certificate) cert)).append("\n");           
        }
        return pemChain.toString().trim();
    }

    
    // Returns the certificate's public key in its standard encoding under the PUBLIC KEY label.
    // The alias must name an entry with a certificate, since getCertificate returns null
    // otherwise.
    public static String exportPublicKey(KeyStoreInfo keyStoreInfo, CertificateInfo certificateInfo) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(keyStoreInfo.getType());
        keyStore.load(new ByteArrayInputStream(keyStoreInfo.getData()), keyStoreInfo.getPassword().toCharArray());
        
        Certificate certificate = keyStore.getCertificate(certificateInfo.getAlias());
        PublicKey publicKey = certificate.getPublicKey();
        
        byte[] encoded = publicKey.getEncoded();
        PemInfo pemInfo = new PemInfo("PUBLIC KEY", null, encoded);
        
        return PemUtil.encode(pemInfo);
    }

 
    // Loads the store with the caller's password and returns the private key under the alias,
    // unlocked with the key password from certificateInfo.
    private static PrivateKey getPrivateKey(KeyStoreInfo keyStoreInfo, CertificateInfo certificateInfo, char[] keystorePassword) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(keyStoreInfo.getType());
        try {
            keyStore.load(new ByteArrayInputStream(keyStoreInfo.getData()), keystorePassword != null ? keystorePassword : new char[0]);
        } catch (IOException e) {
            // Keystore types report a bad password through IOException with differing messages, so
            // the lower-cased text is searched. A message containing "Password" matches after
            // lowering; any other IOException is rethrown unchanged.
            String msg = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
            if (msg.contains("password") || msg.contains("tampered") || msg.contains("incorrect")) {
                throw new InvalidKeystorePasswordException("Invalid keystore password");
            }
            throw e;
        }
        
        String certPassword = certificateInfo.getPassword();
        if (certPassword != null && !certPassword.isEmpty()) {
            try {
                Key key = keyStore.getKey(certificateInfo.getAlias(), certPassword.toCharArray());
                // A secret-key entry, or a null key for an unknown alias, fails instanceof and is
                // reported as missing.
                if (key instanceof PrivateKey) {
                    return (PrivateKey) key;
                } else {
                    throw new Exception("No private key found for alias: " + certificateInfo.getAlias());
                }
            } catch (UnrecoverableKeyException e) {
                throw new Exception("Incorrect private key password");
            }
        } else {
            throw new Exception("Key password is required");
        }
    }

    // Encrypts the key's PKCS#8 form under the password and returns PEM. The encoded bytes are
    // reparsed as PrivateKeyInfo because the BouncyCastle builder takes that structure.
    private static String exportEncryptedPKCS8(PrivateKey privateKey, char[] password) throws Exception {
        Provider bcProvider = X509CertUtil.BC;
       
        byte[] pkcs8Bytes = privateKey.getEncoded();
        PrivateKeyInfo privateKeyInfo = PrivateKeyInfo.getInstance(pkcs8Bytes);

        // Try to build an OutputEncryptor using a few strategies and report errors
        OutputEncryptor encryptor;
        // Each encryptor builder is tried in turn and the first to build wins. Only when all three
        // fail is an exception raised, carrying all three messages and chaining the last cause.
        try {
            // Try PBES2 by its dotted OID first
            ASN1ObjectIdentifier pbes2Oid = new ASN1ObjectIdentifier("1.2.840.113549.1.5.13");
            encryptor = new JceOpenSSLPKCS8EncryptorBuilder(pbes2Oid)
                                .setProvider(bcProvider)
                                .setRandom(new SecureRandom())
                                .setPassword(password)
                                .build();
        } catch (Exception e1) {
            try {
                // Try BouncyCastle's PBES2 OID approach
                encryptor = new JceOpenSSLPKCS8EncryptorBuilder(org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.id_PBES2)
                                    .setProvider(bcProvider)
                                    .setRandom(new SecureRandom())
                                    .setPassword(password)
                                    .build();
            } catch (Exception e2) {
                try {
                    // Fallback: use PBE-SHA1-3DES if the runtime supports it
                    encryptor = new JceOpenSSLPKCS8EncryptorBuilder(org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC)
                                        .setProvider(bcProvider)
                                        .setRandom(new SecureRandom())
                                        .setPassword(password)
                                        .build();
                } catch (Exception e3) {
                    throw new Exception( "Failed to create PKCS#8 encryptor. Errors: " + e1.getMessage() + "; " + e2.getMessage() + "; " + e3.getMessage(), e3);
                }
            }
        }

        PKCS8EncryptedPrivateKeyInfoBuilder builder = new PKCS8EncryptedPrivateKeyInfoBuilder(privateKeyInfo);
       
        PKCS8EncryptedPrivateKeyInfo encryptedInfo = builder.build( encryptor );

        StringWriter sw = new StringWriter();
        // Closing the writer in try-with-resources flushes its buffer into sw; reading sw before
        // the close could return incomplete text.
        try (JcaPEMWriter pemWriter = new JcaPEMWriter(sw)) {
            pemWriter.writeObject(encryptedInfo);
        }
        return sw.toString();
    }       
}
