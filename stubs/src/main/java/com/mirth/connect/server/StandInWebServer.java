// Stand-in for the host engine's web server for installed web applications, written from the
// plug-in's callers: serves every <baseDir>/webapps/*.war at /<name> on 127.0.0.1.
package com.mirth.connect.server;

import com.mirth.connect.server.controllers.ControllerFactory;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;

public class StandInWebServer {
    private Server server;

    /** Starts serving the WARs installed now; port 0 picks a free port. */
    public void start(int port) throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        File[] wars = new File(ControllerFactory.getFactory().createConfigurationController().getBaseDir(), "webapps")
                .listFiles((dir, name) -> name.endsWith(".war"));
        if (wars != null) {
            for (File war : wars) {
                WebAppContext context = new WebAppContext(war.getAbsolutePath(), "/" + war.getName().replaceFirst("\\.war$", ""));
                context.setParentLoaderPriority(true);
                contexts.addHandler(context);
            }
        }
        server.setHandler(contexts);
        server.start();
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }
}
