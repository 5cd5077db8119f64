/*
 * Accepts a peer certificate chain only when two steps both pass. First the delegate's PKIX
 * validation runs, then a SHA-256 hash of the leaf certificate's public key info is compared
 * against a configured pin list. All six check overloads funnel into checkTrusted with a "client"
 * or "server" label and whichever socket or engine the handshake supplied. The pins are copied at
 * construction and only read afterwards. Any failure surfaces as a CertificateException, which
 * aborts the handshake.
 */
package com.dorreto.ssl.server.ssl;

import com.dorreto.ssl.shared.utilities.ssl.SpkiPinUtil;

import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PinnedLeafTrustManager extends X509ExtendedTrustManager {

    private static final Logger logger = LogManager.getLogger(PinnedLeafTrustManager.class);

    private final X509TrustManager delegate;

    /**
     * Pins are compared by content with MessageDigest.isEqual in a loop, not looked up through the
     * set.
     */
    private final Set<byte[]> allowedPins;

    /**
     * Create a PinnedLeafTrustManager.
     *
     * @param delegate Standard PKIX TrustManager (performs chain/expiry/revocation validation)
     * @param allowedPins Set of SHA-256 SPKI pins in binary form (32 bytes each)
     *
     * @throws IllegalArgumentException if delegate is null or allowedPins is empty
     */
    public PinnedLeafTrustManager(X509TrustManager delegate, Set<byte[]> allowedPins) {
        // Without a delegate there would be no chain, expiry or revocation validation under the
        // pin check.
        if (delegate == null) {
            throw new IllegalArgumentException("Delegate TrustManager cannot be null");
        }
        // An empty pin set would reject every certificate, so it is refused at construction
        // instead of at handshake time.
        if (allowedPins == null || allowedPins.isEmpty()) {
            throw new IllegalArgumentException("At least one SPKI pin must be configured");
        }

        this.delegate = delegate;
        // A new set is built, so later adds or removes on the caller's set do not change which
        // pins are accepted.
        this.allowedPins = new HashSet<>(allowedPins);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Neither socket nor engine is passed, so only the delegate's plain check runs in the
        // two-argument overloads.
        checkTrusted(chain, authType, "client", null, null);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkTrusted(chain, authType, "server", null, null);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        checkTrusted(chain, authType, "client", null, engine);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        checkTrusted(chain, authType, "server", null, engine);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        checkTrusted(chain, authType, "client", socket, null);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        checkTrusted(chain, authType, "server", socket, null);
    }

    /**
     * Performs full certificate validation: PKIX path validation followed by SPKI pinning.
     */
    private void checkTrusted(X509Certificate[] chain, String authType, String certType, Socket socket, SSLEngine engine)
            throws CertificateException {
        // Checked first, so neither the delegate nor chain[0] is reached with an empty or null
        // chain.
        if (chain == null || chain.length == 0) {
            throw new CertificateException("Certificate chain is empty");
        }

        logger.debug("Validating {} certificate chain", certType);

        // Step 1: Perform standard PKIX validation with revocation checking; the delegate gets the
        // socket or engine, so it also checks the host name and algorithm constraints
        try {
            // The label is turned back into the boolean that chooses between the delegate's client
            // and server checks; e.g. "server" gives false and then checkServerTrusted.
            SslConfigUtil.checkTrusted(delegate, chain, authType, certType.equals("client"), socket, engine);
        } catch (CertificateException e) {
            logger.warn("PKIX validation failed for {} certificate: {}", certType, e.getMessage());
            // PKIX runs before pinning, so a certificate whose key matches a pin is still rejected
            // when its chain does not validate.
            throw e;
        }

        // Step 2: Extract leaf certificate (first in chain)
        X509Certificate leaf = chain[0];
        String subjectDN = leaf.getSubjectX500Principal().toString();

        logger.debug("PKIX validation passed for {}", subjectDN);

        // Step 3: Compute SPKI pin and compare with allowed pins
        byte[] leafPin;
        try {
            // The pin is computed from the leaf only; intermediate and root certificates in the
            // chain are never pinned.
            leafPin = SpkiPinUtil.computeSpkiSha256Pin(leaf);
        } catch (NoSuchAlgorithmException e) {
            // The checked NoSuchAlgorithmException is wrapped so callers only deal with
            // CertificateException.
            throw new CertificateException("Failed to compute SPKI pin: SHA-256 not available", e);
        }

        // Step 4: Check if leaf pin matches any allowed pin
        boolean pinMatched = false;
        for (byte[] allowedPin : allowedPins) {
            // isEqual compares byte contents and returns false when the lengths differ, so a pin
            // of the wrong length never matches.
            if (MessageDigest.isEqual(leafPin, allowedPin)) {
                pinMatched = true;
                logger.debug("SPKI pin matched: {}", SpkiPinUtil.bytesToHexString(leafPin));
                break;
            }
        }

        if (!pinMatched) {
            // At most three configured pins are listed in hex; with five pins the log shows three
            // followed by "(and 2 more)".
            String expectedPins = String.join(", ",
                allowedPins.stream()
                    .map(SpkiPinUtil::bytesToHexString)
                    .limit(3)  // Show first 3 pins to avoid log flooding
                    .toArray(String[]::new));

            if (allowedPins.size() > 3) {
                expectedPins += " (and " + (allowedPins.size() - 3) + " more)";
            }

            String gotPin = SpkiPinUtil.bytesToHexString(leafPin);

            logger.warn("Certificate rejected: Pin mismatch (expected one of {}, got {})",
                       expectedPins, gotPin);

            // The exception carries only the pin count and the leaf's pin, not the expected pin
            // values.
            throw new CertificateException(
                String.format("Certificate public key does not match any configured pin. " +
                            "Expected one of %d pins, got %s", allowedPins.size(), gotPin));
        }

        // Logged at info level only after both the PKIX and the pin step have passed.
        logger.info("Certificate accepted: {}", subjectDN);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Pins do not narrow the issuer list; the delegate's trust anchors are reported as they
        // are.
        return delegate.getAcceptedIssuers();
    }

}
