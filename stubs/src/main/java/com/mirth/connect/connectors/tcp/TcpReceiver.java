// Stand-in for the host engine's TcpReceiver, written from the plug-in's callers: listens on a
// server socket from the saved TCP configuration and answers each connection's line with itself.
package com.mirth.connect.connectors.tcp;

import com.mirth.connect.donkey.model.channel.ConnectorProperties;
import com.mirth.connect.donkey.server.channel.Connector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TcpReceiver extends Connector {
    private static final Logger logger = LogManager.getLogger(TcpReceiver.class);
    private final String host;
    private final int port;
    private DefaultTcpConfiguration configuration;
    private ServerSocket serverSocket;
    private volatile Map<String, Object> lastSocketInformation;

    public TcpReceiver(String channelId, ConnectorProperties properties, String host, int port) {
        super(channelId, properties);
        this.host = host;
        this.port = port;
    }

    /** Deploys through the saved configuration, opens its server socket and starts accepting. */
    public void start() throws Exception {
        configuration = createConfiguration("TCP", "tcpConfigurationClass", DefaultTcpConfiguration.class, DefaultTcpConfiguration.class);
        configuration.configureConnectorDeploy(this);
        serverSocket = configuration.createServerSocket(port, 50, InetAddress.getByName(host));
        Thread acceptor = new Thread(this::accept, "TcpReceiver " + getChannelId());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                socket.setSoTimeout(30000);
                lastSocketInformation = configuration.getSocketInformation(socket);
                // The stub reads a single newline-ended line and closes the connection after one
                // answer; the host engine's TcpReceiver instead reads messages framed by its
                // transmission mode and hands them to the channel for processing.
                String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                if (line != null) {
                    Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                    out.write(line + "\n");
                    out.flush();
                }
            } catch (IOException e) {
                logger.debug("TCP connection failed: {}", e.getMessage());
            }
        }
    }

    /** The socket information of the last accepted connection. */
    public Map<String, Object> getLastSocketInformation() {
        return lastSocketInformation;
    }

    public int getLocalPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }
}
