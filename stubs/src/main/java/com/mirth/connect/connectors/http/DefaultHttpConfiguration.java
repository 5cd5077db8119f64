// Stand-in for the host engine's DefaultHttpConfiguration, written from the plug-in's callers: the
// plain (non-TLS) HTTP setup.
package com.mirth.connect.connectors.http;

import com.mirth.connect.donkey.model.channel.ConnectorPluginProperties;
import com.mirth.connect.donkey.server.channel.Connector;

import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Registers only the plain socket factory under "http", adding nothing for https, and gives a
 * receiver one non-TLS Jetty connector using its host, port, timeout and name.
 */
public class DefaultHttpConfiguration {
    public void configureConnectorDeploy(Connector connector) throws Exception {
        if (connector instanceof HttpDispatcher) {
            configureSocketFactoryRegistry(null, ((HttpDispatcher) connector).getSocketFactoryRegistry());
        }
    }

    /** Adds a plain HTTP connector on the receiver's host and port. */
    public void configureReceiver(HttpReceiver connector) throws Exception {
        ServerConnector plain = new ServerConnector(connector.getServer());
        plain.setIdleTimeout(connector.getTimeout());
        plain.setName(connector.getSourceName());
        plain.setHost(connector.getHost());
        plain.setPort(connector.getPort());
        connector.getServer().addConnector(plain);
    }

    public void configureSocketFactoryRegistry(ConnectorPluginProperties properties, RegistryBuilder<ConnectionSocketFactory> registry) throws Exception {
        registry.register("http", PlainConnectionSocketFactory.getSocketFactory());
    }
}
