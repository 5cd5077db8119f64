package com.dorreto.ssl.shared;

import static org.junit.jupiter.api.Assertions.*;

import com.dorreto.ssl.shared.crypto.keypair.KeyPairUtil;
import com.dorreto.ssl.shared.crypto.x509.X509CertUtil;
import com.dorreto.ssl.shared.model.CertificateInfo;
import com.dorreto.ssl.shared.model.CertificateManagerProperties;
import com.dorreto.ssl.shared.model.CertificateMonitoringConfig;
import com.dorreto.ssl.shared.model.KeyStoreInfo;
import com.dorreto.ssl.shared.utilities.other.KeyStoreUtil;
import com.dorreto.ssl.shared.utilities.ssl.SpkiPinUtil;
import com.mirth.connect.model.Connector.Mode;
import com.mirth.connect.plugins.ssl.SSLSettingsProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class SharedRulesTest {

    @Test
    void validateFollowsModeRules() {
        SSLSettingsProperties p = new SSLSettingsProperties();
        assertTrue(p.validate(Mode.SOURCE), "SSL off is valid");
        p.setSslEnabled(true);
        assertFalse(p.validate(Mode.SOURCE), "source needs a certificate");
        p.setMyCertificateAlias("server");
        assertTrue(p.validate(Mode.SOURCE));
        p.setClientCertValidationEnabled(true);
        assertFalse(p.validate(Mode.SOURCE), "client validation needs a truststore");
        p.setTruststoreUid("trust.JKS");
        assertTrue(p.validate(Mode.SOURCE));
        p.setMyCertificateAlias(null);
        assertTrue(p.validate(Mode.DESTINATION));
        p.setClientCertOptionalEnabled(true);
        assertFalse(p.validate(Mode.DESTINATION), "optional client certificate needs a certificate");
        p.setClientCertOptionalEnabled(false);
        p.setValidationMode("pinned_leaf");
        assertFalse(p.validate(Mode.DESTINATION), "pinned leaf needs a pin");
        p.setPinnedLeafPins(List.of("0A:FF"));
        SSLSettingsProperties copy = p.clone();
        assertTrue(copy.validate(Mode.DESTINATION));
        copy.setTls12(false);
        copy.setTls13(false);
        assertFalse(copy.validate(Mode.DESTINATION), "at least one TLS version");
        assertTrue(p.validate(Mode.DESTINATION), "the clone is independent");
    }

    @Test
    void toPropertiesRebuildsStoresWithKeyPasswords() throws Exception {
        CertificateManagerProperties props = new CertificateManagerProperties(null);
        KeyStoreInfo store = KeyStoreUtil.generateKeystore("server", "PKCS12", "storePwd");
        store.addCertificate(new CertificateInfo("a", "CN=a", "CN=a", null, new Date(), "RSA", "2048", "SHA256withRSA", "keyPwd", null));
        props.getKeyStoreMap().put(store.getUid(), store);
        props.getTrustedStoreMap().put("gone.JKS", KeyStoreUtil.generateKeystore("gone", "JKS", "pwd"));
        props.getTrustedStoreMap().remove("gone.JKS");

        Properties group = props.toProperties();
        group.setProperty("certMonitorConfig", "{}");
        CertificateManagerProperties rebuilt = new CertificateManagerProperties(group);

        KeyStoreInfo copy = (KeyStoreInfo) rebuilt.getKeyStoreMap().get("server.PKCS12");
        assertEquals(List.of("server", "PKCS12", "storePwd"), List.of(copy.getName(), copy.getType(), copy.getPassword()));
        assertArrayEquals(store.getData(), copy.getData());
        assertEquals("keyPwd", copy.getCertificate("a").getPassword());
        assertTrue(rebuilt.getTrustedStoreMap().isEmpty());
        assertNull(KeyStoreUtil.getCertificate(copy, "a"), "the empty store loads with its password");
    }

    @Test
    void monitoringConfigJsonRoundTripsWithDerivedEventLogFlag() {
        CertificateMonitoringConfig config = new CertificateMonitoringConfig();
        config.setNotificationMethods(List.of(CertificateMonitoringConfig.NotificationMethod.EVENT_LOG));
        assertTrue(config.isEventLogEnabled());
        String json = config.toJson();
        assertFalse(json.contains("eventLogEnabled"));
        assertEquals(json, CertificateMonitoringConfig.fromJson(json).toJson());
        CertificateMonitoringConfig read = CertificateMonitoringConfig.fromJson("{\"eventLogEnabled\":true,\"unknown\":1}");
        assertFalse(read.isEventLogEnabled());
        assertEquals("02:00", read.getDailyCheckTime());
    }

    @Test
    void pinHexParsingAcceptsColonHexOnly() {
        assertArrayEquals(new byte[] { 0x0A, (byte) 0xFF }, SpkiPinUtil.hexStringToBytes("0a:Ff"));
        assertEquals("0A:FF", SpkiPinUtil.bytesToHexString(new byte[] { 0x0A, (byte) 0xFF }));
        for (String bad : new String[] { "", "0A:", "0AFF", "0A:GG", "A:FF" }) {
            assertThrows(IllegalArgumentException.class, () -> SpkiPinUtil.hexStringToBytes(bad), bad);
        }
    }

    @Test
    void generatedCertificatesCarrySansAndChainsOrderLeafFirst() throws Exception {
        KeyPair caKeys = KeyPairUtil.generateKeyPair("RSA", 2048);
        KeyPair leafKeys = KeyPairUtil.generateKeyPair("RSA", 2048);
        Date end = new Date(System.currentTimeMillis() + 86_400_000L);
        X509Certificate ca = X509CertUtil.generateCertX509(caKeys, "CN=ca", "CN=ca", null, end, null, "SHA256withRSA");
        X509Certificate leaf = X509CertUtil.generateCertX509(leafKeys, "CN=host,O=Org", "CN=ca", null, end,
                new String[] { "host.example", "127.0.0.1", "::1" }, "SHA256withRSA");
        assertEquals(-1, leaf.getBasicConstraints());
        assertArrayEquals(new String[] { "host.example", "127.0.0.1", "0:0:0:0:0:0:0:1" }, X509CertUtil.getSubjectAlternativeNames(leaf));
        assertEquals("host", X509CertUtil.getShortName(leaf));

        String pem = "junk\n" + X509CertUtil.getCertEncodedX509Pem(ca) + X509CertUtil.getCertEncodedX509Pem(leaf);
        X509Certificate[] loaded = X509CertUtil.loadCertificates(pem.getBytes(StandardCharsets.US_ASCII));
        assertArrayEquals(new X509Certificate[] { leaf, ca }, X509CertUtil.orderX509CertChain(loaded));
    }
}
