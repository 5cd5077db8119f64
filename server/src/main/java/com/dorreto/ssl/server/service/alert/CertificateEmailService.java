package com.dorreto.ssl.server.service.alert;

import com.dorreto.ssl.server.controller.CertificateMonitoringController;
import com.dorreto.ssl.shared.model.CertificateExpirationSnapshot;
import com.dorreto.ssl.shared.model.CertificateMonitoringConfig;
import com.mirth.connect.server.util.ServerSMTPConnection;
import com.mirth.connect.server.util.ServerSMTPConnectionFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Certificate Email Notification Service
 * <p>
 * Provides plain text email notifications for SSL certificate expiration alerts.
 * Uses BridgeLink's built-in SMTP system (configured in Settings > Server) via
 * ServerSMTPConnectionFactory — no separate SMTP configuration needed.
 * <p>
 * Features:
 * - Section-based critical/warning classification
 * - Per-connector deduplication of channel usages
 *
 */
public class CertificateEmailService {

    private static final Logger logger = LogManager.getLogger(CertificateEmailService.class);
    private static final String LINE_SEP    = "\r\n";
    private static final String SEPARATOR   = "================================================";

    /** Singleton instance */
    private static CertificateEmailService instance;

    /**
     * Lazy creation is synchronized, so concurrent first callers share a single instance.
     */
    public static synchronized CertificateEmailService getInstance() {
        if (instance == null) {
            instance = new CertificateEmailService();
        }
        return instance;
    }

    private CertificateEmailService() {}

    /**
     * Sends a test email to verify that SMTP is configured and working.
     * Uses BridgeLink's configured SMTP settings (Settings > Server).
     *
     * @param recipients list of recipient email addresses
     * @throws RuntimeException if SMTP is not configured or the send fails
     */
    public void sendTestEmail(List<String> recipients) {
        if (recipients == null || recipients.isEmpty()) {
            logger.debug("No email recipients configured, skipping test email");
            return;
        }
        // Null and blank entries are dropped, and the rest are trimmed before sending.
        List<String> validRecipients = recipients.stream()
                .filter(r -> r != null && !r.trim().isEmpty())
                .map(String::trim)
                .collect(Collectors.toList());
        if (validRecipients.isEmpty()) {
            logger.warn("No valid email recipients after filtering, skipping test email");
            return;
        }

        ServerSMTPConnection conn;
        try {
            conn = ServerSMTPConnectionFactory.createSMTPConnection();
        } catch (Exception e) {
            logger.error("SMTP connection factory failed", e);
            throw new RuntimeException(
                    "SMTP is not configured on this server. Configure it under Settings > Server.", e);
        }
        // A null connection is treated the same as an unconfigured server.
        if (conn == null) {
            throw new RuntimeException(
                    "SMTP is not configured on this server. Configure it under Settings > Server.");
        }

        try {
            String from    = null; // uses Mirth default sender
            String subject = "SSL Settings Plugin Test Email";
            String body    = "Receipt of this email confirms that mail originating from this "
                    + "BridgeLink Server (ssl-settings-plugin) is capable of reaching its intended destination.";

            // All valid recipients go into one message as a comma-joined address list.
            conn.send(String.join(",", validRecipients), from, subject, body);
            logger.info("Test email sent successfully to {} recipients", validRecipients.size());
        } catch (Exception e) {
            logger.error("SMTP is configured but email delivery failed", e);
            String cause = e.getMessage() != null ? e.getMessage() : "unknown error";
            throw new RuntimeException(
                    "SMTP is configured but email delivery failed.<br>" + cause
                    + "<br>Verify your SMTP settings under Settings > Server and use the Test button there first.", e);
        }
    }

    /**
     * Sends certificate expiration alert email notification
     * Only sends if recipients are configured and alerts exist
     *
     * @param recipients           list of email recipients
     * @param alerts               list of certificate alerts to include
     * @param warningThresholdDays warning threshold for classification and messaging
     */
    public void sendCertificateExpirationAlert(List<String> recipients,
                                                List<CertificateExpirationSnapshot> alerts,
                                                int warningThresholdDays) {
        // The event log flag is read once per call. It gates the debug lines; a failure to reach a
        // recipient is always logged.
        boolean eventLogEnabled = CertificateMonitoringController.getInstance()
                .getService().isEventLogEnabled();
        if (recipients == null || recipients.isEmpty()) {
            if (eventLogEnabled) logger.debug("No email recipients configured, skipping email notification");
            return;
        }
        if (alerts == null || alerts.isEmpty()) {
            if (eventLogEnabled) logger.debug("No alerts to send, skipping email notification");
            return;
        }

        CertificateMonitoringConfig monConfig = CertificateMonitoringController.getInstance().getConfig();
        boolean includeAlertLink = monConfig.isIncludeAlertPageLink();

        // Unlike sendTestEmail, a missing or failing SMTP setup here is logged and the method
        // returns without throwing.
        ServerSMTPConnection conn;
        try {
            conn = ServerSMTPConnectionFactory.createSMTPConnection();
        } catch (Exception e) {
            logger.error("SMTP connection factory failed, skipping certificate expiration alert email", e);
            return;
        }
        if (conn == null) {
            logger.warn("SMTP is not configured on this server, skipping certificate expiration alert email");
            return;
        }

        try {
            // Build subject line
            int expired = (int) alerts.stream()
                    .filter(a -> a.getExpirationStatus() == CertificateExpirationSnapshot.ExpirationStatus.EXPIRED)
                    .count();
            int expiring = (int) alerts.stream()
                    .filter(a -> a.getExpirationStatus() == CertificateExpirationSnapshot.ExpirationStatus.EXPIRING)
                    .count();

            String subject;
            // When both counts are zero, the last branch still produces "0 certificates expiring
            // soon". Example: expired=1 and expiring=3 give "[SSL Alert] 1 certificate EXPIRED and
            // 3 expiring soon".
            if (expired > 0 && expiring > 0) {
                subject = String.format("[SSL Alert] %d certificate%s EXPIRED and %d expiring soon",
                        expired, expired == 1 ? "" : "s", expiring);
            } else if (expired > 0) {
                subject = String.format("[SSL Alert] %d certificate%s EXPIRED",
                        expired, expired == 1 ? "" : "s");
            } else {
                subject = String.format("[SSL Alert] %d certificate%s expiring soon",
                        expiring, expiring == 1 ? "" : "s");
            }

            if (eventLogEnabled) {
                for (CertificateExpirationSnapshot alert : alerts) {
                    logger.debug("Alert: CN={}, Days={}, Level={}",
                            extractCN(alert.getCertificateSubject()),
                            alert.getDaysUntilExpiry(),
                            alert.getExpirationStatus());
                }
            }

            // Scan timestamp taken from the first alert, used when building the alert page link
            long lastScanTimestamp = 0;
            // Only the first alert's scan time feeds the link. It stays 0 when that timestamp is
            // null.
            if (!alerts.isEmpty() && alerts.get(0).getLastScanTimestamp() != null) {
                lastScanTimestamp = alerts.get(0).getLastScanTimestamp().getTime();
            }

            // Build base email body (same content for all recipients, except alert_url when tokens enabled)
            String bodyTemplate = buildTextEmailBody(alerts, warningThresholdDays, includeAlertLink);

            // Send to all recipients
            for (String recipient : recipients) {
                // Blank and null entries are skipped. The trimmed address is used for the link and
                // the send, and the untrimmed one for logging.
                if (recipient != null && !recipient.trim().isEmpty()) {
                    try {
                        // String.replace returns a new string, so bodyTemplate keeps the
                        // placeholder for the next recipient.
                        String body = bodyTemplate;
                        if (includeAlertLink) {
                            String alertUrl = AlertTokenService.getInstance()
                                    .buildAlertUrl(monConfig.getServerUrl(), recipient.trim(), lastScanTimestamp);
                            // Substitute the per-recipient alert page link into the body
                            body = body.replace("{{ALERT_URL}}", alertUrl);
                        }
                        // Each recipient gets a separate message, so each can carry its own alert
                        // link.
                        conn.send(recipient.trim(), null, subject, body);
                        if (eventLogEnabled) logger.debug("Alert email sent to: {}", recipient);
                    } catch (Exception e) {
                        logger.error("Failed to send alert email to: {}", recipient, e);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Failed to send certificate expiration alert email", e);
        }
    }

    /**
     * Builds plain text email body for certificate expiration alerts.
     * <p>
     * Layout classifies alerts into:
     *   - CRITICAL CERTIFICATES — expired (days &lt; 0) and expiring within 7 days
     *   - WARNING CERTIFICATES  — expiring in 7 to warningThresholdDays days
     */
    private String buildTextEmailBody(List<CertificateExpirationSnapshot> alerts,
                                       int warningThresholdDays,
                                       boolean includeAlertLink) {
        // The formatters are built per call, so no SimpleDateFormat instance is shared between
        // threads. Both use the default locale and time zone, and "hh:mm a" is a 12-hour clock.
        SimpleDateFormat dateFormat      = new SimpleDateFormat("MMMM dd, yyyy");
        SimpleDateFormat timestampFormat = new SimpleDateFormat("MMMM dd, yyyy hh:mm a");

        StringBuilder body = new StringBuilder();
        body.append("SSL Certificate Expiration Alert").append(LINE_SEP);
        body.append("Generated: ").append(timestampFormat.format(new Date())).append(LINE_SEP);

        if (alerts == null || alerts.isEmpty()) {
            body.append(LINE_SEP);
            body.append("No certificate alerts found.").append(LINE_SEP);
            return body.toString();
        }

        // Classify alerts
        List<CertificateExpirationSnapshot> expiredAlerts  = alerts.stream()
                .filter(a -> a.getDaysUntilExpiry() < 0)
                .collect(Collectors.toList());
        // Bands by days until expiry: below 0 is expired, 0 to 6 is critical, and 7 to
        // warningThresholdDays inclusive is warning. With a threshold of 30, days -2, 3 and 15
        // land in those bands, while 45 lands in none and is left out of the body. A threshold
        // below 7 leaves the warning band empty.
        List<CertificateExpirationSnapshot> criticalAlerts = alerts.stream()
                .filter(a -> a.getDaysUntilExpiry() >= 0 && a.getDaysUntilExpiry() < 7)
                .collect(Collectors.toList());
        List<CertificateExpirationSnapshot> warningAlerts  = alerts.stream()
                .filter(a -> a.getDaysUntilExpiry() >= 7 && a.getDaysUntilExpiry() <= warningThresholdDays)
                .collect(Collectors.toList());

        // Critical section
        int criticalCount = expiredAlerts.size() + criticalAlerts.size();
        if (criticalCount > 0) {
            body.append(LINE_SEP).append(SEPARATOR).append(LINE_SEP);
            // This runs only when criticalCount is at least 1, so the plural check only separates
            // 1 from more.
            body.append("CRITICAL: ").append(criticalCount)
                    .append(criticalCount > 1 ? " Certificates" : " Certificate");
            body.append(" ").append(buildCriticalLabel(expiredAlerts.size(), criticalAlerts.size()));
            body.append(LINE_SEP).append(SEPARATOR).append(LINE_SEP).append(LINE_SEP);

            expiredAlerts.forEach(a  -> appendTextCertDetails(body, a, dateFormat, true));
            criticalAlerts.forEach(a -> appendTextCertDetails(body, a, dateFormat, true));
        }

        // Warning section
        if (!warningAlerts.isEmpty()) {
            body.append(LINE_SEP).append(SEPARATOR).append(LINE_SEP);
            body.append("WARNING: ").append(warningAlerts.size())
                    .append(warningAlerts.size() > 1 ? " Certificates" : " Certificate");
            body.append(" Expiring in < ").append(warningThresholdDays).append(" Days");
            body.append(LINE_SEP).append(SEPARATOR).append(LINE_SEP).append(LINE_SEP);

            warningAlerts.forEach(a -> appendTextCertDetails(body, a, dateFormat, false));
        }

        // Alert page URL — only when tokens enabled (replaced per-recipient in sendCertificateExpirationAlert)
        if (includeAlertLink) {
            body.append(LINE_SEP).append("View full certificate details:").append(LINE_SEP);
            // This literal must match the one replaced in sendCertificateExpirationAlert, or the
            // raw placeholder is mailed.
            body.append("{{ALERT_URL}}").append(LINE_SEP).append(LINE_SEP);
        }

        body.append("This is an automated notification from SSL Settings Plugin v3.1").append(LINE_SEP);
        body.append("To change notification settings: Settings > Certificate Manager > Certificate Monitoring Settings");
        return body.toString();
    }

    /**
     * Appends details for a single certificate to the StringBuilder.
     * includeActionRequired -- whether to include the "Action Required" block
     *                       (critical certs = true, warning certs = false)
     */
    private void appendTextCertDetails(StringBuilder body,
                                        CertificateExpirationSnapshot alert,
                                        SimpleDateFormat dateFormat,
                                        boolean includeActionRequired) {
        String cn = extractCN(alert.getCertificateSubject());
        // Name fallback order: the subject's CN, then the whole subject, then "Unknown".
        if (cn == null || cn.isEmpty()) {
            cn = nvl(alert.getCertificateSubject());
        }
        if (cn.isEmpty()) {
            cn = "Unknown";
        }

        body.append("Certificate: CN=").append(cn).append(LINE_SEP);
        body.append("Subject: ").append(nvl(alert.getCertificateSubject())).append(LINE_SEP);
        body.append("Issuer: ").append(nvl(alert.getCertificateIssuer())).append(LINE_SEP);

        if (notEmpty(alert.getCertificateSerialNumber())) {
            body.append("Serial Number: ").append(alert.getCertificateSerialNumber()).append(LINE_SEP);
        }

        // Example: -3 gives "EXPIRED 3 days ago", and 0 gives "0 days".
        String daysText = alert.getDaysUntilExpiry() < 0
                ? "EXPIRED " + Math.abs(alert.getDaysUntilExpiry()) + " days ago"
                : alert.getDaysUntilExpiry() + " days";
        // A null expiration date makes format throw. The outer catch in
        // sendCertificateExpirationAlert then logs it, and no recipient gets any mail.
        body.append("Expires: ").append(dateFormat.format(alert.getExpirationDate()))
                .append(" (").append(daysText).append(")").append(LINE_SEP);

        appendChannelUsages(body, alert);
        body.append(LINE_SEP);

        // Only critical and expired entries get renewal steps. The issuer CN is shown when one can
        // be extracted.
        if (includeActionRequired) {
            body.append("Action Required:").append(LINE_SEP);
            body.append("1. Renew certificate with your CA");
            String issuerCN = extractCN(alert.getCertificateIssuer());
            if (notEmpty(issuerCN)) {
                body.append(" (").append(issuerCN).append(")");
            }
            body.append(LINE_SEP);
            body.append("2. Install renewed certificate in keystore").append(LINE_SEP);
            body.append("3. Restart affected channels").append(LINE_SEP).append(LINE_SEP);
        }

        body.append(SEPARATOR).append(LINE_SEP);
    }

    /**
     * Appends the channel usage list directly under the certificate's Expires line.
     * Displayed as:  "Used by N channels:" / "  • ChannelName (type)"
     * Data is deduplicated per channelId+metaDataId so each connector appears once.
     */
    private void appendChannelUsages(StringBuilder body, CertificateExpirationSnapshot alert) {
        List<CertificateExpirationSnapshot.ConnectorCertUsage> usages = alert.getAffectedConnectorUsages();
        if (usages == null || usages.isEmpty()) {
            return;
        }

        // Deduplicate by channelId|metaDataId, keep insertion order
        Map<String, CertificateExpirationSnapshot.ConnectorCertUsage> seen = new LinkedHashMap<>();
        for (CertificateExpirationSnapshot.ConnectorCertUsage u : usages) {
            // The first usage for each channelId|metaDataId key is kept. A null ID becomes the
            // text "null" in the key.
            seen.putIfAbsent(u.getChannelId() + "|" + u.getMetaDataId(), u);
        }

        // Distinct channel IDs are counted, not connectors. One channel with two using connectors
        // prints "Used by 1 channel:" followed by two bullet lines.
        long uniqueChannels = seen.values().stream()
                .map(CertificateExpirationSnapshot.ConnectorCertUsage::getChannelId).distinct().count();
        body.append("Used by ").append(uniqueChannels)
                .append(uniqueChannels == 1 ? " channel:" : " channels:")
                .append(LINE_SEP);

        for (CertificateExpirationSnapshot.ConnectorCertUsage u : seen.values()) {
            // A null channel name is appended by StringBuilder as the text "null". The transport
            // name falls back to empty.
            body.append("  \u2022 ").append(u.getChannelName())
                    .append(" (").append(nvl(u.getTransportName())).append(")")
                    .append(LINE_SEP);
        }
    }

    /**
     * Builds the parenthetical label for the CRITICAL section heading.
     * "Already Expired"  -- all critical certs are expired
     * "Expiring in &lt; 7 Days" -- all critical certs are expiring (none expired)
     * "(N Expired, M Expiring in &lt; 7 Days)" -- mixed
     */
    private String buildCriticalLabel(int expiredCount, int criticalCount) {
        // Example: 2 expired and 1 expiring give "(2 Expired, 1 Expiring in < 7 Days)".
        if (expiredCount > 0 && criticalCount > 0) {
            return String.format("(%d Expired, %d Expiring in < 7 Days)", expiredCount, criticalCount);
        } else if (expiredCount > 0) {
            return "Already Expired";
        } else {
            return "Expiring in < 7 Days";
        }
    }

    /** Returns the string as-is, or empty string if null. */
    private static String nvl(String s) {
        return s != null ? s : "";
    }

    /** Returns true if the string is non-null and non-empty. */
    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    /**
     * Extracts the Common Name (CN) from an X.500 subject string.
     * Returns null if no CN is found.
     */
    private static String extractCN(String subject) {
        if (subject == null) {
            return null;
        }
        // Parts are split on every comma and matched case-sensitively on "CN=". The first match
        // wins, so "CN=host, O=Org" yields "host".
        for (String part : subject.split(",")) {
            part = part.trim();
            if (part.startsWith("CN=")) {
                return part.substring(3);
            }
        }
        return null;
    }
}
