// Stand-in for the host engine's DefaultWebServiceConfiguration, written from the plug-in's
// callers: the plain (non-TLS) web service setup.
package com.mirth.connect.connectors.ws;

import com.mirth.connect.donkey.server.channel.Connector;
import com.sun.net.httpserver.HttpServer;

import java.util.Map;

public class DefaultWebServiceConfiguration {
    public void configureConnectorDeploy(Connector connector) throws Exception {
    }

    /** Gives the receiver an unbound plain HTTP server. */
    public void configureReceiver(WebServiceReceiver connector) throws Exception {
        connector.setServer(HttpServer.create());
    }

    public void configureDispatcher(WebServiceDispatcher connector, WebServiceDispatcherProperties connectorProperties,
            Map<String, Object> requestContext) throws Exception {
    }
}
