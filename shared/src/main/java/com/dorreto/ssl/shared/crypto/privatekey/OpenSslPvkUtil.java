package com.dorreto.ssl.shared.crypto.privatekey;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaMiscPEMGenerator;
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
     * Returns the key in OpenSSL's traditional form, without the PKCS#8 wrapper: PKCS#1 DER for an
     * RSA key, the SEC 1 structure for an EC key, and OpenSSL's DSA structure for a DSA key.
     */
    public static byte[] get(PrivateKey privateKey) throws IOException {
        if (privateKey instanceof java.security.interfaces.ECPrivateKey ec) {
            // SEC 1 names the curve inside the key; PKCS#8 holds it in the algorithm identifier.
            return new ECPrivateKey(ec.getParams().getOrder().bitLength(), ec.getS(),
                    PrivateKeyInfo.getInstance(privateKey.getEncoded()).getPrivateKeyAlgorithm().getParameters()).getEncoded();
        }
        return new JcaMiscPEMGenerator(privateKey).generate().getContent();
    }
}
