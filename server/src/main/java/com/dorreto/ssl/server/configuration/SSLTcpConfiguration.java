package com.dorreto.ssl.server.configuration;

import com.dorreto.ssl.server.controller.SSLSettingsController;
import com.dorreto.ssl.server.ssl.CustomX509KeyManager;
import com.dorreto.ssl.server.ssl.SslConfigUtil;
import com.dorreto.ssl.server.ssl.SslContextBuilder;
import com.mirth.connect.connectors.tcp.DefaultTcpConfiguration;
import com.mirth.connect.connectors.tcp.TcpDispatcher;
import com.mirth.connect.connectors.tcp.TcpReceiver;
import com.mirth.connect.donkey.server.channel.Connector;
import com.mirth.connect.plugins.ssl.SSLSettingsProperties;
import com.mirth.connect.server.controllers.ConfigurationController;
import com.mirth.connect.server.controllers.ControllerFactory;
import com.mirth.connect.util.MirthSSLUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * custom SSL-aware TCP configuration.
 *
 * extends DefaultTcpConfiguration with SSL/TLS support:
 * - server-side: creates ServerSocket with SSLServerSocketFactory
 * - client-side: creates SSLSocket with SSLSocketFactory
 * - SSL settings loaded via SSLSettingsController
 */
public class SSLTcpConfiguration extends DefaultTcpConfiguration {

    private static final Logger logger = LogManager.getLogger(SSLTcpConfiguration.class);

    private final ConfigurationController configurationController = ControllerFactory.getFactory()
            .createConfigurationController();

    /** cached SSL settings from connector config */
    private SSLSettingsProperties sslSettingProperties = null;

    /** SSL socket factory for client-side operations */
    private SSLSocketFactory socketFactory;

    /** SSL server socket factory for server-side operations */
    private SSLServerSocketFactory serverSocketFactory;

    @Override
    public void configureConnectorDeploy(final Connector connector) throws Exception {
        // Default setup runs first; the SSL factories built below are used later by the create
        // methods.
        super.configureConnectorDeploy(connector);

        if (connector instanceof TcpReceiver || connector instanceof TcpDispatcher) {
            // Cached on this instance and read on every socket creation; a later deploy overwrites
            // it.
            sslSettingProperties = SslConfigUtil.extractSslProperties(connector);

            // The factories stay unset here, and every create method falls back to the default
            // because isSslEnabled is false.
            if (!isSslEnabled()) {
                // SSL disabled: keep the default behaviour
                return;
            }

            final boolean isServerMode = connector instanceof TcpReceiver;
            final String logPrefix = connector.getChannelId() + "/" + (isServerMode ? "Receiver" : "Dispatcher");
            try {
                // Load SSL settings via controller
                final SSLSettingsController sslSettingsController = SSLSettingsController.getInstance();
                // isServerMode picks the receiver or dispatcher side of the settings.
                final Map<String, Object> map = sslSettingsController.extractSslSettings(sslSettingProperties,
                        isServerMode);
                final KeyStore keystore = (KeyStore) map.get("keystore");
                final String certAlias = (String) map.get("certAlias");
                final String certPassword = (String) map.get("certPassword");
                final KeyStore truststore = (KeyStore) map.get("truststore");

                // validate configuration before proceeding
                SslConfigUtil.validateConfig(isServerMode, keystore, truststore, sslSettingProperties);

                // build key managers with forced alias selection
                final KeyManager[] keyManagers = buildKeyManagers(keystore, certPassword, certAlias);

                // determine effective truststore based on per-source auth toggle
                final KeyStore effectiveTruststore = resolveTruststore(isServerMode, truststore,
                        sslSettingProperties);

                // build SSLContext based on role
                final SSLContext sslContext;
                // Both roles use the alias-forcing key managers; the truststore is null when the
                // matching validation toggle is off.
                if (isServerMode) {
                    sslContext = SslContextBuilder.buildForReceiver(keyManagers, effectiveTruststore,
                            sslSettingProperties, logPrefix);
                } else {
                    sslContext = SslContextBuilder.buildForDispatcher(keyManagers, effectiveTruststore,
                            sslSettingProperties, logPrefix);
                }

                // Both factories are taken from the same context whatever the role; only the one
                // that matches the connector is used.
                socketFactory = sslContext.getSocketFactory();
                serverSocketFactory = sslContext.getServerSocketFactory();

            } catch (Exception e) {
                // Every failure, unchecked ones included, reaches deploy as an IOException with
                // the cause kept.
                throw new java.io.IOException("SSL configuration failed: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        if (isSslEnabled()) {
            // The cast holds because the factory comes from an SSLContext; configuring before
            // accept makes the protocol, cipher and client-auth settings apply to each accepted
            // socket.
            final SSLServerSocket socket = (SSLServerSocket) serverSocketFactory.createServerSocket(port, backlog);
            configureSSLSocket(socket);
            return socket;
        }
        return super.createServerSocket(port, backlog);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException {
        if (isSslEnabled()) {
            final SSLServerSocket socket = (SSLServerSocket) serverSocketFactory.createServerSocket(port, backlog,
                    bindAddr);
            configureSSLSocket(socket);
            return socket;
        }
        return super.createServerSocket(port, backlog, bindAddr);
    }

    @Override
    public Socket createSocket() {
        if (isSslEnabled()) {
            try {
                // The socket is created unconnected, so protocols and ciphers are set before
                // connect and the first handshake.
                final SSLSocket socket = (SSLSocket) socketFactory.createSocket();
                configureSSLSocket(socket);
                return socket;
            } catch (IOException e) {
                logger.error("Failed to create SSL socket: {}", e.getMessage());
                // createSocket cannot throw checked exceptions, so the failure is rethrown
                // unchecked.
                throw new RuntimeException("Cannot create SSL socket", e);
            }
        }
        return super.createSocket();
    }

    @Override
    public Socket createResponseSocket() {
        // Response sockets come from the default configuration, not from the SSL factory.
        return super.createResponseSocket();
    }

    @Override
    public Map<String, Object> getSocketInformation(Socket socket) {
        Map<String, Object> result = super.getSocketInformation(socket);
        // Add SSL-specific info
        result.put("isSslEnabled", isSslEnabled());
        if (socket instanceof SSLSocket) {
            // getSession starts the handshake if it has not happened yet and blocks until it ends;
            // after a failed handshake the protocol reads "NONE".
            final SSLSession session = ((SSLSocket) socket).getSession();
            result.put("tlsProtocol", session.getProtocol());
        }
        return result;
    }

    /**
     * resolves the effective truststore for the SSLContext based on the per-source
     * validation toggle.
     *
     * receiver: the configured truststore if clientCertValidation is enabled, otherwise null.
     * dispatcher: the configured truststore if serverCertValidation is enabled, otherwise null.
     *
     * @return the truststore to pass to SSLContext init, or null
     */
    private KeyStore resolveTruststore(boolean isServerMode, KeyStore truststore, SSLSettingsProperties sslProps) {
        // The receiver checks clients and the dispatcher checks servers, each under its own
        // toggle.
        if (isServerMode) {
            return sslProps.isClientCertValidationEnabled() ? truststore : null;
        }
        return sslProps.isServerCertValidationEnabled() ? truststore : null;
    }

    /**
     * builds KeyManager array from keystore using KeyManagerFactory,
     * wrapping X509KeyManager with [CustomX509KeyManager] for alias forcing.
     */
    private KeyManager[] buildKeyManagers(KeyStore keystore, String certPassword, String certAlias)
            throws Exception {
        // No keystore means no key managers, so this side offers no certificate of its own.
        if (keystore == null) {
            return null;
        }
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keystore, certPassword != null ? certPassword.toCharArray() : null);
        KeyManager[] keyManagers = kmf.getKeyManagers();
        // Only the first key manager is kept and wrapped.
        if (keyManagers.length > 0 && keyManagers[0] instanceof X509KeyManager) {
            return new KeyManager[] { new CustomX509KeyManager((X509KeyManager) keyManagers[0], certAlias) };
        }
        // Thrown when the default factory yields no X509KeyManager; deploy reports it as an SSL
        // configuration failure.
        throw new IllegalStateException("No X509KeyManager available");
    }

    /**
     * Configures an SSL client socket with enabled protocols, cipher suites and host name check
     */
    private void configureSSLSocket(SSLSocket socket) {
        // Set enabled protocols when configured
        final String[] protocols = SslConfigUtil.getProtocolArray(sslSettingProperties);
        // An empty protocol array leaves the JSSE defaults in place instead of disabling every
        // protocol.
        if (protocols.length > 0) {
            socket.setEnabledProtocols(protocols);
        }
        // Set enabled cipher suites
        socket.setEnabledCipherSuites(
                MirthSSLUtil.getEnabledHttpsCipherSuites(configurationController.getHttpsCipherSuites()));
        // A validated server certificate must also name the host connected to; Trust All accepts
        // any certificate, so it is left out.
        if (sslSettingProperties.isServerCertValidationEnabled() && sslSettingProperties.isVerifyHostname()
                && !sslSettingProperties.getValidationModeEnum().isTrustAll()) {
            final SSLParameters parameters = socket.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(parameters);
        }
    }

    /**
     * Configures an SSL server socket with enabled protocols, cipher suites,
     * and client auth settings
     */
    private void configureSSLSocket(SSLServerSocket socket) {
        // Set enabled protocols when configured
        final String[] protocols = SslConfigUtil.getProtocolArray(sslSettingProperties);
        // The same empty-array rule as the client socket applies; client auth below is required
        // only when clientCertValidation is enabled, and never when the settings are null.
        if (protocols.length > 0) {
            socket.setEnabledProtocols(protocols);
        }
        // Set enabled cipher suites
        socket.setEnabledCipherSuites(
                MirthSSLUtil.getEnabledHttpsCipherSuites(configurationController.getHttpsCipherSuites()));

        // clientAuth on server socket, gated by receiver per-source clientCertValidation toggle
        socket.setNeedClientAuth(
                sslSettingProperties != null && sslSettingProperties.isClientCertValidationEnabled());
    }

    /**
     * Check if SSL is enabled for this connector
     */
    private boolean isSslEnabled() {
        // This is also false before configureConnectorDeploy has run, so until then the create
        // methods return default sockets.
        return sslSettingProperties != null && sslSettingProperties.isSslEnabled();
    }
}
