// Stand-in for the host engine's DefaultTcpConfiguration, written from the plug-in's callers: plain
// (non-TLS) sockets.
package com.mirth.connect.connectors.tcp;

import com.mirth.connect.donkey.server.channel.Connector;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out plain java.net sockets and server sockets with no TLS, does nothing on deploy, and
 * reports both ends' addresses and ports in a new mutable map.
 */
public class DefaultTcpConfiguration {
    public void configureConnectorDeploy(Connector connector) throws Exception {
    }

    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return new ServerSocket(port, backlog);
    }

    public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException {
        return new ServerSocket(port, backlog, bindAddr);
    }

    public Socket createSocket() {
        return new Socket();
    }

    public Socket createResponseSocket() {
        return new Socket();
    }

    /** Addresses of both ends, in a map the caller may add to. */
    public Map<String, Object> getSocketInformation(Socket socket) {
        Map<String, Object> info = new HashMap<>();
        info.put("localAddress", socket.getLocalAddress().getHostAddress());
        info.put("localPort", socket.getLocalPort());
        info.put("remoteAddress", socket.getInetAddress() != null ? socket.getInetAddress().getHostAddress() : null);
        info.put("remotePort", socket.getPort());
        return info;
    }
}
