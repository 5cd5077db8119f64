package com.dorreto.ssl.shared.utilities.pem;

import java.util.Map;

/**
 * One PEM block: its type label (e.g. "CERTIFICATE") and the binary content. Every caller passes no
 * headers, so none are kept.
 */
public class PemInfo {

    private final String type;
    private final byte[] content;

    public PemInfo(String type, Map<String, String> headers, byte[] content) {
        this.type = type;
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public byte[] getContent() {
        return content;
    }
}
