package com.dorreto.ssl.server.ssl;

import com.dorreto.ssl.shared.model.RevocationMode;
import com.dorreto.ssl.shared.model.ValidationMode;
import com.mirth.connect.donkey.model.channel.ConnectorPluginProperties;
import com.mirth.connect.donkey.model.channel.ConnectorProperties;
import com.mirth.connect.donkey.server.channel.Connector;
import com.mirth.connect.plugins.ssl.SSLSettingsProperties;

import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Utility for extracting and validating SSL configuration from Mirth Connect
 * connectors.
 *
 * <ul>
 *   <li>Extract SSL settings from connector properties</li>
 *   <li>Validate SSL configuration (keystore/truststore requirements)</li>
 *   <li>Determine whether the Apache HttpClient fast path can be used</li>
 *   <li>Extract TLS protocol versions as a String array</li>
 *   <li>Run a wrapped trust manager's check with the handshake's socket or engine</li>
 * </ul>
 */
public class SslConfigUtil {

    private SslConfigUtil() {
    }

    /**
     * Extracts SSL settings from connector properties.
     *
     * @param connector
     *            The connector to extract from
     * 
     * @return A defensive copy of SSL properties, or null if not present
     */
    public static SSLSettingsProperties extractSslProperties(Connector connector) {
        ConnectorProperties props = connector.getConnectorProperties();
        if (props == null) {
            return null;
        }

        Set<ConnectorPluginProperties> pluginProps = props.getPluginProperties();
        if (pluginProps == null) {
            return null;
        }

        return pluginProps.stream().filter(p -> p instanceof SSLSettingsProperties)
                .map(p -> new SSLSettingsProperties((SSLSettingsProperties) p)).findFirst().orElse(null);
    }

    /**
     * Validates SSL configuration based on enabled features. This is a fast-fail
     * according connector mode.
     *
     * @param isServerMode
     *            Whether the connector is in listener (server) mode
     * @param keystore
     *            Keystore to validate (may be null)
     * @param truststore
     *            Truststore to validate (may be null)
     * @param sslProps
     *            SSL properties defining feature states
     */
    public static void validateConfig(boolean isServerMode, KeyStore keystore, KeyStore truststore,
            SSLSettingsProperties sslProps) {
        if (isServerMode) {
            if (keystore == null) {
                throw new IllegalStateException("Keystore is required for server mode.");
            }
            if (sslProps.isClientCertValidationEnabled() && truststore == null) {
                throw new IllegalStateException(
                        "Truststore is required when Client Certificate Validation is enabled in server mode.");
            }
        } else {
            if (sslProps.isServerCertValidationEnabled() && truststore == null) {
                throw new IllegalStateException(
                        "Truststore is required when Server Certificate Validation is enabled in client mode.");
            }
            if (sslProps.isClientCertOptionalEnabled() && keystore == null) {
                throw new IllegalStateException(
                        "Keystore is required when Client Certificate (Optional) is enabled in client mode.");
            }
        }
    }

    /**
     * Checks whether the SSL configuration qualifies for the Apache HttpClient fast
     * path. The fast path is applicable when standard PKIX chain validation
     * suffices — no enhanced validation modes, no SAN filtering, and no revocation
     * checking.
     *
     * @param sslProps
     *            SSL properties to evaluate
     *
     * @return true if the Apache fast path can be used
     */
    public static boolean shouldUseApacheBuilder(SSLSettingsProperties sslProps) {
        if (!sslProps.isServerCertValidationEnabled()) {
            return false;
        }
        ValidationMode mode = sslProps.getValidationModeEnum();
        if (mode != null && mode != ValidationMode.PKIX_CHAIN) {
            return false;
        }
        RevocationMode revocationMode = sslProps.getRevocationModeEnum();
        if (revocationMode != null && revocationMode != RevocationMode.DISABLED) {
            return false;
        }
        List<String> filterPatterns = sslProps.getSubjectSanFilterPatterns();
        if (filterPatterns != null && !filterPatterns.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Extracts the configured TLS protocol versions as a String array. Returns empty
     * array if no protocols are enabled.
     *
     * @param sslProps
     *            SSL properties containing protocol settings
     * @return Array of enabled TLS protocol version strings (e.g.,
     *         ["TLSv1.2","TLSv1.3"])
     */
    public static String[] getProtocolArray(SSLSettingsProperties sslProps) {
        List<String> protocols = new ArrayList<>();
        if (sslProps.isTls11())
            protocols.add("TLSv1.1");
        if (sslProps.isTls12())
            protocols.add("TLSv1.2");
        if (sslProps.isTls13())
            protocols.add("TLSv1.3");
        return protocols.toArray(new String[0]);
    }

    /**
     * Runs the delegate's check with the handshake's socket or engine when the delegate takes
     * one, so it also checks the peer's host name (when the connection asks for it) and the
     * connection's algorithm constraints. Without either, the plain check runs.
     */
    public static void checkTrusted(X509TrustManager delegate, X509Certificate[] chain, String authType,
            boolean client, Socket socket, SSLEngine engine) throws CertificateException {
        if (delegate instanceof X509ExtendedTrustManager && (socket != null || engine != null)) {
            X509ExtendedTrustManager extended = (X509ExtendedTrustManager) delegate;
            if (client && socket != null) {
                extended.checkClientTrusted(chain, authType, socket);
            } else if (client) {
                extended.checkClientTrusted(chain, authType, engine);
            } else if (socket != null) {
                extended.checkServerTrusted(chain, authType, socket);
            } else {
                extended.checkServerTrusted(chain, authType, engine);
            }
        } else if (client) {
            delegate.checkClientTrusted(chain, authType);
        } else {
            delegate.checkServerTrusted(chain, authType);
        }
    }
}
