/*
 * Walks validate through its rules on one mutable settings object. Each assertion follows a single
 * change, so its message names the rule that flipped the result. A clone is then shown to be
 * independent of the original. The second test round-trips CertificateMonitoringConfig through
 * JSON and checks that eventLogEnabled follows the notification methods and is never written or
 * read.
 */
package com.dorreto.ssl.shared;

import static org.junit.jupiter.api.Assertions.*;

import com.dorreto.ssl.shared.model.CertificateMonitoringConfig;
import com.mirth.connect.model.Connector.Mode;
import com.mirth.connect.plugins.ssl.SSLSettingsProperties;

import java.util.List;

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
        // DESTINATION still passes with no alias, because it needs a certificate only for an
        // optional client certificate, and the truststore set earlier covers server validation.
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
        // Only the copy lost TLS 1.2 and 1.3, so the original still passes.
        assertTrue(p.validate(Mode.DESTINATION), "the clone is independent");
    }

    @Test
    void monitoringConfigJsonRoundTripsWithDerivedEventLogFlag() {
        CertificateMonitoringConfig config = new CertificateMonitoringConfig();
        config.setNotificationMethods(List.of(CertificateMonitoringConfig.NotificationMethod.EVENT_LOG));
        assertTrue(config.isEventLogEnabled());
        String json = config.toJson();
        assertFalse(json.contains("eventLogEnabled"));
        assertEquals(json, CertificateMonitoringConfig.fromJson(json).toJson());
        // An eventLogEnabled key in the input does not set the flag, the unknown key does not fail
        // the read, and the daily check time keeps its default.
        CertificateMonitoringConfig read = CertificateMonitoringConfig.fromJson("{\"eventLogEnabled\":true,\"unknown\":1}");
        assertFalse(read.isEventLogEnabled());
        assertEquals("02:00", read.getDailyCheckTime());
    }
}
