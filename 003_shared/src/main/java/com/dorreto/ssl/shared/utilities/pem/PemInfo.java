package com.dorreto.ssl.shared.utilities.pem;

import java.util.Map;

/**
 * One PEM block: its type label (e.g. "CERTIFICATE"), optional headers and the binary content.
 */
public class PemInfo {

    private final String type;
    private final Map<String, String> headers;
    private final byte[] content;

    public PemInfo(String type, Map<String, String> headers, byte[] content) {
        this.type = type;
        this.headers = headers;
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] getContent() {
        return content;
    }
}
