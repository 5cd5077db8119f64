package com.dorreto.ssl.shared.utilities.pem;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * PEM encoding.
 */
public class PemUtil {

    private static final Base64.Encoder ENCODER = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII));

    private PemUtil() {
    }

    /**
     * BEGIN line, the content in Base64 lines of 64 characters, END line; every line ends with "\n".
     */
    public static String encode(PemInfo pemInfo) {
        StringBuilder sb = new StringBuilder("-----BEGIN ").append(pemInfo.getType()).append("-----\n");
        sb.append(ENCODER.encodeToString(pemInfo.getContent())).append('\n');
        return sb.append("-----END ").append(pemInfo.getType()).append("-----\n").toString();
    }
}
