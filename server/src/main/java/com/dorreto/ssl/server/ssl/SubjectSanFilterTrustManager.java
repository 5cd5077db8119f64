package com.dorreto.ssl.server.ssl;

import com.dorreto.ssl.shared.crypto.x509.X509CertUtil;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * X509ExtendedTrustManager wrapper that adds Subject/SAN regex filtering
 * on top of the delegate's PKIX validation.
 *
 * <p><strong>Trust Model:</strong></p>
 * <ol>
 *   <li>Delegate TrustManager (PKIX) performs chain validation</li>
 *   <li>If PKIX validation fails → reject immediately (no filter evaluation)</li>
 *   <li>If PKIX validation succeeds → evaluate Subject/SAN filter patterns</li>
 *   <li>If no filter patterns configured → accept (PKIX-only mode)</li>
 *   <li>If filter patterns configured → extract Subject DN and SAN values,
 *       match regex patterns → accept if any match, reject if none match</li>
 * </ol>
 *
 * <p><strong>Purpose:</strong></p>
 * This filter provides additional restriction beyond PKIX validation.
 * It restricts TLS connections to certificates matching specific
 * Subject DN or Subject Alternative Name patterns even when those
 * certificates are PKIX-valid.
 */
public class SubjectSanFilterTrustManager extends X509ExtendedTrustManager {

    private static final Logger logger = LogManager.getLogger(SubjectSanFilterTrustManager.class);

    private final X509TrustManager delegate;
    private final List<Pattern> filterPatterns;

    /**
     * Creates a SubjectSanFilterTrustManager wrapper around a PKIX delegate.
     *
     * @param delegate the PKIX TrustManager
     * @param filterPatterns list of regex patterns to match (empty list = PKIX-only)
     */
    public SubjectSanFilterTrustManager(X509TrustManager delegate, List<String> filterPatterns) {
        if (delegate == null) {
            throw new IllegalArgumentException("Delegate TrustManager cannot be null");
        }
        this.delegate = delegate;
        
        // Compile filter patterns; invalid regex entries are logged and skipped
        this.filterPatterns = new ArrayList<>();
        if (filterPatterns != null && !filterPatterns.isEmpty()) {
            for (String patternStr : filterPatterns) {
                if (patternStr != null && !patternStr.trim().isEmpty()) {
                    try {
                        Pattern pattern = Pattern.compile(patternStr.trim());
                        this.filterPatterns.add(pattern);
                        logger.debug("Compiled Subject/SAN filter pattern: {}", patternStr.trim());
                    } catch (PatternSyntaxException e) {
                        logger.warn("Invalid regex pattern in Subject/SAN filter (ignored): {} - {}", 
                                patternStr, e.getMessage());
                        // Continue with other patterns (fail gracefully per-pattern)
                    }
                }
            }
        }
        
        if (this.filterPatterns.isEmpty()) {
            logger.debug("No Subject/SAN filter patterns configured - all certificates passing PKIX validation will be accepted");
        } else {
            logger.info("Subject/SAN filter configured with {} pattern(s)", this.filterPatterns.size());
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkTrusted(chain, authType, "client", null, null);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkTrusted(chain, authType, "server", null, null);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
        checkTrusted(chain, authType, "client", null, engine);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
        checkTrusted(chain, authType, "server", null, engine);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
        checkTrusted(chain, authType, "client", socket, null);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
        checkTrusted(chain, authType, "server", socket, null);
    }

    /**
     * Core validation logic: PKIX first, then Subject/SAN filter (if configured).
     *
     * @param chain the certificate chain to validate
     * @param authType the authentication type
     * @param certType "client" or "server"
     * @param socket the handshake's socket, or null
     * @param engine the handshake's engine, or null
     * @throws CertificateException if PKIX validation fails OR filter rejects the certificate
     */
    private void checkTrusted(X509Certificate[] chain, String authType, String certType, Socket socket,
            SSLEngine engine) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("Certificate chain is empty");
        }

        logger.debug("Validating {} certificate chain with Subject/SAN filter", certType);

        // Step 1: Perform PKIX validation (delegate) - this MUST pass first; the delegate gets the
        // socket or engine, so it also checks the host name and algorithm constraints
        try {
            SslConfigUtil.checkTrusted(delegate, chain, authType, certType.equals("client"), socket, engine);
        } catch (CertificateException e) {
            logger.warn("PKIX validation failed for {} certificate: {}", certType, e.getMessage());
            throw e; // Reject immediately - do not proceed with filter
        }

        // Step 2: If no filter patterns configured, accept (PKIX-only mode)
        if (filterPatterns.isEmpty()) {
            X509Certificate leaf = chain[0];
            String subjectDN = leaf.getSubjectX500Principal().toString();
            logger.debug("PKIX validation passed for {} (no Subject/SAN filter patterns configured)", subjectDN);
            return;
        }

        // Step 3: Extract Subject DN and SAN values, match against filter patterns
        X509Certificate leaf = chain[0];
        String subjectDN = leaf.getSubjectX500Principal().toString();
        logger.debug("PKIX validation passed for {}, checking Subject/SAN filter", subjectDN);

        // Build list of values to check: Subject DN + all SAN values
        List<String> valuesToCheck = new ArrayList<>();
        valuesToCheck.add(subjectDN);
        
        try {
            String[] sans = X509CertUtil.getSubjectAlternativeNames(leaf);
            if (sans != null) {
                for (String san : sans) {
                    if (san != null && !san.trim().isEmpty()) {
                        valuesToCheck.add(san.trim());
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to extract SAN values from certificate: {}", e.getMessage());
            // Continue with just Subject DN if SAN extraction fails
        }

        // Check if any value matches any filter pattern
        boolean matched = false;
        String matchedValue = null;
        Pattern matchedPattern = null;

        for (String value : valuesToCheck) {
            for (Pattern pattern : filterPatterns) {
                if (pattern.matcher(value).find()) {
                    matched = true;
                    matchedValue = value;
                    matchedPattern = pattern;
                    break;
                }
            }
            if (matched) break;
        }

        if (!matched) {
            // No pattern matched - reject
            String valuesStr = String.join(", ", valuesToCheck);
            String patternsStr = filterPatterns.size() <= 3 ? 
                filterPatterns.toString() : 
                filterPatterns.subList(0, 3).toString() + " (and " + (filterPatterns.size() - 3) + " more)";
            
            logger.warn("Certificate rejected by Subject/SAN filter: No pattern matched. " +
                       "Values checked: [{}], Patterns: {}", valuesStr, patternsStr);
            
            throw new CertificateException(
                String.format("Certificate does not match any Subject/SAN filter pattern. " +
                            "Subject DN: %s, SAN values: %s. Configured patterns: %d pattern(s)",
                            subjectDN, 
                            valuesToCheck.size() > 1 ? String.join(", ", valuesToCheck.subList(1, valuesToCheck.size())) : "none",
                            filterPatterns.size()));
        }

        logger.info("Certificate accepted by Subject/SAN filter: {} matched pattern {}", 
                   matchedValue, matchedPattern.pattern());
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
