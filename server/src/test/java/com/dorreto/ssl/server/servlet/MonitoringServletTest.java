package com.dorreto.ssl.server.servlet;

import static com.dorreto.ssl.server.servlet.ThroughClient.fails;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorreto.ssl.server.BehindLicence;
import com.dorreto.ssl.shared.interfaces.SSLSettingsServletInterface;
import com.dorreto.ssl.shared.model.CertificateExpirationSnapshot;
import com.dorreto.ssl.shared.model.CertificateExpirationSnapshot.ExpirationStatus;
import com.dorreto.ssl.shared.model.CertificateExpirationSnapshot.StoreSourceType;
import com.dorreto.ssl.shared.model.CertificateMonitoringConfig;
import com.dorreto.ssl.shared.model.CertificateMonitoringConfig.NotificationMethod;
import com.dorreto.ssl.shared.model.KeyStoreInfo;
import com.dorreto.ssl.shared.model.ValidationMode;
import com.dorreto.ssl.shared.utilities.other.JsonUtils;
import com.dorreto.ssl.shared.utilities.ssl.SpkiPinUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.mirth.connect.donkey.model.channel.ConnectorProperties;
import com.mirth.connect.model.Channel;
import com.mirth.connect.model.Connector;
import com.mirth.connect.model.Connector.Mode;
import com.mirth.connect.plugins.ssl.SSLSettingsProperties;
import com.mirth.connect.server.StandInWebServer;
import com.mirth.connect.server.controllers.ConfigurationController;
import com.mirth.connect.server.controllers.ControllerFactory;

import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Through the servlet: monitoring of the stand-in's channels, mail to an SMTP server on
 * 127.0.0.1, and the alert page served by the stand-in's web server.
 */
class MonitoringServletTest {
    private static final String REFUSED = "{\"error\":\"unauthorized\",\"message\":\"Link expired or invalid.\"}";
    private static final ConfigurationController SETTINGS = ControllerFactory.getFactory().createConfigurationController();
    private static SSLSettingsServletInterface api;
    private static GreenMail smtp;
    private static StandInWebServer web;

    @BeforeAll
    static void setUp() throws Exception {
        api = ThroughClient.api();
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        SETTINGS.setSmtpSettings("127.0.0.1", smtp.getSmtp().getPort(), "ssl@localhost", null, null);
        web = new StandInWebServer();
        web.start(0);

        // Source: a system keystore whose certificate expires in 10 days.
        SSLSettingsProperties source = ssl();
        source.setKeystoreUid(BehindLicence.keystoreWithCertificate("mon-expiring", "soon", "keypass", 10).getUid());
        source.setMyCertificateAlias("soon");
        // Destination: a manual keystore named by certAlias, and a pinned-leaf truststore with one pinned entry.
        KeyStoreInfo manual = BehindLicence.keystoreWithCertificate("mon-manual", "byCertAlias", "keypass", 365);
        KeyStoreInfo pinned = BehindLicence.keystoreWithCertificate("mon-pinned", "pinned", "keypass", 365);
        String ts = api.createTruststore("mon-pins", "JKS", "trustpass").getUid();
        api.importFromTruststore(ts, "pinned", pinned.getData(), "JKS", "storepass", "pinned");
        api.importFromTruststore(ts, "unpinned", manual.getData(), "JKS", "storepass", "byCertAlias");
        SSLSettingsProperties destination = ssl();
        destination.setKeystoreSettingFromSystem(false);
        destination.setKeystorePath(Files.write(BehindLicence.load().resolve("mon-manual.jks"), manual.getData()).toString());
        destination.setKeystorePassword("storepass");
        destination.setCertAlias("byCertAlias");
        destination.setTruststoreSettingFromSystem(true);
        destination.setTruststoreUid(ts);
        destination.setValidationMode(ValidationMode.PINNED_LEAF.getId());
        destination.setPinnedLeafPins(List.of(" " + SpkiPinUtil.bytesToHexString(SpkiPinUtil.computeSpkiSha256Pin(x509(pinned))).toLowerCase()));
        ControllerFactory.getFactory().createChannelController().putChannel(new Channel("mon", "Orders",
                new Connector(0, "Source", Mode.SOURCE, "HTTP Listener", new ConnectorProperties(source)),
                List.of(new Connector(1, "Sender", Mode.DESTINATION, "HTTP Sender", new ConnectorProperties(destination)))));
    }

    @AfterAll
    static void tearDown() throws Exception {
        configure(false, later());
        ControllerFactory.getFactory().createChannelController().clearChannels();
        web.stop();
        smtp.stop();
    }

    @Test
    void checkNowPutsTheExpiringCertificateInTheAlerts() throws Exception {
        configure(true, later());
        assertTrue(CertificateMonitoringConfig.fromJson(api.getCertificateMonitoringConfig()).isEnabled());
        long before = System.currentTimeMillis();
        List<CertificateExpirationSnapshot> snapshots = api.performCertificateCheck();

        List<CertificateExpirationSnapshot> alerts = JsonUtils.fromJsonList(api.getCertificateAlerts(), CertificateExpirationSnapshot.class);
        assertEquals(List.of("soon"), alerts.stream().map(CertificateExpirationSnapshot::getAlias).collect(Collectors.toList()));
        assertEquals(ExpirationStatus.EXPIRING, alerts.get(0).getExpirationStatus());
        assertEquals("Orders", alerts.get(0).getAffectedConnectorUsages().get(0).getChannelName());
        assertEquals(snapshots.size(), JsonUtils.fromJsonList(api.getAllSnapshots(), CertificateExpirationSnapshot.class).size());
        assertTrue(api.getLastScanTime().getTime() >= before);
    }

    @Test
    void scanReadsManualKeystoresByCertAliasAndTruststoresBySpkiPin() throws Exception {
        configure(true, later());
        Map<String, CertificateExpirationSnapshot> byAlias = api.performCertificateCheck().stream()
                .collect(Collectors.toMap(CertificateExpirationSnapshot::getAlias, s -> s));
        assertEquals(Set.of("soon", "byCertAlias", "pinned"), byAlias.keySet());
        assertEquals(StoreSourceType.MANUAL, byAlias.get("byCertAlias").getStoreSourceType());
    }

    @Test
    void dailyScanRunsOnlyAtDailyCheckTime() throws Exception {
        long before = System.currentTimeMillis();
        configure(true, later());
        Thread.sleep(500);
        assertTrue(api.getLastScanTime() == null || api.getLastScanTime().getTime() < before);
        if (LocalTime.now().getSecond() >= 58) {
            Thread.sleep(2_500);
        }
        configure(true, LocalTime.now());
        try {
            for (int i = 0; i < 50 && (api.getLastScanTime() == null || api.getLastScanTime().getTime() < before); i++) {
                Thread.sleep(100);
            }
            assertTrue(api.getLastScanTime().getTime() >= before);
        } finally {
            configure(true, later());
        }
    }

    @Test
    void alertMailLinkOpensThePageForItsRecipientUntilTheNextScan() throws Exception {
        smtp.purgeEmailFromAllMailboxes();
        configure(true, later(), "ops@localhost", "sec@localhost");
        api.performCertificateCheck();
        assertTrue(smtp.waitForIncomingEmail(10_000, 2));
        Map<String, String> links = new HashMap<>();
        for (MimeMessage mail : smtp.getReceivedMessages()) {
            assertEquals("[SSL Alert] 1 certificate expiring soon", mail.getSubject());
            Matcher link = Pattern.compile("http://127\\.0\\.0\\.1:\\d+/ssl-alert/\\?\\S+").matcher((String) mail.getContent());
            assertTrue(link.find());
            links.put(mail.getAllRecipients()[0].toString(), link.group());
        }
        String ops = links.get("ops@localhost");
        assertTrue(ops.endsWith("&email=ops%40localhost"), ops);
        assertNotEquals(ops.replace("ops%40", "sec%40"), links.get("sec@localhost"));

        assertTrue(get(ops).contains("<title>SSL Certificate Alerts</title>"));
        String page = get(data(ops));
        assertTrue(page.startsWith("{\"statusClass\":\"status-expiring\""), page);
        assertTrue(page.contains("\"channels\":[\"Orders (Server — mon-expiring / soon)\"]"), page);

        assertEquals(REFUSED, get(data(ops).replace("ops%40", "sec%40")));
        configure(true, later());
        api.performCertificateCheck();
        assertEquals(REFUSED, get(data(ops)));
    }

    @Test
    void undeliverableTestMailIsAnInternalErrorWithItsReason() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        SETTINGS.setSmtpSettings("127.0.0.1", closedPort, "ssl@localhost", null, null);
        try {
            String message = fails(500, "INTERNAL_ERROR", () -> api.sendTestEmail("[\"ops@localhost\"]")).getMessage();
            assertTrue(message.startsWith("SMTP is configured but email delivery failed.<br>"), message);
        } finally {
            SETTINGS.setSmtpSettings("127.0.0.1", smtp.getSmtp().getPort(), "ssl@localhost", null, null);
        }
    }

    private static void configure(boolean enabled, LocalTime dailyCheckTime, String... recipients) throws Exception {
        CertificateMonitoringConfig config = new CertificateMonitoringConfig();
        config.setEnabled(enabled);
        config.setDailyCheckTime(dailyCheckTime.format(DateTimeFormatter.ofPattern("HH:mm")));
        config.setEmailRecipients(List.of(recipients));
        config.setNotificationMethods(List.of(NotificationMethod.EMAIL));
        config.setIncludeAlertPageLink(true);
        config.setServerUrl("http://127.0.0.1:" + web.getPort());
        api.setCertificateMonitoringConfig(config.toJson());
    }

    private static LocalTime later() {
        return LocalTime.now().plusHours(12);
    }

    private static SSLSettingsProperties ssl() {
        SSLSettingsProperties properties = new SSLSettingsProperties();
        properties.setSslEnabled(true);
        return properties;
    }

    private static X509Certificate x509(KeyStoreInfo store) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(new ByteArrayInputStream(store.getData()), "storepass".toCharArray());
        return (X509Certificate) keyStore.getCertificate(keyStore.aliases().nextElement());
    }

    /** The page's data request for a mailed link. */
    private static String data(String link) {
        return link.replace("/ssl-alert/?", "/ssl-alert/data?");
    }

    private static String get(String url) throws Exception {
        try (InputStream in = URI.create(url).toURL().openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
