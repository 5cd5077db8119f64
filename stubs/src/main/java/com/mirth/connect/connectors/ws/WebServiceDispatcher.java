// Stand-in for the host engine's WebServiceDispatcher, written from the plug-in's callers: sends
// with the SSL socket factory the saved configuration put into the request context, or through
// its socket factory registry.
package com.mirth.connect.connectors.ws;

import com.mirth.connect.connectors.http.HttpDispatcher;
import com.mirth.connect.donkey.model.channel.ConnectorProperties;
import com.mirth.connect.donkey.server.channel.Connector;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;

public class WebServiceDispatcher extends Connector {
    private final RegistryBuilder<ConnectionSocketFactory> registry = HttpDispatcher.newRegistry();
    private DefaultWebServiceConfiguration configuration;

    public WebServiceDispatcher(String channelId, ConnectorProperties properties) {
        super(channelId, properties);
    }

    public RegistryBuilder<ConnectionSocketFactory> getSocketFactoryRegistry() {
        return registry;
    }

    public void deploy() throws Exception {
        configuration = createConfiguration("WS", "wsConfigurationClass", DefaultWebServiceConfiguration.class,
                DefaultWebServiceConfiguration.class);
        configuration.configureConnectorDeploy(this);
    }

    /**
     * POSTs the body as a web service call: the configuration fills the request context, and its
     * SSL socket factory, if any, carries the connection. Returns the response body.
     */
    public String send(String url, String body, WebServiceDispatcherProperties properties) throws Exception {
        if (configuration == null) {
            deploy();
        }
        Map<String, Object> requestContext = new HashMap<>();
        configuration.configureDispatcher(this, properties, requestContext);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        Object factory = requestContext.get("com.sun.xml.ws.transport.https.client.SSLSocketFactory");
        if (connection instanceof HttpsURLConnection && factory instanceof SSLSocketFactory) {
            ((HttpsURLConnection) connection).setSSLSocketFactory((SSLSocketFactory) factory);
        }
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** POSTs the body through a client built from the socket factory registry (deploying first if needed). */
    public String sendThroughRegistry(String url, String body) throws Exception {
        if (configuration == null) {
            deploy();
        }
        return HttpDispatcher.post(registry, url, body);
    }
}
