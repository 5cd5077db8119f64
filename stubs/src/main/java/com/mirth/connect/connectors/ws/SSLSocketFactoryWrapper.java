// Stand-in for the host engine's SSLSocketFactoryWrapper, written from the plug-in's callers: an
// SSL socket factory that applies the given protocols and cipher suites to every socket it makes.
package com.mirth.connect.connectors.ws;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory that passes every socket creation to a delegate, then sets the given protocols
 * and cipher suites on SSL sockets, skipping either list when null; default cipher suites come
 * from that list, otherwise from the delegate.
 */
public class SSLSocketFactoryWrapper extends SSLSocketFactory {
    private final SSLSocketFactory delegate;
    private final String[] protocols;
    private final String[] cipherSuites;

    /** A null protocol or cipher list leaves that setting of the socket as it is. */
    public SSLSocketFactoryWrapper(SSLSocketFactory delegate, String[] protocols, String[] cipherSuites) {
        this.delegate = delegate;
        this.protocols = protocols;
        this.cipherSuites = cipherSuites;
    }

    private Socket apply(Socket socket) {
        if (socket instanceof SSLSocket) {
            if (protocols != null) {
                ((SSLSocket) socket).setEnabledProtocols(protocols);
            }
            if (cipherSuites != null) {
                ((SSLSocket) socket).setEnabledCipherSuites(cipherSuites);
            }
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return cipherSuites != null ? cipherSuites : delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return apply(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return apply(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return apply(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return apply(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return apply(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return apply(delegate.createSocket(address, port, localAddress, localPort));
    }
}
