package com.dorreto.ssl.server.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Trust manager that accepts all certificates without validation.
 * 
 * ⚠️ SECURITY WARNING: This trust manager disables certificate validation entirely.
 * It should ONLY be used for development/testing purposes with non-production endpoints.
 */
public class TrustAllTrustManager implements X509TrustManager {

    private static final Logger logger = LogManager.getLogger(TrustAllTrustManager.class);
    private static final TrustAllTrustManager INSTANCE = new TrustAllTrustManager();

    /**
     * Get the singleton instance of this trust manager.
     * 
     * @return TrustAllTrustManager instance
     */
    public static TrustAllTrustManager getInstance() {
        logger.warn("TrustAllTrustManager is being used - certificate validation is DISABLED. " +
                "This should only be used for development/testing.");
        return INSTANCE;
    }

    private TrustAllTrustManager() {
        // Private constructor for singleton
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // Accept all - no validation
        if (chain != null && chain.length > 0) {
            logger.debug("TrustAllTrustManager: Accepting client certificate without validation: {}", 
                    chain[0].getSubjectX500Principal());
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        // Accept all - no validation
        if (chain != null && chain.length > 0) {
            logger.debug("TrustAllTrustManager: Accepting server certificate without validation: {}", 
                    chain[0].getSubjectX500Principal());
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Return empty array
        return new X509Certificate[] {};
    }
}
