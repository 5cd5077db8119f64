/*
 * Exercises TLS over the TCP receiver and dispatcher with settings built by Tls: a plain exchange,
 * the sender's name check, a keystore given by file path with its alias in another case,
 * client-certificate validation, limiting the listener to TLS 1.2, and the error when the keystore
 * UID is absent. Each test keeps at most one receiver in the field on an ephemeral loopback port,
 * and the AfterEach step stops it.
 */
package com.dorreto.ssl.server.configuration;

import static com.dorreto.ssl.server.configuration.Tls.listener;
import static com.dorreto.ssl.server.configuration.Tls.sender;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorreto.ssl.server.BehindLicence;
import com.dorreto.ssl.shared.model.KeyStoreInfo;
import com.mirth.connect.connectors.tcp.TcpDispatcher;
import com.mirth.connect.connectors.tcp.TcpReceiver;
import com.mirth.connect.plugins.ssl.SSLSettingsProperties;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** TCP listener and TCP sender over TLS through SSLTcpConfiguration, as the stand-in connectors call it. */
class TcpConfigurationTest {
    private TcpReceiver receiver;

    @BeforeAll
    static void stores() throws Exception {
        Tls.stores();
    }

    @AfterEach
    void stop() throws Exception {
        // JUnit creates a new instance per test, so the field is null in the last test, which
        // starts its receiver without assigning it.
        if (receiver != null) {
            receiver.stop();
        }
    }

    private int listen(SSLSettingsProperties settings) throws Exception {
        receiver = new TcpReceiver("tcp", Tls.with(settings), "127.0.0.1", 0);
        receiver.start();
        return receiver.getLocalPort();
    }

    private static String send(SSLSettingsProperties settings, int port) throws Exception {
        return new TcpDispatcher("tcp", Tls.with(settings), "127.0.0.1", port).send("hello");
    }

    @Test
    void senderAndListenerExchangeMessage() throws Exception {
        assertEquals("hello", send(sender(Tls.serverTrust), listen(listener(Tls.server))));
        // Socket information from the last connection shows TLS was in use.
        assertEquals(true, receiver.getLastSocketInformation().get("isSslEnabled"));
    }

    @Test
    void senderChecksListenerHostName() throws Exception {
        KeyStoreInfo named = BehindLicence.keystoreWithCertificate("tcp-named", "server", "keypass", new String[] {"localhost"});
        int port = listen(listener(named));
        SSLSettingsProperties settings = sender(BehindLicence.truststoreWith("tcp-named-trust", BehindLicence.certificate(named, "server")));
        assertEquals("hello", new TcpDispatcher("tcp", Tls.with(settings), "localhost", port).send("hello"));
        assertThrows(IOException.class, () -> send(settings, port));
        // A matching subject filter does not lift the host name check, so the IP connection still
        // fails; trust_all then accepts it.
        settings.getSubjectSanFilterPatterns().add("CN=localhost");
        assertThrows(IOException.class, () -> send(settings, port));
        settings.setValidationMode("trust_all");
        assertEquals("hello", send(settings, port));
    }

    @Test
    void listenerFindsManualKeystoreAliasInAnyCase() throws Exception {
        SSLSettingsProperties settings = listener(Tls.server);
        settings.setKeystoreSettingFromSystem(false);
        // The server keystore's bytes go to a file under the base directory, and the settings
        // switch from the stored keystore to that path.
        settings.setKeystorePath(Files.write(BehindLicence.load().resolve("tcp-server.jks"), Tls.server.getData()).toString());
        settings.setKeystorePassword("storepass");
        // Stored under server but requested as Server; the exchange must still succeed.
        settings.setCertAlias("Server");
        settings.setCertPassword("keypass");
        assertEquals("hello", send(sender(Tls.serverTrust), listen(settings)));
    }

    @Test
    void listenerWithClientValidationRequiresSenderCertificate() throws Exception {
        SSLSettingsProperties settings = listener(Tls.server);
        settings.setClientCertValidationEnabled(true);
        settings.setTruststoreUid(Tls.clientTrust);
        int port = listen(settings);
        assertThrows(IOException.class, () -> send(sender(Tls.serverTrust), port));
        assertEquals("hello", send(Tls.withClientCertificate(sender(Tls.serverTrust)), port));
    }

    @Test
    void tlsVersionChoiceLimitsHandshake() throws Exception {
        SSLSettingsProperties settings = listener(Tls.server);
        // With TLS 1.3 off the exchange settles on TLS 1.2, and a client offering only TLS 1.3
        // fails the handshake.
        settings.setTls13(false);
        int port = listen(settings);
        assertEquals("hello", send(sender(Tls.serverTrust), port));
        assertEquals("TLSv1.2", receiver.getLastSocketInformation().get("tlsProtocol"));
        assertThrows(IOException.class, () -> Tls.handshake(BehindLicence.sslContext(null, null, Tls.serverCert), port, "TLSv1.3"));
    }

    @Test
    void listenerWithoutKeystoreFailsWithConfigurationMessage() {
        SSLSettingsProperties settings = listener(Tls.server);
        settings.setKeystoreUid("absent.JKS");
        IOException e = assertThrows(IOException.class, () -> new TcpReceiver("tcp", Tls.with(settings), "127.0.0.1", 0).start());
        // Only the 26-character prefix is compared, so the rest of the message is not fixed here;
        // a message shorter than 26 characters would throw instead.
        assertEquals("SSL configuration failed: ", e.getMessage().substring(0, 26));
    }
}
