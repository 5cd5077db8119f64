/*
 * Exercises HTTPS through the HTTP receiver and dispatcher, both configured by
 * SSLSettingsProperties built with Tls. Each test starts a receiver on an ephemeral loopback port
 * and connects either with a plain JDK context or with a dispatcher using sender settings,
 * checking which combinations of truststore, validation mode, hostname check, client certificate
 * and revocation mode complete the exchange. Success means the body ping comes back; refusal
 * surfaces as an IOException. The stores are made once for the class in the BeforeAll step.
 */
package com.dorreto.ssl.server.configuration;

import static com.dorreto.ssl.server.configuration.Tls.listener;
import static com.dorreto.ssl.server.configuration.Tls.sender;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.dorreto.ssl.server.BehindLicence;
import com.dorreto.ssl.server.service.SSLManagerService;
import com.dorreto.ssl.shared.crypto.keypair.KeyPairUtil;
import com.dorreto.ssl.shared.crypto.x509.X509CertUtil;
import com.dorreto.ssl.shared.model.KeyStoreInfo;
import com.dorreto.ssl.shared.utilities.ssl.SpkiPinUtil;
import com.mirth.connect.connectors.http.HttpDispatcher;
import com.mirth.connect.connectors.http.HttpReceiver;
import com.mirth.connect.plugins.ssl.SSLSettingsProperties;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** HTTPS listener and HTTPS sender through SSLHttpConfiguration, as the stand-in connectors call it. */
class HttpConfigurationTest {
    /**
     * Set by listen in every test and stopped after each; a test that listens twice must stop the
     * first receiver itself.
     */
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
        // Port 0 lets the OS pick a free port, read back after start.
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
        // A plain JDK client that trusts only the server certificate shows the listener presents
        // the configured alias.
        assertEquals("ping", Tls.post(BehindLicence.sslContext(null, null, Tls.serverCert), port, "ping"));
    }

    @Test
    void listenerWithClientValidationRefusesClientWithoutCertificate() throws Exception {
        SSLSettingsProperties settings = listener(Tls.server);
        settings.setClientCertValidationEnabled(true);
        settings.setTruststoreUid(Tls.clientTrust);
        int port = listen(settings);
        // With client validation on, a client offering no certificate fails; the same client with
        // the client keystore, and the dispatcher with its optional client certificate, get
        // through because clientTrust holds that certificate.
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
        // Pins are the hex SHA-256 of each certificate's SubjectPublicKeyInfo; the client
        // certificate's pin serves as one that cannot match.
        String pin = SpkiPinUtil.bytesToHexString(SpkiPinUtil.computeSpkiSha256Pin(Tls.serverCert));
        String otherPin = SpkiPinUtil.bytesToHexString(SpkiPinUtil.computeSpkiSha256Pin(Tls.clientCert));
        assertEquals("ping", send(mode("pinned_leaf", Tls.serverTrust, pin), "127.0.0.1", port));
        // trust_all succeeds even with the truststore that holds only the client certificate.
        assertEquals("ping", send(mode("trust_all", Tls.clientTrust), "127.0.0.1", port));
        assertEquals("ping", send(mode("pkix", Tls.serverTrust, "CN=localhost"), "127.0.0.1", port));
        // Refused: the default mode with the wrong truststore, a pin of another key, and a pkix
        // filter that no name of the server certificate matches.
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

    @Test
    void senderRevocationSettingDecidesUndeterminedStatus() throws Exception {
        KeyPair caKeys = KeyPairUtil.generateKeyPair("RSA", 2048);
        KeyPair leafKeys = KeyPairUtil.generateKeyPair("RSA", 2048);
        // A CA with basic constraints true signs a leaf for CN=localhost; neither carries a
        // revocation source, so revocation status cannot be determined.
        X509Certificate ca = sign(caKeys, "CN=Test CA", caKeys.getPublic(), "CN=Test CA", true, null);
        X509Certificate leaf = sign(caKeys, "CN=Test CA", leafKeys.getPublic(), "CN=localhost", false, null);
        SSLManagerService service = SSLManagerService.getInstance();
        KeyStoreInfo keystore = service.createKeystore("tls-ca-signed", "JKS", "storepass");
        // The leaf's private key and a PEM chain of leaf then CA are imported, so the truststore
        // needs to hold only the CA.
        service.importCertificate(keystore.getUid(), "server", leafKeys.getPrivate().getEncoded(),
                (X509CertUtil.getCertEncodedX509Pem(leaf) + X509CertUtil.getCertEncodedX509Pem(ca)).getBytes(), "keypass");
        int port = listen(listener(service.getKeystoreByUid(keystore.getUid())));
        SSLSettingsProperties settings = sender(BehindLicence.truststoreWith("tls-ca-trust", ca));
        // The default revocation mode completes without a status; crl_only fails, until soft-fail
        // accepts the undetermined status.
        assertEquals("ping", send(settings, "localhost", port));
        settings.setRevocationMode("crl_only");
        assertThrows(IOException.class, () -> send(settings, "localhost", port));
        settings.setSoftFailIfResponderUnavailable(true);
        assertEquals("ping", send(settings, "localhost", port));

        // A responder that never answers holds the handshake for the OCSP timeout only.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Same key and names as before, but the certificate names the silent socket as its
            // OCSP responder.
            X509Certificate ocspLeaf = sign(caKeys, "CN=Test CA", leafKeys.getPublic(), "CN=localhost", false,
                    "http://127.0.0.1:" + silent.getLocalPort() + "/");
            KeyStoreInfo ocspKeystore = service.createKeystore("tls-ocsp", "JKS", "storepass");
            service.importCertificate(ocspKeystore.getUid(), "server", leafKeys.getPrivate().getEncoded(),
                    (X509CertUtil.getCertEncodedX509Pem(ocspLeaf) + X509CertUtil.getCertEncodedX509Pem(ca)).getBytes(), "keypass");
            // The first receiver is stopped here because listen overwrites the field that the
            // AfterEach step stops.
            receiver.stop();
            int ocspPort = listen(listener(service.getKeystoreByUid(ocspKeystore.getUid())));
            settings.setRevocationMode("ocsp_only");
            // Soft-fail is still on, so once the OCSP request times out the send succeeds; the
            // 60-second limit fails the test if that wait does not end.
            assertEquals("ping", assertTimeoutPreemptively(Duration.ofSeconds(60), () -> send(settings, "localhost", ocspPort)));
        }
    }

    private static X509Certificate sign(KeyPair issuerKeys, String issuer, PublicKey subjectKey, String subject, boolean ca,
            String ocspUrl) throws Exception {
        // A serial from System.nanoTime keeps serials distinct within a run; validity spans one
        // day before to one day after now.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Principal(issuer), BigInteger.valueOf(System.nanoTime()),
                new Date(System.currentTimeMillis() - BehindLicence.DAY), new Date(System.currentTimeMillis() + BehindLicence.DAY),
                new X500Principal(subject), subjectKey);
        // Basic constraints are marked critical; ca decides whether the certificate may sign
        // others.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        // The authority information access extension is added only when a URL is given, carrying
        // it as the OCSP location.
        if (ocspUrl != null) {
            builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                    new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl))));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
    }
}
