// Stand-in for the host engine's HttpDispatcher, written from the plug-in's callers: posts through
// a client built from its socket factory registry after the saved HTTP configuration deployed it.
package com.mirth.connect.connectors.http;

import com.mirth.connect.donkey.model.channel.ConnectorProperties;
import com.mirth.connect.donkey.server.channel.Connector;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

public class HttpDispatcher extends Connector {
    private final RegistryBuilder<ConnectionSocketFactory> registry = newRegistry();
    private DefaultHttpConfiguration configuration;

    public HttpDispatcher(String channelId, ConnectorProperties properties) {
        super(channelId, properties);
    }

    public RegistryBuilder<ConnectionSocketFactory> getSocketFactoryRegistry() {
        return registry;
    }

    public void deploy() throws Exception {
        configuration = createConfiguration("HTTP", "httpConfigurationClass", DefaultHttpConfiguration.class, DefaultHttpConfiguration.class);
        configuration.configureConnectorDeploy(this);
    }

    /** POSTs the body to the url (deploying first if needed) and returns the response body. */
    public String send(String url, String body) throws Exception {
        if (configuration == null) {
            deploy();
        }
        return post(registry, url, body);
    }

    /** A registry holding the plain "http" and the JVM-default "https" socket factories. */
    public static RegistryBuilder<ConnectionSocketFactory> newRegistry() {
        return RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", SSLConnectionSocketFactory.getSocketFactory());
    }

    /** POSTs through a client built from the registry and returns the response body. */
    public static String post(RegistryBuilder<ConnectionSocketFactory> registry, String url, String body) throws IOException {
        RequestConfig timeouts = RequestConfig.custom().setConnectTimeout(30000).setSocketTimeout(30000).build();
        try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(new PoolingHttpClientConnectionManager(registry.build()))
                .setDefaultRequestConfig(timeouts).build()) {
            HttpPost post = new HttpPost(url);
            post.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
            try (CloseableHttpResponse response = client.execute(post)) {
                return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            }
        }
    }
}
