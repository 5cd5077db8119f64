/*
 * Shared fixtures for the connector tests: stores makes, once per JVM, a server and a client
 * keystore (aliases server and client, key password keypass) and one truststore per certificate.
 * listener, sender and withClientCertificate build SSLSettingsProperties that point at those
 * stores by UID, and with wraps them for the connectors. post and handshake are plain JDK clients
 * that test the listeners from outside.
 */
package com.dorreto.ssl.server.configuration;

import com.dorreto.ssl.server.BehindLicence;
import com.dorreto.ssl.shared.model.KeyStoreInfo;
import com.mirth.connect.donkey.model.channel.ConnectorProperties;
import com.mirth.connect.plugins.ssl.SSLSettingsProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/** Stores made through the project's services, connector settings, and a plain TLS client. */
final class Tls {
    /**
     * Set by stores and read without a lock afterwards; null until stores has run.
     */
    static KeyStoreInfo server;
    static KeyStoreInfo client;
    static X509Certificate serverCert;
    static X509Certificate clientCert;
    /** Truststores holding the server's and the client's certificate. */
    static String serverTrust;
    /**
     * Also serves as the wrong truststore for senders, since it holds only the client certificate.
     */
    static String clientTrust;

    private Tls() {
    }

    static synchronized void stores() throws Exception {
        // server doubles as the once-only flag, since all six fields are set together.
        if (server == null) {
            server = BehindLicence.keystoreWithCertificate("tls-server", "server", "keypass", 365);
            client = BehindLicence.keystoreWithCertificate("tls-client", "client", "keypass", 365);
            serverCert = BehindLicence.certificate(server, "server");
            clientCert = BehindLicence.certificate(client, "client");
            serverTrust = BehindLicence.truststoreWith("tls-server-trust", serverCert);
            clientTrust = BehindLicence.truststoreWith("tls-client-trust", clientCert);
        }
    }

    static SSLSettingsProperties listener(KeyStoreInfo keystore) {
        SSLSettingsProperties settings = new SSLSettingsProperties();
        settings.setSslEnabled(true);
        settings.setKeystoreUid(keystore.getUid());
        // Names the alias given to the server certificate in stores.
        settings.setMyCertificateAlias("server");
        return settings;
    }

    /**
     * No keystore is set, so the sender offers no client certificate unless withClientCertificate
     * adds one.
     */
    static SSLSettingsProperties sender(String truststoreUid) {
        SSLSettingsProperties settings = new SSLSettingsProperties();
        settings.setSslEnabled(true);
        settings.setTruststoreUid(truststoreUid);
        return settings;
    }

    /** Adds the client keystore as the sender's optional client certificate. */
    static SSLSettingsProperties withClientCertificate(SSLSettingsProperties settings) {
        // Changes and returns the same settings, so it can wrap a sender call inline.
        settings.setClientCertOptionalEnabled(true);
        settings.setKeystoreUid(client.getUid());
        settings.setMyCertificateAlias("client");
        return settings;
    }

    static ConnectorProperties with(SSLSettingsProperties settings) {
        return new ConnectorProperties(settings);
    }

    /** POSTs the body to https://127.0.0.1:port/ with the context and returns the answer. */
    static String post(SSLContext context, int port, String body) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/").openConnection();
        connection.setSSLSocketFactory(context.getSocketFactory());
        // Five-second connect and read limits keep a stalled handshake from hanging the test.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // A failed handshake or an error status throws IOException here, which the refusal tests
        // expect.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Handshakes with only the given protocols enabled and returns the one negotiated. */
    static String handshake(SSLContext context, int port, String... protocols) throws IOException {
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", port)) {
            socket.setSoTimeout(5000);
            // Restricts the client to the listed protocols, so a server supporting none of them
            // fails startHandshake.
            socket.setEnabledProtocols(protocols);
            socket.startHandshake();
            return socket.getSession().getProtocol();
        }
    }
}
