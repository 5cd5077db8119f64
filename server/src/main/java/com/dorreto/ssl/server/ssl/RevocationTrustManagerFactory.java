package com.dorreto.ssl.server.ssl;

import com.dorreto.ssl.shared.model.RevocationMode;

import java.security.KeyStore;
import java.security.cert.CertPathBuilder;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.X509CertSelector;
import java.util.EnumSet;
import java.util.Set;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RevocationTrustManagerFactory {

    private static final Logger logger = LogManager.getLogger(RevocationTrustManagerFactory.class);

    private final KeyStore truststore;
    private final RevocationMode revocationMode;
    private final boolean softFail;

    public RevocationTrustManagerFactory(KeyStore truststore, RevocationMode revocationMode, boolean softFail) {
        this.truststore = truststore;
        this.revocationMode = revocationMode;
        this.softFail = softFail;
    }

    /**
     * Creates TrustManagers with configured revocation checking.
     *
     * @return TrustManager array configured for validation and revocation checking
     * @throws Exception if configuration fails
     */
    public TrustManager[] createTrustManagers() throws Exception {
        // If revocation checking is disabled, use standard TrustManagerFactory
        if (!isRevocationEnabled()) {
            logger.debug("Revocation checking disabled, using standard TrustManagers");
            return createStandardTrustManagers();
        }

        logger.info("Initializing TrustManagers with revocation checking: mode={}, softFail={}",
                    revocationMode, softFail);

        // Configure PKIX parameters with revocation checking
        PKIXBuilderParameters pkixParams = createPkixParametersWithRevocation();

        // Create CertPathTrustManagerParameters
        ManagerFactoryParameters params = new CertPathTrustManagerParameters(pkixParams);

        // Initialize TrustManagerFactory with custom parameters
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(params);

        // Wrap TrustManagers with minimal validation logging
        return wrapWithMinimalLogging(tmf.getTrustManagers());
    }

    /**
     * Checks if revocation checking is enabled based on configured mode.
     */
    private boolean isRevocationEnabled() {
        return revocationMode != null && revocationMode != RevocationMode.DISABLED;
    }

    /**
     * Creates standard TrustManagers without revocation checking.
     */
    private TrustManager[] createStandardTrustManagers() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(truststore);
        return tmf.getTrustManagers();
    }

    /**
     * Creates PKIXBuilderParameters with CertPath revocation checking enabled.
     */
    private PKIXBuilderParameters createPkixParametersWithRevocation() throws Exception {
        // Create PKIX parameters with target constraints
        PKIXBuilderParameters pkixParams = new PKIXBuilderParameters(
                truststore,
                new X509CertSelector()  // Match any certificate
        );

        // Enable revocation checking
        pkixParams.setRevocationEnabled(true);

        // Configure PKIXRevocationChecker
        PKIXRevocationChecker revChecker = (PKIXRevocationChecker)
                CertPathBuilder.getInstance("PKIX").getRevocationChecker();

        // Set revocation checker options based on mode
        Set<PKIXRevocationChecker.Option> options = buildRevocationOptions();
        revChecker.setOptions(options);

        // Add revocation checker to parameters
        pkixParams.addCertPathChecker(revChecker);

        logger.debug("PKIX parameters configured with revocation options: {}", options);

        return pkixParams;
    }

    /**
     * Builds the PKIXRevocationChecker.Options set based on configured mode.
     */
    private Set<PKIXRevocationChecker.Option> buildRevocationOptions() {
        EnumSet<PKIXRevocationChecker.Option> options = EnumSet.noneOf(PKIXRevocationChecker.Option.class);

        switch (revocationMode) {
            case OCSP_WITH_CRL_FALLBACK:
                // Try OCSP first, fall back to CRL if OCSP fails
                options.add(PKIXRevocationChecker.Option.ONLY_END_ENTITY);
                // Fallback is enabled by default (no NO_FALLBACK option)
                break;

            case OCSP_ONLY:
                // Only use OCSP, do not fall back to CRL
                options.add(PKIXRevocationChecker.Option.NO_FALLBACK);
                options.add(PKIXRevocationChecker.Option.ONLY_END_ENTITY);
                break;

            case CRL_ONLY:
                // Only use CRL, do not try OCSP
                options.add(PKIXRevocationChecker.Option.PREFER_CRLS);
                options.add(PKIXRevocationChecker.Option.NO_FALLBACK);
                options.add(PKIXRevocationChecker.Option.ONLY_END_ENTITY);
                break;

            default:
                // Default to OCSP with CRL fallback
                logger.warn("Unexpected revocation mode: {}, using OCSP with CRL fallback", revocationMode);
                options.add(PKIXRevocationChecker.Option.ONLY_END_ENTITY);
                break;
        }

        // Add SOFT_FAIL option if configured
        if (softFail) {
            options.add(PKIXRevocationChecker.Option.SOFT_FAIL);
            logger.debug("Soft-fail enabled - will accept certificate if revocation check fails");
        }

        return options;
    }

    /**
     * Wraps TrustManagers with minimal validation logging.
     */
    private TrustManager[] wrapWithMinimalLogging(TrustManager[] trustManagers) {
        TrustManager[] wrapped = new TrustManager[trustManagers.length];
        for (int i = 0; i < trustManagers.length; i++) {
            if (trustManagers[i] instanceof X509TrustManager) {
                wrapped[i] = new MinimalLoggingX509TrustManager((X509TrustManager) trustManagers[i]);
            } else {
                wrapped[i] = trustManagers[i];
            }
        }
        return wrapped;
    }

}
