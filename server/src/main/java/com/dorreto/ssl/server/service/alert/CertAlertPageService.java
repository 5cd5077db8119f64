/*
 * Serves a certificate-expiry alert page in two parts: it copies a web archive into the server's
 * webapps folder, and it builds the JSON the page shows. renderAlertPage first checks the link
 * token through AlertTokenService, using the first snapshot's scan time. On success it keeps only
 * non-GOOD snapshots, sorts them by days until expiry, and counts how many are expired and how
 * many are expiring. It then chooses a status text and CSS class and hands everything to
 * buildJson. buildJson groups the snapshots per certificate and writes one object per group. The
 * class is a lazily created singleton.
 */
package com.dorreto.ssl.server.service.alert;

import com.dorreto.ssl.shared.model.CertificateExpirationSnapshot;
import com.mirth.connect.server.controllers.ControllerFactory;
import com.mirth.connect.server.controllers.ExtensionController;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the certificate-expiry alert payload that backs the
 * {@code ssl-alert.war} page.
 *
 * <h3>What this class does</h3>
 * <ol>
 *   <li><b>Token verification</b> — delegates to {@link AlertTokenService}, passing the
 *       token, the email and the last scan timestamp.</li>
 *   <li><b>WAR install</b> — {@link #installWar()} copies
 *       {@code ssl-alert.war} from the plugin directory into {@code &lt;baseDir&gt;/webapps/}.</li>
 *   <li><b>JSON payload</b> — {@link #renderAlertPage} validates the token, then
 *       builds a compact JSON string for the alert page.</li>
 * </ol>
 */
public class CertAlertPageService {

    private static final Logger logger = LogManager.getLogger(CertAlertPageService.class);

    /**
     * The source is <extensions path>/dorreto-ssl-settings/ssl-alert.war and the copy goes to
     * <baseDir>/webapps/ssl-alert.war.
     */
    private static final String WAR_NAME    = "ssl-alert.war";
    private static final String PLUGIN_DIR  = "dorreto-ssl-settings";

    /**
     * A FastDateFormat can be shared across threads, so one instance serves the "expires" field
     * for every call.
     */
    private static final FastDateFormat DATE_FMT = FastDateFormat.getInstance("yyyy-MM-dd");

    private static CertAlertPageService instance;

    private CertAlertPageService() {}

    public static synchronized CertAlertPageService getInstance() {
        if (instance == null) {
            instance = new CertAlertPageService();
        }
        return instance;
    }

    // =========================================================================
    // WAR install
    // =========================================================================

    /**
     * Copies {@code ssl-alert.war} from the plugin directory into
     * {@code &lt;baseDir&gt;/webapps/}, replacing any existing copy.
     */
    public void installWar() {
        // Every failure is caught and logged rather than thrown, so a caller cannot tell from this
        // method whether the copy happened.
        try {
            String baseDir = ControllerFactory.getFactory()
                    .createConfigurationController().getBaseDir();

            Path webappsPath = Path.of(baseDir, "webapps");
            Path destWarPath = Path.of(webappsPath.toString(), WAR_NAME);
            Path srcWarPath  = Path.of(ExtensionController.getExtensionsPath(),
                    PLUGIN_DIR, WAR_NAME);

            // The webapps folder is created when absent; if mkdirs fails, the IOException thrown
            // here is caught and logged below.
            if (!webappsPath.toFile().exists()) {
                if (!webappsPath.toFile().mkdirs()) {
                    throw new IOException("Failed to create webapps directory: " + webappsPath);
                }
            }

            // A missing source archive is logged and the method returns without touching any
            // existing copy in webapps.
            if (!srcWarPath.toFile().exists()) {
                logger.error(WAR_NAME + " not found at: " + srcWarPath);
                return;
            }

            // REPLACE_EXISTING overwrites an archive already in webapps instead of failing.
            Files.copy(srcWarPath, destWarPath, StandardCopyOption.REPLACE_EXISTING);
            logger.info(WAR_NAME + " installed to: " + destWarPath);

        } catch (Exception e) {
            logger.error("Failed to install " + WAR_NAME, e);
        }
    }

    // =========================================================================
    // Render page
    // =========================================================================

    /**
     * Builds the JSON payload for the {@code ssl-alert.war} page.
     *
     * <p>On a valid token, returns the summary status plus per-certificate
     * impact data; otherwise returns an {@code {"error":"..."}} body.
     *
     * @param token     alert link token
     * @param email     email the link was issued for
     * @param snapshots scanned certificate expiration data
     * @return JSON string
     */
    public String renderAlertPage(String token, String email,
                                   List<CertificateExpirationSnapshot> snapshots) {

        // A rejected token returns this fixed error body before any snapshot is read for display.
        if (!isValidToken(token, email, snapshots)) {
            return "{\"error\":\"unauthorized\",\"message\":\"Link expired or invalid.\"}";
        }

        // ── Filter and sort alerts ────────────────────────────────────────
        List<CertificateExpirationSnapshot> alerts = (snapshots == null)
                ? Collections.emptyList()
                : snapshots.stream()
                        .filter(s -> s.getExpirationStatus() != CertificateExpirationSnapshot.ExpirationStatus.GOOD)
                        .collect(Collectors.toList());
        // Ascending order puts expired certificates (negative days) first, and the per-certificate
        // order in the JSON follows it.
        alerts.sort(Comparator.comparingInt(CertificateExpirationSnapshot::getDaysUntilExpiry));

        // ── Compute summary counts & status ──────────────────────────────
        long expired  = alerts.stream().filter(s -> s.getDaysUntilExpiry() < 0).count();
        // Every non-GOOD entry lands in exactly one of the two counts: below 0 days counts as
        // expired, 0 or more as expiring. For example, days -3, 5 and 10 give expired 1 and
        // expiring 2.
        long expiring = alerts.stream().filter(s -> s.getDaysUntilExpiry() >= 0).count();

        // Only the first snapshot's scan time is shown. A new SimpleDateFormat is built on each
        // call instead of being shared, because its formatting state is mutable.
        String lastChecked = "Never";
        if (snapshots != null && !snapshots.isEmpty()
                && snapshots.get(0).getLastScanTimestamp() != null) {
            lastChecked = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .format(snapshots.get(0).getLastScanTimestamp());
        }

        String statusText;
        String statusClass;
        // Continuing the example above (1 expired, 2 expiring), the second branch gives "🔴 [1]
        // certificate expired and [2] certificates expiring soon" with the class status-expired.
        // When any certificate is expired, the expired class wins over the expiring one.
        if (expired == 0 && expiring == 0) {
            statusText  = "✅ No certificate expiration alerts";
            statusClass = "status-good";
        } else if (expired > 0 && expiring > 0) {
            statusText  = "🔴 [" + expired + "] certificate" + (expired == 1 ? "" : "s") + " expired"
                        + " and [" + expiring + "] certificate" + (expiring == 1 ? "" : "s") + " expiring soon";
            statusClass = "status-expired";
        } else if (expired > 0) {
            statusText  = "🔴 [" + expired + "] certificate" + (expired == 1 ? "" : "s") + " expired";
            statusClass = "status-expired";
        } else {
            statusText  = "⚠️ [" + expiring + "] certificate" + (expiring == 1 ? "" : "s") + " expiring soon";
            statusClass = "status-expiring";
        }

        // ── Build JSON ────────────────────────────────────────────────────
        return buildJson(statusClass, statusText, email, lastChecked, alerts);
    }

    // =========================================================================
    // Token validation — delegates to AlertTokenService
    // =========================================================================

    private boolean isValidToken(String token, String email,
                                  List<CertificateExpirationSnapshot> snapshots) {
        // The scan time stays 0 when there are no snapshots or the first one has no timestamp, and
        // that value is still passed to the token check.
        long lastScanTimestamp = 0L;
        if (snapshots != null && !snapshots.isEmpty()
                && snapshots.get(0).getLastScanTimestamp() != null) {
            lastScanTimestamp = snapshots.get(0).getLastScanTimestamp().getTime();
        }
        // verifyAndTrack signals acceptance by returning null; any other value is a rejection
        // reason.
        String reject = AlertTokenService.getInstance()
                .verifyAndTrack(token, email, lastScanTimestamp);
        if (reject == null) {
            return true;
        }
        lastRejectReason = reject;
        return false;
    }

    /**
     * Holds the most recent rejection reason on the shared singleton, starting as "invalid".
     */
    private String lastRejectReason = "invalid";

    // =========================================================================
    // JSON builder
    // =========================================================================

    private String buildJson(String statusClass, String statusText,
                              String email, String lastChecked,
                              List<CertificateExpirationSnapshot> alerts) {

        // Group alerts by certificate fingerprint (or alias when fingerprint is absent)
        // while preserving insertion order (alerts already sorted by daysUntil asc)
        Map<String, List<CertificateExpirationSnapshot>> byFp = new LinkedHashMap<>();
        // The key is the fingerprint, or the alias when there is none, so entries without a
        // fingerprint that share an alias fall into one group.
        for (CertificateExpirationSnapshot s : alerts) {
            String key = s.getCertificateFingerprint() != null
                    ? s.getCertificateFingerprint()
                    : s.getAlias();
            byFp.computeIfAbsent(key, k -> new ArrayList<>()).add(s);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"statusClass\":\"").append(jsonEsc(statusClass)).append("\",");
        sb.append("\"statusText\":\"").append(jsonEsc(statusText)).append("\",");
        sb.append("\"email\":\"").append(jsonEsc(email)).append("\",");
        sb.append("\"lastChecked\":\"").append(jsonEsc(lastChecked)).append("\",");
        sb.append("\"certs\":[");

        boolean firstCert = true;
        // A comma goes before every group except the first, which keeps the array valid when it is
        // empty or has one item.
        for (List<CertificateExpirationSnapshot> grp : byFp.values()) {
            if (!firstCert) sb.append(",");
            firstCert = false;
            sb.append(buildCertJson(grp));
        }

        sb.append("]}");
        return sb.toString();
    }

    private String buildCertJson(List<CertificateExpirationSnapshot> grp) {
        CertificateExpirationSnapshot s = grp.get(0); // cert-level fields from first entry
        // Certificate-level fields come from the group's first entry, which has the fewest days
        // left because of the earlier sort. Each connector usage across the group becomes "Channel
        // (Server — store / alias)", and distinct drops repeats.
        boolean expired = s.getDaysUntilExpiry() < 0;

        // Collect all affected channel names, deduped
        List<String> channels = grp.stream()
                .flatMap(snap -> snap.getAffectedConnectorUsages().stream()
                        .map(u -> u.getChannelName() + " ("
                                + certTypeLabel(u.getCertificateType())
                                + " — " + snap.getStoreName()
                                + " / " + snap.getAlias() + ")"))
                .distinct()
                .collect(Collectors.toList());

        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"expired\":").append(expired).append(",");
        sb.append("\"cn\":\"").append(jsonEsc(extractCN(s.getCertificateSubject()))).append("\",");
        sb.append("\"expires\":\"").append(DATE_FMT.format(s.getExpirationDate())).append("\",");
        sb.append("\"subject\":\"").append(jsonEsc(s.getCertificateSubject())).append("\",");
        sb.append("\"issuer\":\"").append(jsonEsc(s.getCertificateIssuer())).append("\",");
        // daysAgo is the absolute value and daysLeft the raw value, so -4 days gives daysAgo 4 and
        // daysLeft -4.
        sb.append("\"daysAgo\":").append(Math.abs(s.getDaysUntilExpiry())).append(",");
        sb.append("\"daysLeft\":").append(s.getDaysUntilExpiry()).append(",");
        sb.append("\"channels\":[");
        for (int i = 0; i < channels.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append("\"").append(jsonEsc(channels.get(i))).append("\"");
        }
        sb.append("]}");
        return sb.toString();
    }

    /**
     * Returns the value of the first CN= part, compared without regard to case, so "OU=Ops,
     * cn=api.local" gives "api.local". A null DN gives an empty string, and a DN with no CN is
     * returned whole.
     */
    private static String extractCN(String dn) {
        if (dn == null) return "";
        for (String part : dn.split(",")) {
            String t = part.trim();
            if (t.toUpperCase().startsWith("CN=")) return t.substring(3);
        }
        return dn;
    }

    /**
     * A null type shows as "Unknown", and any type not listed falls back to its enum name.
     */
    private static String certTypeLabel(CertificateExpirationSnapshot.ConnectorCertUsage.CertificateType t) {
        if (t == null) return "Unknown";
        switch (t) {
            case SERVER:     return "Server";
            case CLIENT:     return "Client";
            case TRUSTSTORE: return "Truststore";
            default:         return t.name();
        }
    }

    /**
     * Backslashes are doubled first so that the backslashes added for quotes and newlines are not
     * doubled again; a"b becomes a\"b. A null input becomes an empty string.
     */
    private String jsonEsc(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }
}
