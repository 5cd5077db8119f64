// Stand-in for the host engine's HttpReceiver, written from the plug-in's callers: a Jetty server
// set up by the saved HTTP configuration that answers each request with the body it received.
package com.mirth.connect.connectors.http;

import com.mirth.connect.donkey.model.channel.ConnectorProperties;
import com.mirth.connect.donkey.server.channel.Connector;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class HttpReceiver extends Connector {
    private final Server server = new Server();
    private final String host;
    private final int port;

    public HttpReceiver(String channelId, ConnectorProperties properties, String host, int port) {
        super(channelId, properties);
        this.host = host;
        this.port = port;
    }

    public Server getServer() {
        return server;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getTimeout() {
        return 30000;
    }

    public String getSourceName() {
        return "Source";
    }

    /** Deploys and configures the receiver through the saved configuration, then starts Jetty. */
    public void start() throws Exception {
        DefaultHttpConfiguration configuration = createConfiguration("HTTP", "httpConfigurationClass",
                DefaultHttpConfiguration.class, DefaultHttpConfiguration.class);
        configuration.configureConnectorDeploy(this);
        configuration.configureReceiver(this);
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
                byte[] body = request.getInputStream().readAllBytes();
                response.setStatus(200);
                response.setContentType(request.getContentType());
                response.getOutputStream().write(body);
                baseRequest.setHandled(true);
            }
        });
        server.start();
    }

    /** The port the first connector listens on (useful when started on port 0). */
    public int getLocalPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }
}
