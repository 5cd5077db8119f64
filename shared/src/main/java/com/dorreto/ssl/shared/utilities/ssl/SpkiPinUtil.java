package com.dorreto.ssl.shared.utilities.ssl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

/**
 * SPKI pins: SHA-256 of the certificate's encoded public key, written as colon hex ("0A:FF:...").
 */
public class SpkiPinUtil {

    private SpkiPinUtil() {
    }

    public static byte[] computeSpkiSha256Pin(X509Certificate cert) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(cert.getPublicKey().getEncoded());
    }

    /**
     * Parses colon hex in either case. Anything else raises IllegalArgumentException.
     */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null || hex.isEmpty()) {
            throw new IllegalArgumentException("Empty pin");
        }
        String[] parts = hex.split(":", -1);
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].matches("[0-9A-Fa-f]{2}")) {
                throw new IllegalArgumentException("Invalid hex byte '" + parts[i] + "' in pin: " + hex);
            }
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    /**
     * Upper-case colon hex; "" for null or empty input.
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; bytes != null && i < bytes.length; i++) {
            sb.append(i > 0 ? ":" : "").append(String.format("%02X", bytes[i]));
        }
        return sb.toString();
    }
}
