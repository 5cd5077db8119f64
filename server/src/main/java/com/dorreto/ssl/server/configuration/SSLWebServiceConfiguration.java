/*
 * Sets up SSL for web service connectors from each connector's SSL settings, falling back to the
 * parent's defaults when the settings are absent or SSL is off. For a dispatcher, deploy builds an
 * SSLContext, then registers an HTTPS socket factory with filtered protocols, ciphers and a
 * hostname verifier. That context and those filtered lists are kept in fields so
 * configureDispatcher can later put a matching socket factory into the request context. For a
 * receiver, a context built with the server key is attached to a new HttpsServer, whose
 * configurator applies protocols, ciphers and client-auth. Keystores, alias, password and
 * truststore all come from SSLSettingsController.extractSslSettings.
 */
package com.dorreto.ssl.server.configuration;

import com.dorreto.ssl.server.controller.SSLSettingsController;
import com.dorreto.ssl.server.ssl.SslConfigUtil;
import com.dorreto.ssl.server.ssl.SslContextBuilder;
import com.mirth.connect.connectors.ws.DefaultWebServiceConfiguration;
import com.mirth.connect.connectors.ws.SSLSocketFactoryWrapper;
import com.mirth.connect.connectors.ws.WebServiceDispatcher;
import com.mirth.connect.connectors.ws.WebServiceDispatcherProperties;
import com.mirth.connect.connectors.ws.WebServiceReceiver;
import com.mirth.connect.donkey.server.channel.Connector;
import com.mirth.connect.plugins.ssl.SSLSettingsProperties;
import com.mirth.connect.server.controllers.ConfigurationController;
import com.mirth.connect.server.controllers.ControllerFactory;
import com.mirth.connect.util.MirthSSLUtil;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.ssl.PrivateKeyDetails;
import org.apache.http.ssl.PrivateKeyStrategy;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSLWebServiceConfiguration extends DefaultWebServiceConfiguration {
    
    private static final Logger logger = LogManager.getLogger(SSLWebServiceConfiguration.class);
    
    private final ConfigurationController configurationController = ControllerFactory.getFactory().createConfigurationController();
    
    /**
     * Shared state: configureConnectorDeploy sets all three fields, configureReceiver sets only
     * the context, and configureDispatcher reads them. Until one of the first two has built a
     * context on this instance, the dispatcher keeps the parent's default behaviour.
     */
    private SSLContext sslContext;
    private String[] enabledProtocols;
    private String[] enabledCipherSuites;
    
    @Override
    public void configureConnectorDeploy(Connector connector) throws Exception {
        // Only dispatchers are handled here. Any other connector returns at once, without the
        // parent's deploy step.
        if (!(connector instanceof WebServiceDispatcher)) {
            return;
        }
        
        SSLSettingsProperties sslProps = SslConfigUtil.extractSslProperties(connector);
        // With no SSL settings or SSL disabled, the parent handles deploy and the fields are left
        // as they were.
        if (sslProps == null || !sslProps.isSslEnabled()) {
            super.configureConnectorDeploy(connector);
            return;
        }
        
        sslContext = buildDispatcherSslContext(sslProps);
        
        String[] sslProtocols = SslConfigUtil.getProtocolArray(sslProps);
        // With hostname verification off, the no-op verifier accepts any host name the server
        // presents.
        HostnameVerifier hostnameVerifier = sslProps.isVerifyHostname()
                ? new DefaultHostnameVerifier() : NoopHostnameVerifier.INSTANCE;
        
        // The configured protocols and the server-wide cipher list are narrowed to those enabled
        // for HTTPS. The results are stored so configureDispatcher can apply the same lists.
        enabledProtocols = MirthSSLUtil.getEnabledHttpsProtocols(sslProtocols);
        enabledCipherSuites = MirthSSLUtil.getEnabledHttpsCipherSuites(configurationController.getHttpsCipherSuites());
        
        // Registered under the "https" scheme in this dispatcher's registry, so HTTPS requests
        // sent through it use this context, these protocols and ciphers, and the chosen verifier.
        SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(
                sslContext,
                enabledProtocols,
                enabledCipherSuites,
                hostnameVerifier);
        
        ((WebServiceDispatcher) connector).getSocketFactoryRegistry().register("https", sslConnectionSocketFactory);
    }
    
    @Override
    public void configureReceiver(WebServiceReceiver connector) throws Exception {
        SSLSettingsProperties sslProps = SslConfigUtil.extractSslProperties(connector);
        if (sslProps == null || !sslProps.isSslEnabled()) {
            super.configureReceiver(connector);
            return;
        }
        
        // The channel id is passed on inside a label, e.g. channel "abc" gives "abc/Receiver".
        sslContext = buildReceiverSslContext(sslProps, connector.getChannelId());
        
        // The server is created unbound and only handed to the connector at the end of this
        // method.
        HttpsServer httpsServer = HttpsServer.create();
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
            @Override
            public void configure(HttpsParameters params) {
                // The engine is used only to obtain default SSLParameters, which are then
                // overwritten below.
                SSLEngine engine = getSSLContext().createSSLEngine();
                
                // Protocols and ciphers are computed again on every configure call, from the
                // captured settings and the current server cipher list.
                String[] protocols = MirthSSLUtil.getEnabledHttpsProtocols(
                        SslConfigUtil.getProtocolArray(sslProps));
                String[] ciphers = MirthSSLUtil.getEnabledHttpsCipherSuites(
                        configurationController.getHttpsCipherSuites());
                
                SSLParameters sslParams = engine.getSSLParameters();
                sslParams.setProtocols(protocols);
                sslParams.setCipherSuites(ciphers);
                // When client certificate validation is on, a client that sends no certificate
                // fails the handshake.
                sslParams.setNeedClientAuth(sslProps.isClientCertValidationEnabled());
                
                params.setSSLParameters(sslParams);
                
                logger.debug("[DEBUG] Protocols: {}", Arrays.toString(protocols));
                logger.debug("[DEBUG] Ciphers: {}", Arrays.toString(ciphers));
                logger.debug("[DEBUG] Client cert validation enabled: {}",
                        sslProps.isClientCertValidationEnabled());
            }
        });
        
        connector.setServer(httpsServer);
    }
    
    @Override
    public void configureDispatcher(WebServiceDispatcher connector,
            WebServiceDispatcherProperties connectorProperties,
            Map<String, Object> requestContext) throws Exception {
        
        // A null context means no SSL context has been built on this instance, so the parent's
        // default setup is used.
        if (sslContext == null) {
            super.configureDispatcher(connector, connectorProperties, requestContext);
            return;
        }
        
        SSLSocketFactoryWrapper wrapper = new SSLSocketFactoryWrapper(
                sslContext.getSocketFactory(),
                enabledProtocols,
                enabledCipherSuites);
        
        // The same wrapper is stored under the JDK-bundled JAX-WS key and the standalone JAX-WS
        // runtime key, so whichever runtime runs the call finds it.
        requestContext.put("com.sun.xml.internal.ws.transport.https.client.SSLSocketFactory", wrapper);
        requestContext.put("com.sun.xml.ws.transport.https.client.SSLSocketFactory", wrapper);
    }
    
    private SSLContext buildReceiverSslContext(SSLSettingsProperties sslProps, String channelId) throws Exception {
        SSLSettingsController sslSettingsController = SSLSettingsController.getInstance();
        // Server mode: the keystore is always loaded and trimmed to the one certificate alias. A
        // truststore is returned only when client certificate validation is on.
        Map<String, Object> map = sslSettingsController.extractSslSettings(sslProps, true);
        
        KeyStore keystore = (KeyStore) map.get("keystore");
        String certPassword = (String) map.get("certPassword");
        KeyStore truststore = (KeyStore) map.get("truststore");
        
        SslConfigUtil.validateConfig(true, keystore, truststore, sslProps);
        
        KeyManager[] keyManagers = buildKeyManagers(keystore, certPassword);
        // With client certificate validation off, no truststore is passed, even though one may be
        // configured.
        KeyStore effectiveTruststore = sslProps.isClientCertValidationEnabled() ? truststore : null;
        
        return SslContextBuilder.buildForReceiver(
                keyManagers, effectiveTruststore, sslProps, channelId + "/Receiver");
    }
    
    private SSLContext buildDispatcherSslContext(SSLSettingsProperties sslProps) throws Exception {
        SSLSettingsController sslSettingsController = SSLSettingsController.getInstance();
        // Client mode: the truststore is present only with server certificate validation on, and
        // the keystore only with the optional client certificate on; otherwise each is null.
        Map<String, Object> map = sslSettingsController.extractSslSettings(sslProps, false);
        
        KeyStore keystore = (KeyStore) map.get("keystore");
        String certAlias = (String) map.get("certAlias");
        String certPassword = (String) map.get("certPassword");
        KeyStore truststore = (KeyStore) map.get("truststore");
        
        SslConfigUtil.validateConfig(false, keystore, truststore, sslProps);
        
        KeyStore effectiveTruststore = sslProps.isServerCertValidationEnabled() ? truststore : null;
        
        KeyManager[] keyManagers = null;
        // When shouldUseApacheBuilder says so, HttpClient's builder makes the context and the
        // steps below are skipped.
        if (SslConfigUtil.shouldUseApacheBuilder(sslProps)) {
            return buildWithApacheBuilder(keystore, certAlias, certPassword, truststore, sslProps);
        }
        
        // Key managers are built only when a client certificate is to be offered; null means the
        // context presents no client certificate.
        keyManagers = sslProps.isClientCertOptionalEnabled()
                ? buildKeyManagers(keystore, certPassword) : null;
        
        return SslContextBuilder.buildForDispatcher(
                keyManagers, effectiveTruststore, sslProps, "WebServiceDispatcher");
    }
    
    private KeyManager[] buildKeyManagers(KeyStore keystore, String certPassword) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // extractSslSettings left only one entry in the keystore, so this single password only has
        // to unlock that certificate's key.
        kmf.init(keystore, certPassword != null ? certPassword.toCharArray() : null);
        return kmf.getKeyManagers();
    }
    
    private SSLContext buildWithApacheBuilder(KeyStore keystore, String certAlias, String certPassword,
            KeyStore truststore, SSLSettingsProperties sslProps) throws Exception {
        SSLContextBuilder builder = SSLContexts.custom();
        
        if (sslProps.isClientCertOptionalEnabled()) {
            // The strategy ignores the aliases offered during the handshake and always returns the
            // configured alias.
            builder.loadKeyMaterial(keystore, certPassword.toCharArray(), new PrivateKeyStrategy() {
                @Override
                public String chooseAlias(Map<String, PrivateKeyDetails> aliases, Socket socket) {
                    return certAlias;
                }
            });
        }
        
        builder.loadTrustMaterial(truststore, null);
        logger.info("WebServiceDispatcher SSL configured with PKIX Chain Validation mode (revocation disabled)");
        
        return builder.build();
    }
}
