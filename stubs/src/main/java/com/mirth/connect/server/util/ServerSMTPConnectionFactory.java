// Stand-in for the host engine's ServerSMTPConnectionFactory, written from the plug-in's callers.
package com.mirth.connect.server.util;

import com.mirth.connect.server.controllers.ConfigurationController;
import com.mirth.connect.server.controllers.ControllerFactory;

public class ServerSMTPConnectionFactory {
    private ServerSMTPConnectionFactory() {}

    /** Builds a connection from the server's SMTP settings; fails when no SMTP host is set. */
    public static ServerSMTPConnection createSMTPConnection() throws Exception {
        ConfigurationController config = ControllerFactory.getFactory().createConfigurationController();
        String host = config.getProperty("smtp", "host");
        if (host == null || host.isBlank()) {
            throw new IllegalStateException("No SMTP host is configured");
        }
        return new ServerSMTPConnection(host, Integer.parseInt(config.getProperty("smtp", "port")),
                config.getProperty("smtp", "from"), config.getProperty("smtp", "username"), config.getProperty("smtp", "password"));
    }
}
