// Stand-in for the host engine's TcpDispatcher, written from the plug-in's callers: sends a line on
// a socket from the saved TCP configuration and reads the one-line answer.
package com.mirth.connect.connectors.tcp;

import com.mirth.connect.donkey.model.channel.ConnectorProperties;
import com.mirth.connect.donkey.server.channel.Connector;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class TcpDispatcher extends Connector {
    private final String host;
    private final int port;
    private DefaultTcpConfiguration configuration;

    public TcpDispatcher(String channelId, ConnectorProperties properties, String host, int port) {
        super(channelId, properties);
        this.host = host;
        this.port = port;
    }

    public void deploy() throws Exception {
        configuration = createConfiguration("TCP", "tcpConfigurationClass", DefaultTcpConfiguration.class, DefaultTcpConfiguration.class);
        configuration.configureConnectorDeploy(this);
    }

    /** Sends the message as one line (deploying first if needed) and returns the line answered. */
    public String send(String message) throws Exception {
        if (configuration == null) {
            deploy();
        }
        try (Socket socket = configuration.createSocket()) {
            socket.connect(new InetSocketAddress(host, port), 30000);
            socket.setSoTimeout(30000);
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            out.write(message + "\n");
            out.flush();
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }
}
