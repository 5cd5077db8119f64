package com.dorreto.ssl.shared.utilities.ssl;

import java.security.cert.X509Certificate;

/**
 * What a TLS server presented during a handshake.
 */
public class SslConnectionInfos {

    private final X509Certificate[] serverCertificates;

    public SslConnectionInfos(X509Certificate[] serverCertificates) {
        this.serverCertificates = serverCertificates;
    }

    /**
     * The presented chain, leaf first.
     */
    public X509Certificate[] getServerCertificates() {
        return serverCertificates;
    }
}
