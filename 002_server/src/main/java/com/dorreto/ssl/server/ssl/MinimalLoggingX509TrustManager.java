package com.dorreto.ssl.server.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MinimalLoggingX509TrustManager implements X509TrustManager {

    private static final Logger logger = LogManager.getLogger(MinimalLoggingX509TrustManager.class);
    private final X509TrustManager delegate;

    public MinimalLoggingX509TrustManager(X509TrustManager delegate) {
        this.delegate = delegate;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            delegate.checkClientTrusted(chain, authType);
            logger.debug("Client certificate validation passed: {}",
                        chain[0].getSubjectX500Principal().getName());
        } catch (CertificateException e) {
            logger.error("Client certificate validation FAILED: subject={}, error={}",
                        chain[0].getSubjectX500Principal().getName(), e.getMessage());
            throw e;
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            delegate.checkServerTrusted(chain, authType);
            logger.debug("Server certificate validation passed: {}",
                        chain[0].getSubjectX500Principal().getName());
        } catch (CertificateException e) {
            logger.error("Server certificate validation FAILED: subject={}, error={}",
                        chain[0].getSubjectX500Principal().getName(), e.getMessage());
            throw e;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
