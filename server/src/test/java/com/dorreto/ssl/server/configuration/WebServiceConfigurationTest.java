/*
 * Exercises TLS on the Web Service receiver and dispatcher. One receiver, started before all tests
 * with a keystore file written from the shared server store, serves the whole class. The sender
 * tests call it both through a request and through the registry path, with a truststore holding
 * the server certificate and with one that does not.
 */
package com.dorreto.ssl.server.configuration;

import static com.dorreto.ssl.server.configuration.Tls.sender;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorreto.ssl.server.BehindLicence;
import com.mirth.connect.connectors.ws.WebServiceDispatcher;
import com.mirth.connect.connectors.ws.WebServiceDispatcherProperties;
import com.mirth.connect.connectors.ws.WebServiceReceiver;
import com.mirth.connect.plugins.ssl.SSLSettingsProperties;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Web Service listener and Web Service sender through SSLWebServiceConfiguration; the listener's keystore is a manual path. */
class WebServiceConfigurationTest {
    /**
     * Static so the single receiver started in BeforeAll is shared by both tests and stopped once
     * in AfterAll.
     */
    private static WebServiceReceiver receiver;
    private static String url;

    @BeforeAll
    static void listen() throws Exception {
        Tls.stores();
        Path keystore = Files.write(BehindLicence.load().resolve("ws-server.jks"), Tls.server.getData());
        SSLSettingsProperties settings = new SSLSettingsProperties();
        settings.setSslEnabled(true);
        // The keystore is given by file path, password, alias and key password instead of a stored
        // UID.
        settings.setKeystoreSettingFromSystem(false);
        settings.setKeystorePath(keystore.toString());
        settings.setKeystorePassword("storepass");
        settings.setCertAlias("server");
        settings.setCertPassword("keypass");
        receiver = new WebServiceReceiver("ws", Tls.with(settings), "127.0.0.1", 0);
        receiver.start();
        // The dispatcher tests address the /service path on the chosen port.
        url = "https://127.0.0.1:" + receiver.getLocalPort() + "/service";
    }

    @AfterAll
    static void stop() {
        receiver.stop();
    }

    @Test
    void listenerAnswersTrustingClient() throws Exception {
        // Tls.post sends to the root path, not /service, and the test expects the body back
        // unchanged.
        assertEquals("<ping/>", Tls.post(BehindLicence.sslContext(null, null, Tls.serverCert), receiver.getLocalPort(), "<ping/>"));
    }

    @Test
    void senderConnectsThroughRequestContextAndRegistry() throws Exception {
        WebServiceDispatcher dispatcher = new WebServiceDispatcher("ws", Tls.with(sender(Tls.serverTrust)));
        assertEquals("<a/>", dispatcher.send(url, "<a/>", new WebServiceDispatcherProperties()));
        assertEquals("<b/>", dispatcher.sendThroughRegistry(url, "<b/>"));
        // A truststore holding only the client certificate makes both send paths fail.
        WebServiceDispatcher untrusting = new WebServiceDispatcher("ws", Tls.with(sender(Tls.clientTrust)));
        assertThrows(IOException.class, () -> untrusting.send(url, "<a/>", new WebServiceDispatcherProperties()));
        assertThrows(IOException.class, () -> untrusting.sendThroughRegistry(url, "<b/>"));
    }
}
