/*
 * Wraps another X509TrustManager so that each certificate check is logged without changing its
 * outcome. Each check forwards to the delegate, logs the leaf subject at debug level when it
 * passes, and logs it at error level when it fails, then rethrows the same exception. The socket
 * and engine overloads go through check, which hands the connection object on via
 * SslConfigUtil.checkTrusted. The two-argument overloads call the delegate's plain checks
 * directly. The only per-instance state is the delegate.
 */
package com.dorreto.ssl.server.ssl;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MinimalLoggingX509TrustManager extends X509ExtendedTrustManager {

    private static final Logger logger = LogManager.getLogger(MinimalLoggingX509TrustManager.class);
    /**
     * Set once by the constructor; every check and getAcceptedIssuers forwards to it.
     */
    private final X509TrustManager delegate;

    public MinimalLoggingX509TrustManager(X509TrustManager delegate) {
        this.delegate = delegate;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            // The plain overload carries no socket or engine, so the delegate gets nothing to
            // check the peer host name or the connection's algorithm constraints against.
            delegate.checkClientTrusted(chain, authType);
            logger.debug("Client certificate validation passed: {}",
                        chain[0].getSubjectX500Principal().getName());
        } catch (CertificateException e) {
            logger.error("Client certificate validation FAILED: subject={}, error={}",
                        chain[0].getSubjectX500Principal().getName(), e.getMessage());
            // Rethrowing keeps the rejection; if the exception were only logged, the check would
            // return normally and the certificate would be accepted.
            throw e;
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            delegate.checkServerTrusted(chain, authType);
            logger.debug("Server certificate validation passed: {}",
                        chain[0].getSubjectX500Principal().getName());
        } catch (CertificateException e) {
            logger.error("Server certificate validation FAILED: subject={}, error={}",
                        chain[0].getSubjectX500Principal().getName(), e.getMessage());
            throw e;
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        // A null engine makes SslConfigUtil.checkTrusted pick the delegate's socket overload when
        // the delegate is an X509ExtendedTrustManager.
        check(chain, authType, true, socket, null);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        check(chain, authType, false, socket, null);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        check(chain, authType, true, null, engine);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        check(chain, authType, false, null, engine);
    }

    /**
     * The socket or engine goes on to the delegate, so it also checks the host name and the
     * connection's algorithm constraints.
     */
    private void check(X509Certificate[] chain, String authType, boolean client, Socket socket, SSLEngine engine)
            throws CertificateException {
        // The label only shapes the log text; the boolean is what picks the client or server check
        // in the delegate.
        String side = client ? "Client" : "Server";
        try {
            SslConfigUtil.checkTrusted(delegate, chain, authType, client, socket, engine);
            logger.debug("{} certificate validation passed: {}", side, chain[0].getSubjectX500Principal().getName());
        } catch (CertificateException e) {
            logger.error("{} certificate validation FAILED: subject={}, error={}",
                        side, chain[0].getSubjectX500Principal().getName(), e.getMessage());
            throw e;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // The delegate's issuer list is passed through unchanged, since this wrapper adds no trust
        // of its own.
        return delegate.getAcceptedIssuers();
    }
}
