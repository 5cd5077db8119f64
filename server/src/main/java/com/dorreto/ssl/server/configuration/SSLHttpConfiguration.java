/*
 * Adds TLS to HTTP connectors, choosing between TLS and the inherited plain behaviour from each
 * connector's SSL settings. Dispatchers get an "https" socket factory in their connection registry
 * at deploy time, and receivers get a Jetty TLS connector added to their embedded server. Both
 * paths read key and trust material from SSLSettingsController, validate it through SslConfigUtil,
 * then limit protocols to the connector's settings and cipher suites to the server-wide list.
 * Client certificates are handled only when the matching per-connector toggle is on.
 */
package com.dorreto.ssl.server.configuration;

import com.dorreto.ssl.server.controller.SSLSettingsController;
import com.dorreto.ssl.server.ssl.SslConfigUtil;
import com.dorreto.ssl.server.ssl.SslContextBuilder;
import com.mirth.connect.connectors.http.DefaultHttpConfiguration;
import com.mirth.connect.connectors.http.HttpDispatcher;
import com.mirth.connect.connectors.http.HttpReceiver;
import com.mirth.connect.donkey.model.channel.ConnectorPluginProperties;
import com.mirth.connect.donkey.server.channel.Connector;
import com.mirth.connect.plugins.ssl.SSLSettingsProperties;
import com.mirth.connect.server.controllers.ConfigurationController;
import com.mirth.connect.server.controllers.ControllerFactory;
import com.mirth.connect.util.MirthSSLUtil;

import java.net.Socket;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.ssl.PrivateKeyDetails;
import org.apache.http.ssl.PrivateKeyStrategy;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * custom SSL-aware HTTP configuration.
 *
 * extends DefaultHttpConfiguration:
 * - HTTPS dispatch: SSL-aware SocketFactoryRegistry
 * - HTTPS receive: Jetty SslConnectionFactory
 * - SSL settings via SSLSettingsController
 * - build strategy selection via SslConfigUtil / SslContextBuilder
 */
public class SSLHttpConfiguration extends DefaultHttpConfiguration {
    private static final Logger logger = LogManager.getLogger(SSLHttpConfiguration.class);

    /**
     * Source of the server-wide HTTPS cipher suite list, used by both the receiver and dispatcher
     * paths.
     */
    private final ConfigurationController configurationController = ControllerFactory.getFactory().createConfigurationController();

    @Override
    public void configureConnectorDeploy(final Connector connector) throws Exception {
        // Only dispatchers are handled here; receivers are set up in configureReceiver.
        if (connector instanceof HttpDispatcher) {
            // The dispatcher's socket factory registry is configured from its SSL settings
            final SSLSettingsProperties sslProps = SslConfigUtil.extractSslProperties(connector);

            final RegistryBuilder<ConnectionSocketFactory> registry = ((HttpDispatcher) connector).getSocketFactoryRegistry();
            // Fills the dispatcher's own registry in place, so the "https" factory registered
            // below is the one its client connections use.
            configureSocketFactoryRegistry(sslProps, registry);
        }
    }

    /**
     * overrides receiver config for SSL-aware server with client cert support (mTLS).
     * behaviour:
     * - SSL disabled      → fall through to DefaultHttpConfiguration
     * - SSL enabled + clientAuth=false → one-way TLS using the configured keystore
     * - SSL enabled + clientAuth=true  → pre-build SSLContext, inject via ssl.setSslContext()
     */
    @Override
    public void configureReceiver(final HttpReceiver connector) throws Exception {
        final SSLSettingsProperties sslProps = SslConfigUtil.extractSslProperties(connector);

        // With no SSL properties or SSL turned off, the inherited plain HTTP receiver is built and
        // nothing below runs.
        if (sslProps == null || !sslProps.isSslEnabled()) {
            super.configureReceiver(connector);
            return;
        }

        final HttpConfiguration httpConfig = buildJettyHttpConfig();
        final SSLSettingsController sslSettingsController = SSLSettingsController.getInstance();
        // The true flag requests receiver-side settings; the dispatcher path passes false.
        final Map<String, Object> map = sslSettingsController.extractSslSettings(sslProps, true);
        final KeyStore keystore = (KeyStore) map.get("keystore");
        final String certAlias = (String) map.get("certAlias");
        final String certPassword = (String) map.get("certPassword");
        final KeyStore truststore = (KeyStore) map.get("truststore");

        // Validate configuration before proceeding
        SslConfigUtil.validateConfig(true, keystore, truststore, sslProps);

        final SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStore(keystore);
        ssl.setCertAlias(certAlias);
        // The key password unlocks the entry chosen by certAlias; without client auth, Jetty
        // builds its own context from these three values.
        ssl.setKeyManagerPassword(certPassword);

        // Require client certificates and inject a pre-built SSLContext
        if (sslProps.isClientCertValidationEnabled()) {
            // Connections that present no client certificate fail the handshake instead of
            // reaching the HTTP layer.
            ssl.setNeedClientAuth(true);

            final String logPrefix = connector.getChannelId() + "/Receiver";
            // Key managers are built from the whole keystore, so alias selection in this branch
            // rests with the KeyManager and the context from SslContextBuilder, not with
            // setCertAlias.
            final KeyManager[] kms = buildKeyManagers(keystore, certPassword);
            final SSLContext ctx = SslContextBuilder.buildForReceiver(kms, truststore, sslProps, logPrefix);

            // The injected context takes the place of the one Jetty would build from the keystore
            // fields above, so its trust material decides which client certificates pass.
            ssl.setSslContext(ctx);
        }

        // Force HTTPS: scheme, port, and SNI host check disabled
        httpConfig.setSecureScheme("https");
        // Marks requests on this connector as secure on the receiver's own port.
        httpConfig.setSecurePort(connector.getPort());

        final SecureRequestCustomizer secureCustomizer = new SecureRequestCustomizer();
        // Without this, Jetty's customizer can reject a request whose SNI host does not match the
        // server certificate.
        secureCustomizer.setSniHostCheck(false);
        httpConfig.addCustomizer(secureCustomizer);

        // Clears Jetty's default exclusion lists so only the include lists set next decide the
        // protocols and cipher suites.
        ssl.setExcludeProtocols(new String[0]);
        ssl.setExcludeCipherSuites(new String[0]);

        // Apply TLS protocol filter from the SSL settings
        ssl.setIncludeProtocols(MirthSSLUtil.getEnabledHttpsProtocols(
                SslConfigUtil.getProtocolArray(sslProps)));

        ssl.setIncludeCipherSuites(MirthSSLUtil.getEnabledHttpsCipherSuites(
                configurationController.getHttpsCipherSuites()));

        // Factory order matters: TLS is unwrapped first and handed to the factory named
        // "HTTP/1.1", which must match the HttpConnectionFactory that follows.
        final ServerConnector sslConnector = new ServerConnector(connector.getServer(),
                new ConnectionFactory[] { new SslConnectionFactory(ssl, HttpVersion.HTTP_1_1.asString()), new HttpConnectionFactory(httpConfig) });
        sslConnector.setIdleTimeout(connector.getTimeout());
        sslConnector.setName(connector.getSourceName());
        sslConnector.setHost(connector.getHost());
        sslConnector.setPort(connector.getPort());

        // The TLS connector is added to the receiver's server; this method does not start the
        // server.
        connector.getServer().addConnector(sslConnector);
    }

    @Override
    public void configureSocketFactoryRegistry(ConnectorPluginProperties props, RegistryBuilder<ConnectionSocketFactory> registry) throws Exception {
        // Receivers and dispatchers both pass SSL settings here, so the cast assumes that type.
        final SSLSettingsProperties sslProps = (SSLSettingsProperties) props;

        if (sslProps != null && sslProps.isSslEnabled()) {
            final SSLSettingsController sslSettingsController = SSLSettingsController.getInstance();

            // False requests dispatcher-side settings.
            final Map<String, Object> map = sslSettingsController.extractSslSettings(sslProps, false);
            final KeyStore keystore = (KeyStore) map.get("keystore");
            final String certAlias = (String) map.get("certAlias");
            final String certPassword = (String) map.get("certPassword");
            final KeyStore truststore = (KeyStore) map.get("truststore");

            // Validate configuration before proceeding
            SslConfigUtil.validateConfig(false, keystore, truststore, sslProps);

            SSLContext sslContext = null;

            // Choose the SSLContext build strategy
            if (SslConfigUtil.shouldUseApacheBuilder(sslProps)) {
                // Apache Builder with forced alias selection for TLS client cert negotiation
                sslContext = buildWithApacheBuilder(keystore, certAlias, certPassword, truststore, sslProps);
            } else {
                // Custom builder; key managers only when the client certificate is enabled
                KeyManager[] kms = null;
                // Key material is loaded only when the optional client certificate is on;
                // otherwise kms stays null and the context presents no client certificate.
                if (sslProps.isClientCertOptionalEnabled()) {
                    kms = buildKeyManagers(keystore, certPassword);
                }
                sslContext = SslContextBuilder.buildForDispatcher(kms, truststore, sslProps, "HttpDispatcher");
            }

            final String[] enabledProtocols = MirthSSLUtil.getEnabledHttpsProtocols(SslConfigUtil.getProtocolArray(sslProps));
            final String[] enabledCipherSuites = MirthSSLUtil.getEnabledHttpsCipherSuites(configurationController.getHttpsCipherSuites());

            // With hostname checking off, any host name is accepted once the certificate chain
            // itself passes.
            final HostnameVerifier hostnameVerifier = sslProps.isVerifyHostname() ? new DefaultHostnameVerifier() : NoopHostnameVerifier.INSTANCE;

            // Replaces any "https" entry already in the registry, so outgoing HTTPS uses this
            // context, protocol list, cipher list and verifier.
            registry.register("https", new SSLConnectionSocketFactory(sslContext, enabledProtocols, enabledCipherSuites, hostnameVerifier));
        } else {
            // SSL off or no properties: the inherited registry setup applies.
            super.configureSocketFactoryRegistry(props, registry);
        }
    }

    /**
     * builds SSLContext using Apache Builder, forcing the configured alias for the client
     * certificate when it is enabled.
     */
    private SSLContext buildWithApacheBuilder(KeyStore keystore, String certAlias, String certPassword, KeyStore truststore, SSLSettingsProperties sslProps)
            throws Exception {
        final SSLContextBuilder builder = SSLContexts.custom();

        // Cert alias override: force our selected alias in handshake
        if (sslProps.isClientCertOptionalEnabled()) {
            // The strategy ignores the aliases offered for the handshake and always returns
            // certAlias, so the server always receives that entry's certificate.
            builder.loadKeyMaterial(keystore, certPassword.toCharArray(), new PrivateKeyStrategy() {
                @Override
                public String chooseAlias(final Map<String, PrivateKeyDetails> aliases, final Socket socket) {
                    return certAlias;
                }
            });
        }

        // Trust material from the configured truststore
        builder.loadTrustMaterial(truststore, null);

        // Logged each time a dispatcher context is built this way.
        logger.info("HttpDispatcher SSL configured with PKIX Chain Validation mode (revocation disabled)");
        return builder.build();
    }

    /**
     * builds KeyManager array from keystore.
     */
    private KeyManager[] buildKeyManagers(KeyStore keystore, String certPassword)
            throws Exception {
        // The platform default algorithm is used; init fails if the password does not unlock the
        // keys.
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // A null password is passed through as null instead of an empty char array.
        kmf.init(keystore, certPassword != null ? certPassword.toCharArray() : null);
        return kmf.getKeyManagers();
    }

    /**
     * builds Jetty HttpConfiguration for SSL connectors.
     */
    private HttpConfiguration buildJettyHttpConfig() {
        final HttpConfiguration httpConfig = new HttpConfiguration();
        // Keeps the Jetty version out of response headers and leaves out X-Powered-By.
        httpConfig.setSendServerVersion(false);
        httpConfig.setSendXPoweredBy(false);
        return httpConfig;
    }
}
