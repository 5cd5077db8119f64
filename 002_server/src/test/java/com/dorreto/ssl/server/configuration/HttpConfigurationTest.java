package com.dorreto.ssl.server.configuration;

import static com.dorreto.ssl.server.configuration.Tls.listener;
import static com.dorreto.ssl.server.configuration.Tls.sender;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorreto.ssl.server.BehindLicence;
import com.dorreto.ssl.shared.model.KeyStoreInfo;
import com.dorreto.ssl.shared.utilities.ssl.SpkiPinUtil;
import com.mirth.connect.connectors.http.HttpDispatcher;
import com.mirth.connect.connectors.http.HttpReceiver;
import com.mirth.connect.plugins.ssl.SSLSettingsProperties;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** S2 HTTPS listener and S3 HTTPS sender through SSLHttpConfiguration, as the stand-in connectors call it. */
class HttpConfigurationTest {
    private HttpReceiver receiver;

    @BeforeAll
    static void stores() throws Exception {
        Tls.stores();
    }

    @AfterEach
    void stop() throws Exception {
        receiver.stop();
    }

    private int listen(SSLSettingsProperties settings) throws Exception {
        receiver = new HttpReceiver("http", Tls.with(settings), "127.0.0.1", 0);
        receiver.start();
        return receiver.getLocalPort();
    }

    private static String send(SSLSettingsProperties settings, String host, int port) throws Exception {
        return new HttpDispatcher("http", Tls.with(settings)).send("https://" + host + ":" + port + "/", "ping");
    }

    private static SSLSettingsProperties mode(String validationMode, String truststore, String... values) {
        SSLSettingsProperties settings = sender(truststore);
        settings.setValidationMode(validationMode);
        (validationMode.equals("pinned_leaf") ? settings.getPinnedLeafPins() : settings.getSubjectSanFilterPatterns()).addAll(List.of(values));
        return settings;
    }

    @Test
    void listenerAnswersTrustingClient() throws Exception {
        int port = listen(listener(Tls.server));
        assertEquals("ping", Tls.post(BehindLicence.sslContext(null, null, Tls.serverCert), port, "ping"));
    }

    @Test
    void listenerWithClientValidationRefusesClientWithoutCertificate() throws Exception {
        SSLSettingsProperties settings = listener(Tls.server);
        settings.setClientCertValidationEnabled(true);
        settings.setTruststoreUid(Tls.clientTrust);
        int port = listen(settings);
        assertThrows(IOException.class, () -> Tls.post(BehindLicence.sslContext(null, null, Tls.serverCert), port, "ping"));
        assertEquals("ping", Tls.post(BehindLicence.sslContext(Tls.client, "keypass", Tls.serverCert), port, "ping"));
        assertEquals("ping", send(Tls.withClientCertificate(sender(Tls.serverTrust)), "127.0.0.1", port));
    }

    @Test
    void senderConnectsThroughRegisteredFactory() throws Exception {
        assertEquals("ping", send(sender(Tls.serverTrust), "127.0.0.1", listen(listener(Tls.server))));
    }

    @Test
    void senderValidationModesDecideTrust() throws Exception {
        int port = listen(listener(Tls.server));
        String pin = SpkiPinUtil.bytesToHexString(SpkiPinUtil.computeSpkiSha256Pin(Tls.serverCert));
        String otherPin = SpkiPinUtil.bytesToHexString(SpkiPinUtil.computeSpkiSha256Pin(Tls.clientCert));
        assertEquals("ping", send(mode("pinned_leaf", Tls.serverTrust, pin), "127.0.0.1", port));
        assertEquals("ping", send(mode("trust_all", Tls.clientTrust), "127.0.0.1", port));
        assertEquals("ping", send(mode("pkix", Tls.serverTrust, "CN=localhost"), "127.0.0.1", port));
        for (SSLSettingsProperties refused : List.of(sender(Tls.clientTrust), mode("pinned_leaf", Tls.serverTrust, otherPin),
                mode("pkix", Tls.serverTrust, "O=Elsewhere"))) {
            assertThrows(IOException.class, () -> send(refused, "127.0.0.1", port));
        }
    }

    @Test
    void senderHostnameVerificationChecksCertificateNames() throws Exception {
        KeyStoreInfo named = BehindLicence.keystoreWithCertificate("tls-named", "server", "keypass", new String[] {"localhost"});
        int port = listen(listener(named));
        SSLSettingsProperties settings = sender(BehindLicence.truststoreWith("tls-named-trust", BehindLicence.certificate(named, "server")));
        assertEquals("ping", send(settings, "localhost", port));
        assertThrows(IOException.class, () -> send(settings, "127.0.0.1", port));
        settings.setVerifyHostname(false);
        assertEquals("ping", send(settings, "127.0.0.1", port));
    }
}
