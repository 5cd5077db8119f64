// Stand-in for the host engine's WebServiceReceiver, written from the plug-in's callers: binds and
// starts the server the saved configuration set, answering each request with the body it received.
package com.mirth.connect.connectors.ws;

import com.mirth.connect.donkey.model.channel.ConnectorProperties;
import com.mirth.connect.donkey.server.channel.Connector;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class WebServiceReceiver extends Connector {
    private final String host;
    private final int port;
    private HttpServer server;

    public WebServiceReceiver(String channelId, ConnectorProperties properties, String host, int port) {
        super(channelId, properties);
        this.host = host;
        this.port = port;
    }

    public void setServer(HttpServer server) {
        this.server = server;
    }

    /** Deploys and configures through the saved configuration, then binds and starts the server. */
    public void start() throws Exception {
        DefaultWebServiceConfiguration configuration = createConfiguration("WS", "wsConfigurationClass",
                DefaultWebServiceConfiguration.class, DefaultWebServiceConfiguration.class);
        configuration.configureConnectorDeploy(this);
        configuration.configureReceiver(this);
        server.bind(new InetSocketAddress(host, port), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public int getLocalPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
