/*
 * Opens a TLS connection with a trust manager that records the server's chain instead of judging
 * it, then returns that chain after passing it through X509CertUtil.orderX509CertChain.
 * readSSLConnectionInfos builds an SSLContext around the recorder, connects a plain socket with a
 * timeout, layers TLS over it and runs the handshake. The handshake callback fills a one-slot
 * array that the method reads once the sockets are closed. An I/O failure that comes after the
 * callback ran is dropped, so the recorded chain is still returned.
 */
package com.dorreto.ssl.shared.utilities.ssl;

import com.dorreto.ssl.shared.crypto.x509.X509CertUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.crypto.CryptoException;

/**
 * Reads what a TLS server presents, without trusting it beforehand.
 */
public class SslUtils {

    /**
     * Used as the connect timeout and as the read timeout during the handshake, in milliseconds
     * (15 seconds).
     */
    private static final int TIMEOUT_MS = 15000;

    private SslUtils() {
    }

    /**
     * Connects to host:port and records the certificate chain the server presents; the chain is
     * accepted only so that it can be read. keyManagers (a client certificate) and random may be
     * null. A handshake that fails after the chain was received still returns it.
     */
    public static SslConnectionInfos readSSLConnectionInfos(String host, int port, KeyManager[] keyManagers, SecureRandom random)
            throws IOException, CryptoException {
        // A one-slot array because the anonymous trust manager can capture only effectively final
        // locals; checkServerTrusted writes into it.
        X509Certificate[][] presented = new X509Certificate[1][];
        X509TrustManager recorder = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("Client certificates are not accepted");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
                // Not throwing accepts any chain; the chain is only stored for the caller.
                presented[0] = chain;
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers, new TrustManager[] { recorder }, random);
            try (Socket plain = new Socket()) {
                plain.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
                plain.setSoTimeout(TIMEOUT_MS);
                // With autoClose true, closing the TLS socket also closes the plain socket beneath
                // it.
                try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(plain, host, port, true)) {
                    socket.startHandshake();
                }
            } catch (IOException e) {
                // An IOException raised after checkServerTrusted stored a chain is dropped so that
                // chain can be returned; one raised before that point propagates.
                if (presented[0] == null) {
                    throw e;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CryptoException("TLS setup failed: " + e.getMessage(), e);
        }
        // Covers a handshake that ended before the callback ran, or a callback that received an
        // empty chain.
        if (presented[0] == null || presented[0].length == 0) {
            throw new CryptoException("The server presented no certificate");
        }
        return new SslConnectionInfos(X509CertUtil.orderX509CertChain(presented[0]));
    }
}
