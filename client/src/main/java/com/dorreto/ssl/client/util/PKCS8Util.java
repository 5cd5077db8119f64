package com.dorreto.ssl.client.util;

import java.io.IOException;
import java.io.StringReader;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Utility class for loading and decrypting PKCS#8 private keys.
 */
public class PKCS8Util {
    static {
        // Ensure BouncyCastle is registered as a security provider
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Loads an unencrypted PKCS#8 private key from DER bytes.
     */
    public static PrivateKey loadUnencrypted(byte[] keyBytes) throws Exception {
        // Only RSA keys load here because the factory is fixed to "RSA", so an EC or DSA PKCS#8
        // blob fails in generatePrivate. The bytes must be raw DER, not PEM text.
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
        return KeyFactory.getInstance("RSA").generatePrivate(spec);
    }

    /**
     * Checks if the given DER bytes represent an encrypted PKCS#8 private key.
     */
    public static boolean isEncryptedDer(byte[] der) {
        // Null or empty input counts as not encrypted rather than raising an error.
        if (der == null || der.length == 0) return false;
        try {
            // A successful parse is the whole test. Any exception from it means false, so
            // malformed input is not told apart from other formats.
            new org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo(der);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Loads an encrypted PKCS#8 private key from DER bytes using a password.
     */
    public static PrivateKey loadEncryptedDer(byte[] der, char[] password) throws Exception {
        // setProvider("BC") below needs the provider to be registered. It is added again here in
        // case it was removed after the static block ran.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        }
        org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo encInfo =
                new org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo(der);
        org.bouncycastle.operator.InputDecryptorProvider decryptor =
                new org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder()
                        .setProvider("BC").build(password);
        // A PKCSException here usually means a wrong password or an unsupported cipher. Other
        // failures, such as key conversion, get the generic message. Both keep the cause.
        try {
            org.bouncycastle.asn1.pkcs.PrivateKeyInfo keyInfo = encInfo.decryptPrivateKeyInfo(decryptor);
            return new org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter().setProvider("BC")
                    .getPrivateKey(keyInfo);
        } catch (org.bouncycastle.pkcs.PKCSException e) {
            throw new Exception("Failed to decrypt private key. The password may be incorrect, or the encryption algorithm is not supported. Original error: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new Exception("Failed to decrypt encrypted DER key: " + e.getMessage(), e);
        }
    }

    /**
     * Loads an encrypted PKCS#8 private key from DER or PEM bytes using a password.
     */
    public static PrivateKey loadEncrypted(byte[] keyBytes, char[] password) throws Exception {
        // A null or empty password is rejected before any parsing, so an unencrypted key can never
        // pass through this method.
        if (password == null || password.length == 0) {
            throw new IllegalArgumentException("Password required for encrypted PKCS#8 key.");
        }
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        }
        // Try PEM first
        String text = new String(keyBytes);
        // Any input containing this marker text is parsed as PEM. Everything else is treated as
        // binary DER.
        if (text.contains("ENCRYPTED PRIVATE KEY")) {
            try (org.bouncycastle.openssl.PEMParser parser = new org.bouncycastle.openssl.PEMParser(new StringReader(text))) {
                // Only the first PEM object is read, and anything after it is ignored.
                Object obj = parser.readObject();
                if (!(obj instanceof org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo)) {
                    throw new IllegalArgumentException("Not an encrypted PKCS#8 PEM key");
                }
                org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo encInfo = (org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo) obj;
                org.bouncycastle.operator.InputDecryptorProvider decryptor =
                        new org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder()
                                .setProvider("BC").build(password);
                try {
                    org.bouncycastle.asn1.pkcs.PrivateKeyInfo privateKeyInfo = encInfo.decryptPrivateKeyInfo(decryptor);
                    return new org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter().setProvider("BC")
                            .getPrivateKey(privateKeyInfo);
                } catch (org.bouncycastle.pkcs.PKCSException e) {
                    throw new Exception("Failed to decrypt private key. The password may be incorrect, or the encryption algorithm is not supported. Original error: " + e.getMessage(), e);
                } catch (Exception e) {
                    throw new Exception("Failed to decrypt encrypted PKCS#8 key: " + e.getMessage(), e);
                }
            }
        } else {
            // Try raw DER
            try {
                org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo encInfo =
                        new org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo(keyBytes);
                org.bouncycastle.operator.InputDecryptorProvider decryptor =
                        new org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder()
                                .setProvider("BC").build(password);
                try {
                    org.bouncycastle.asn1.pkcs.PrivateKeyInfo keyInfo = encInfo.decryptPrivateKeyInfo(decryptor);
                    return new org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter().setProvider("BC")
                            .getPrivateKey(keyInfo);
                } catch (org.bouncycastle.pkcs.PKCSException e) {
                    throw new Exception("Failed to decrypt private key. The password may be incorrect, or the encryption algorithm is not supported. Original error: " + e.getMessage(), e);
                } catch (Exception e) {
                    throw new Exception("Failed to decrypt encrypted DER key: " + e.getMessage(), e);
                }
            } catch (Exception e) {
                throw new Exception("Failed to load encrypted DER key. If the key is unencrypted, use the unencrypted format. Original error: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Loads a PKCS#8 private key from PEM text, decrypting with the given password if needed.
     */
    public static PrivateKey loadPem(String pemText, char[] password) throws IOException {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        }
        try (org.bouncycastle.openssl.PEMParser parser = new org.bouncycastle.openssl.PEMParser(new StringReader(pemText))) {
            // readObject returns null when no PEM block is found, and that falls through to the
            // unsupported-format exception.
            Object obj = parser.readObject();
            org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter converter =
                    new org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter().setProvider("BC");
            if (obj instanceof org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo) {
                // The password is checked only for encrypted keys. For an unencrypted
                // PrivateKeyInfo it is ignored and may be null.
                if (password == null || password.length == 0) {
                    throw new IllegalArgumentException("Password required for encrypted PEM key.");
                }
                org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo encryptedInfo = (org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo) obj;
                try {
                    org.bouncycastle.operator.InputDecryptorProvider decryptor =
                            new org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder()
                                    .setProvider("BC").build(password);
                    return converter.getPrivateKey(encryptedInfo.decryptPrivateKeyInfo(decryptor));
                } catch (org.bouncycastle.pkcs.PKCSException e) {
                    throw new IOException("Failed to decrypt PKCS#8 key. The password may be incorrect, or the encryption algorithm is not supported. Original error: " + e.getMessage(), e);
                } catch (Exception e) {
                    throw new IOException("Failed to decrypt encrypted PKCS#8 key: " + e.getMessage(), e);
                }
            } else if (obj instanceof org.bouncycastle.asn1.pkcs.PrivateKeyInfo) {
                return converter.getPrivateKey((org.bouncycastle.asn1.pkcs.PrivateKeyInfo) obj);
            }
            // This is unchecked even though the method declares IOException, so callers that catch
            // only IOException will not see it.
            throw new IllegalArgumentException("Unsupported PEM key format.");
        }
    }
}
