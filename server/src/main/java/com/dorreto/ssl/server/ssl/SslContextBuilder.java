/*
 * Builds an SSLContext for the TLS protocol from the given key managers and a trust manager chain
 * chosen from the SSL settings. The Dispatcher entry first honours the
 * server-certificate-validation switch, while the Receiver entry goes straight to the validation
 * mode. TRUST_ALL uses the shared TrustAllTrustManager. PINNED_LEAF layers PinnedLeafTrustManager
 * over a PKIX manager from RevocationTrustManagerFactory. PKIX_CHAIN uses that factory only when
 * revocation is on. In the pinned mode and the PKIX-with-filter cases, configured subject/SAN
 * patterns wrap the result in SubjectSanFilterTrustManager, and every path ends in initContext.
 */
package com.dorreto.ssl.server.ssl;

import com.dorreto.ssl.shared.model.RevocationMode;
import com.dorreto.ssl.shared.model.ValidationMode;
import com.dorreto.ssl.shared.utilities.ssl.SpkiPinUtil;
import com.mirth.connect.plugins.ssl.SSLSettingsProperties;

import java.security.KeyStore;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds SSLContext instances with the appropriate certificate validation strategy.
 *
 * Validation Modes:
 * <ul>
 *   <li>TRUST_ALL: trust all certificates with no validation</li>
 *   <li>PKIX_CHAIN: standard Java PKIX validation with optional revocation checking</li>
 *   <li>PINNED_LEAF: PKIX validation plus SPKI SHA-256 pinning matched against a configured list</li>
 * </ul>
 *
 * All modes may optionally apply a subject/SAN DN filter wrapper.
 */
public class SslContextBuilder {

    private static final Logger logger = LogManager.getLogger(SslContextBuilder.class);

    /**
     * Only the static builders are meant to be used, so no instances are created.
     */
    private SslContextBuilder() {
    }

    /**
     * Builds the SSLContext for outbound Dispatcher connections.
     */
    public static SSLContext buildForDispatcher(KeyManager[] keyManagers, KeyStore truststore,
            SSLSettingsProperties sslProps, String logPrefix) throws Exception {
        // When this switch is off, the validation mode, pins, revocation mode and SAN filter are
        // all ignored for outbound connections.
        if (!sslProps.isServerCertValidationEnabled()) {
            logger.warn("{} SSL configured with Server Certificate Validation disabled - trust all server certificates",
                    logPrefix);
            return noServerValidation(keyManagers);
        }
        return buildByValidationMode(keyManagers, truststore, sslProps, logPrefix);
    }

    /**
     * Builds the SSLContext for inbound Receiver (listener/server) connections.
     */
    public static SSLContext buildForReceiver(KeyManager[] keyManagers, KeyStore truststore,
            SSLSettingsProperties sslProps, String logPrefix) throws Exception {
        // The receiver ignores isServerCertValidationEnabled and always chooses by validation
        // mode.
        return buildByValidationMode(keyManagers, truststore, sslProps, logPrefix);
    }

    private static SSLContext buildByValidationMode(KeyManager[] keyManagers, KeyStore truststore,
            SSLSettingsProperties sslProps, String logPrefix) throws Exception {
        ValidationMode validationMode = sslProps.getValidationModeEnum();
        // Any mode other than TRUST_ALL and PINNED_LEAF falls through to PKIX_CHAIN.
        switch (validationMode) {
            case TRUST_ALL:
                logger.warn("{} SSL configured with Trust All validation mode - certificate validation disabled",
                        logPrefix);
                return trustAll(keyManagers);
            case PINNED_LEAF:
                return pinnedLeaf(keyManagers, truststore, sslProps, logPrefix);
            case PKIX_CHAIN:
            default:
                return pkixChain(keyManagers, truststore, sslProps, logPrefix);
        }
    }

    /**
     * Server validation disabled entirely via isServerCertValidationEnabled=false.
     */
    private static SSLContext noServerValidation(KeyManager[] keyManagers) throws Exception {
        // Builds the same trust setup as trustAll; the two are kept apart only so each caller logs
        // its own reason.
        return initContext(keyManagers, new TrustManager[] { TrustAllTrustManager.getInstance() });
    }

    /**
     * TRUST_ALL mode: no certificate validation.
     */
    private static SSLContext trustAll(KeyManager[] keyManagers) throws Exception {
        return initContext(keyManagers, new TrustManager[] { TrustAllTrustManager.getInstance() });
    }

    /**
     * PINNED_LEAF mode: PKIX chain + revocation checking + SPKI SHA-256 pinning against a configured pin list.
     */
    private static SSLContext pinnedLeaf(KeyManager[] keyManagers, KeyStore truststore,
            SSLSettingsProperties sslProps, String logPrefix) throws Exception {
        List<String> pinHexStrings = sslProps.getPinnedLeafPins();
        // A missing or empty list fails the build up front rather than producing a context that
        // rejects every peer.
        if (pinHexStrings == null || pinHexStrings.isEmpty()) {
            throw new IllegalStateException("No certificate pins configured for Pinned Leaf mode");
        }

        Set<byte[]> pins = new HashSet<>();
        for (String pinHex : pinHexStrings) {
            // Blank entries are skipped silently and the rest are trimmed; e.g. ["", " ab12… "]
            // yields one pin from "ab12…".
            if (pinHex != null && !pinHex.trim().isEmpty()) {
                try {
                    pins.add(SpkiPinUtil.hexStringToBytes(pinHex.trim()));
                } catch (IllegalArgumentException e) {
                    // One malformed entry aborts the whole build, and the message quotes the entry
                    // as configured.
                    throw new IllegalStateException("Invalid SPKI pin format: " + pinHex, e);
                }
            }
        }
        // This is reached when every entry was blank, even though the list itself was not empty.
        if (pins.isEmpty()) {
            throw new IllegalStateException("No valid certificate pins configured for Pinned Leaf mode");
        }

        // With revocation on, this is a MinimalLoggingX509TrustManager over a revocation-checking
        // PKIX manager; with it off, it is the first manager from a default-algorithm factory.
        X509TrustManager pkixTm = buildPkixTrustManager(truststore, sslProps);
        X509TrustManager pinnedTm = new PinnedLeafTrustManager(pkixTm, pins);
        // Wrapping order puts the SAN filter outermost, the pin check next and the PKIX manager
        // innermost.
        pinnedTm = applySubjectSanFilter(pinnedTm, sslProps);

        RevocationMode revocationMode = sslProps.getRevocationModeEnum();
        // Only adds text to the log; e.g. OCSP_ONLY gives " with OCSP_ONLY revocation checking".
        String revocationInfo = (revocationMode != null && revocationMode != RevocationMode.DISABLED)
                ? " with " + revocationMode + " revocation checking" : "";
        logger.info("{} SSL configured with Pinned Leaf validation mode ({} pins loaded){}",
                logPrefix, pins.size(), revocationInfo);

        return initContext(keyManagers, new TrustManager[] { pinnedTm });
    }

    /**
     * PKIX_CHAIN mode — standard Java PKIX with optional native revocation.
     */
    private static SSLContext pkixChain(KeyManager[] keyManagers, KeyStore truststore,
            SSLSettingsProperties sslProps, String logPrefix) throws Exception {
        RevocationMode revocationMode = sslProps.getRevocationModeEnum();

        // Revocation needs the CertPath parameters that RevocationTrustManagerFactory sets up, so
        // this branch cannot use a plain factory.
        if (revocationMode != null && revocationMode != RevocationMode.DISABLED) {
            X509TrustManager tm = buildPkixTrustManager(truststore, sslProps);
            tm = applySubjectSanFilter(tm, sslProps);
            logger.info("{} SSL configured with PKIX Chain Validation mode with {} revocation checking",
                    logPrefix, revocationMode);
            return initContext(keyManagers, new TrustManager[] { tm });
        }

        // No revocation checking: use standard TrustManagerFactory initialized with the provided keystore
        // (or null for default trust anchors)
        List<String> filterPatterns = sslProps.getSubjectSanFilterPatterns();
        if (filterPatterns != null && !filterPatterns.isEmpty()) {
            // The "PKIX" algorithm is named explicitly here, while createStandardTrustManagers in
            // RevocationTrustManagerFactory uses the default algorithm.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
            tmf.init(truststore);
            // Only the first manager from the factory is wrapped and installed.
            X509TrustManager tm = applySubjectSanFilter((X509TrustManager) tmf.getTrustManagers()[0], sslProps);
            logger.info("{} SSL configured with PKIX Chain Validation mode (revocation disabled) with Subject/SAN filter",
                    logPrefix);
            return initContext(keyManagers, new TrustManager[] { tm });
        }

        // Simplest path: plain PKIX trust managers from the factory
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(truststore);
        logger.info("{} SSL configured with PKIX Chain Validation mode (revocation disabled)", logPrefix);
        // All factory managers are installed unwrapped, so no validation logging is added on this
        // path.
        return initContext(keyManagers, tmf.getTrustManagers());
    }

    // ======================================================================
    // Helpers
    // ======================================================================

    private static X509TrustManager buildPkixTrustManager(KeyStore truststore, SSLSettingsProperties sslProps)
            throws Exception {
        // The soft-fail flag lets revocation checking accept a certificate when the responder
        // cannot be reached.
        TrustManager[] tms = new RevocationTrustManagerFactory(
                truststore,
                sslProps.getRevocationModeEnum(),
                sslProps.isSoftFailIfResponderUnavailable()
        ).createTrustManagers();
        // Only the first manager is used; when revocation is on, the factory has already wrapped
        // it with logging.
        return (X509TrustManager) tms[0];
    }

    /**
     * Wraps a trust manager with a SubjectSanFilterTrustManager if filter patterns are configured.
     * Returns the input unchanged otherwise.
     */
    private static X509TrustManager applySubjectSanFilter(X509TrustManager tm, SSLSettingsProperties sslProps) {
        List<String> patterns = sslProps.getSubjectSanFilterPatterns();
        if (patterns != null && !patterns.isEmpty()) {
            // Patterns are handed over as configured, with no trimming or blank filtering here,
            // unlike the pin list.
            return new SubjectSanFilterTrustManager(tm, patterns);
        }
        return tm;
    }

    private static SSLContext initContext(KeyManager[] keyManagers, TrustManager[] trustManagers) throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        // A null SecureRandom makes JSSE use its default randomness source.
        ctx.init(keyManagers, trustManagers, null);
        return ctx;
    }

}
