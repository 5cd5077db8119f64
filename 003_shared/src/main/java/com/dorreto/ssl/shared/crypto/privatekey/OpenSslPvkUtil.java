package com.dorreto.ssl.shared.crypto.privatekey;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * Reads and writes unencrypted private keys in the OpenSSL forms.
 */
public class OpenSslPvkUtil {

    private OpenSslPvkUtil() {
    }

    /**
     * Reads an unencrypted key: PKCS#8 DER, or PEM ("PRIVATE KEY", "RSA PRIVATE KEY",
     * "EC PRIVATE KEY").
     */
    public static PrivateKey load(byte[] data) throws IOException {
        String text = new String(data, StandardCharsets.US_ASCII);
        Object parsed;
        if (text.contains("-----BEGIN")) {
            try (PEMParser parser = new PEMParser(new StringReader(text))) {
                parsed = parser.readObject();
            }
        } else {
            parsed = PrivateKeyInfo.getInstance(data);
        }
        if (parsed instanceof PEMKeyPair pair) {
            parsed = pair.getPrivateKeyInfo();
        }
        if (!(parsed instanceof PrivateKeyInfo info)) {
            throw new IOException("Unsupported or encrypted private key");
        }
        return new JcaPEMKeyConverter().getPrivateKey(info);
    }

    /**
     * Returns the key's own structure without the PKCS#8 wrapper: PKCS#1 DER for an RSA key.
     */
    public static byte[] get(PrivateKey privateKey) throws IOException {
        return PrivateKeyInfo.getInstance(privateKey.getEncoded()).parsePrivateKey().toASN1Primitive().getEncoded();
    }
}
