/*
 * Keeps certificate-expiration monitoring settings and the latest scan results in the plugin's
 * extension properties, stored under the plugin name "SSL Settings", and runs a scan once a day.
 * init must run first: it loads or creates the config and builds the checker. start then schedules
 * a once-a-minute tick that calls performCheck only when the current local minute equals the
 * configured HH:mm. performCheck scans through the checker, stores the snapshots and the scan
 * time, notifies the token service, and may email the non-GOOD results in the background.
 * updateConfig swaps the config and checker and restarts the schedule, while the read methods
 * return stored results without scanning.
 */
package com.dorreto.ssl.server.service.monitoring;

import com.dorreto.ssl.server.service.alert.AlertTokenService;
import com.dorreto.ssl.server.service.alert.CertificateEmailService;
import com.dorreto.ssl.shared.model.CertificateExpirationSnapshot;
import com.dorreto.ssl.shared.model.CertificateMonitoringConfig;
import com.dorreto.ssl.shared.utilities.other.JsonUtils;
import com.mirth.connect.client.core.ControllerException;
import com.mirth.connect.server.controllers.ControllerFactory;
import com.mirth.connect.server.controllers.ExtensionController;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class manages certificate monitoring - it handles persisting configuration,
 * scheduling checks on a daily schedule, and processing check results.
 */
public class CertificateMonitoringService {
    private static final Logger logger = LogManager.getLogger(CertificateMonitoringService.class);

    // We use a Key-Value pair to store monitoring service data which gets persistent using
    // Extension properties API provided by mirth. Each plugin allows developers to store
    // plugin specific properties.
    private static final String KEY_LAST_SNAPSHOT = "certMonitoringSnapshots";
    /**
     * Snapshots are stored as a JSON list, and the scan time as epoch milliseconds in decimal
     * text.
     */
    private static final String KEY_LAST_SCAN_TIME = "certMonitoringLastScanTime";

    /**
     * Built from currentConfig in init and rebuilt in updateConfig, so it always scans with the
     * config it was created from.
     */
    private GlobalCertificateExpirationChecker checker;
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> scheduledTask;
    /**
     * Read by the scheduler thread on every tick and by caller threads, and replaced by
     * updateConfig.
     */
    private CertificateMonitoringConfig currentConfig;

    /** Prevents overlapping scheduled check runs. */
    private volatile boolean checkInProgress = false;

    /**
     * Returns false while no config is loaded, so nothing is logged through this gate before init.
     */
    public boolean isEventLogEnabled() {
        return currentConfig != null && currentConfig.isEventLogEnabled();
    }

    /**
     * A missing or blank stored value falls back to defaults, which are written back so the next
     * init reads the same settings.
     */
    public void init() throws Exception {
        ExtensionController controller = ControllerFactory.getFactory().createExtensionController();
        Properties props = controller.getPluginProperties(
                "SSL Settings",
                Collections.singleton("certMonitorConfig"));
        String json = props != null ? props.getProperty("certMonitorConfig") : null;
        if (json != null && !json.trim().isEmpty()) {
            currentConfig = CertificateMonitoringConfig.fromJson(json);
        } else {
            currentConfig = new CertificateMonitoringConfig(); // defaults
            persistConfig(currentConfig);
            if (isEventLogEnabled()) {
                logger.info("Created default certificate monitoring configuration");
            }
        }
        // Created only after currentConfig is settled, because the checker is built from that
        // config.
        checker = new GlobalCertificateExpirationChecker(currentConfig);
    }

    /**
     * Start the scheduler (called on server startup).
     */
    public void start() {
        // When monitoring is disabled no executor is created, and a later stop finds both fields
        // null and only logs.
        if (currentConfig == null || !currentConfig.isEnabled()) {
            if (isEventLogEnabled()) {
                logger.debug("Certificate monitoring disabled, not starting scheduler");
            }
            return;
        }

        // One thread runs every tick, so ticks never overlap each other. A daemon thread does not
        // keep the JVM running on its own.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Certificate-Monitoring-Scheduler");
            t.setDaemon(true);
            return t;
        });

        // Run a tick once per minute, starting immediately.
        // The tickCheck() gate ensures this only runs the expensive check when the
        // current time matches the configured dailyCheckTime exactly.
        scheduledTask = scheduler.scheduleAtFixedRate(
                this::tickCheck, 0, 60, TimeUnit.SECONDS);

        if (isEventLogEnabled()) {
            logger.info("Certificate monitoring scheduler started. Daily check at {}", currentConfig.getDailyCheckTime());
        }
    }

    /**
     * Stop the scheduler (called on server shutdown).
     */
    public void stop() {
        // cancel(false) lets a tick that is already running finish instead of interrupting it.
        if (scheduledTask != null) {
            scheduledTask.cancel(false);
            scheduledTask = null;
        }
        if (scheduler != null) {
            scheduler.shutdown();
            try {
                // Waits up to five seconds for a running check, then interrupts it with
                // shutdownNow.
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduler.shutdownNow();
                // Restores the interrupt flag so the caller can still see that it was interrupted.
                Thread.currentThread().interrupt();
            }
            // A shut-down executor cannot take new tasks, so clearing the field lets start build a
            // fresh one.
            scheduler = null;
        }
        if (isEventLogEnabled()) {
            logger.info("Certificate monitoring scheduler stopped");
        }
    }

    /**
     * Update config and restart scheduler if needed.
     */
    public void updateConfig(CertificateMonitoringConfig newConfig) throws Exception {
        // Persists first, so if writing throws, the in-memory config, the checker and the running
        // schedule stay as they were.
        persistConfig(newConfig);
        currentConfig = newConfig;
        checker = new GlobalCertificateExpirationChecker(currentConfig);

        // Restarting makes the new dailyCheckTime and enabled flag take effect; a disabled config
        // leaves no schedule running.
        stop();
        if (currentConfig.isEnabled()) {
            start();
        }
        if (isEventLogEnabled()) {
            logger.info("Certificate monitoring configuration updated");
        }
    }

    /**
     * Get current configuration.
     */
    public CertificateMonitoringConfig getConfig() {
        return currentConfig;
    }

    /**
     * Perform a certificate check synchronously.
     */
    public List<CertificateExpirationSnapshot> performCheck() {
        long startMillis = System.currentTimeMillis();
        // Read once, so the logging in one run follows a single setting.
        boolean eventLog = isEventLogEnabled();
        try {
            // Any exception from the scan or from the writes below is wrapped in a
            // RuntimeException for the caller.
            List<CertificateExpirationSnapshot> snapshots = checker.checkAllCertificates();

            // Snapshots are written before the scan time, so if the snapshot write fails, the
            // stored scan time keeps its previous value.
            persistSnapshots(snapshots);
            persistLastScanTime();

            // Notify the token service that a new scan has completed
            AlertTokenService.getInstance().onNewScan();

            // Every status other than GOOD counts as an alert.
            List<CertificateExpirationSnapshot> alerts = snapshots.stream()
                    .filter(s -> s.getExpirationStatus() != CertificateExpirationSnapshot.ExpirationStatus.GOOD)
                    .collect(Collectors.toList());

            if (!alerts.isEmpty()) {
                // For DASHBOARD this method only logs; getAlerts serves the alerts later from the
                // stored snapshots.
                if (eventLog && currentConfig.getNotificationMethods()
                        .contains(CertificateMonitoringConfig.NotificationMethod.DASHBOARD)) {
                    logger.info("Updated dashboard with {} alerts", alerts.size());
                }

                // Email is sent only when EMAIL is selected and there is at least one recipient.
                if (currentConfig.getNotificationMethods().contains(CertificateMonitoringConfig.NotificationMethod.EMAIL)
                        && !currentConfig.getEmailRecipients().isEmpty()) {
                    if (eventLog) {
                        logger.info("Sending email notification to {} recipients",
                                currentConfig.getEmailRecipients().size());
                    }

                    // Send in the background
                    CompletableFuture.runAsync(() -> {
                        // Runs on the common pool after performCheck may have returned. The lambda
                        // reads currentConfig when it runs, and failures are logged whatever the
                        // event-log setting.
                        try {
                            CertificateEmailService.getInstance().sendCertificateExpirationAlert(
                                    currentConfig.getEmailRecipients(), alerts,
                                    currentConfig.getWarningThresholdDays());
                        } catch (Exception e) {
                            logger.error("Failed to send email notification", e);
                        }
                    });
                }
            } else if (eventLog) {
                logger.info("No certificate expiration alerts found");
            }

            if (eventLog) {
                // For example, 2340 ms gives 2.34, which is logged as "2.3".
                double elapsedSec = (System.currentTimeMillis() - startMillis) / 1000.0;
                logger.info("Certificate expiration check completed in {} seconds", String.format("%.1f", elapsedSec));
            }

            return snapshots;

        } catch (Exception e) {
            if (eventLog) {
                logger.error("Error during certificate expiration check", e);
            }
            // Re-throw to the caller.
            // The scheduled path (tickCheck) catches this instead.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Get current alerts without performing a new check.
     */
    public List<CertificateExpirationSnapshot> getAlerts() {
        // Filters the stored snapshots on each call, and gives an empty list when no scan has been
        // stored.
        List<CertificateExpirationSnapshot> lastSnapshot = loadLastSnapshot();
        return lastSnapshot.stream()
                .filter(s -> s.getExpirationStatus() != CertificateExpirationSnapshot.ExpirationStatus.GOOD)
                .collect(Collectors.toList());
    }

    /**
     * Get all snapshots from last check.
     */
    public List<CertificateExpirationSnapshot> getAllSnapshots() {
        return loadLastSnapshot();
    }

    /**
     * Get last scan time.
     */
    public Date getLastScanTime() {
        try {
            ExtensionController controller = ControllerFactory.getFactory().createExtensionController();
            Properties props = controller.getPluginProperties(
                    "SSL Settings",
                    Collections.singleton(KEY_LAST_SCAN_TIME));
            String val = props != null ? props.getProperty(KEY_LAST_SCAN_TIME) : null;
            // A missing value gives null. Any failure, including a value that is not a number,
            // also gives null instead of throwing.
            return val != null ? new Date(Long.parseLong(val)) : null;
        } catch (Exception e) {
            return null;
        }
    }

    // ──────────────── Persistence (Mirth extension properties) ────────────────

    private void persistConfig(CertificateMonitoringConfig config) throws Exception {
        Properties props = new Properties();
        // The whole config goes into one property as JSON, and init reads it back from the same
        // key.
        props.setProperty("certMonitorConfig", config.toJson());
        ControllerFactory.getFactory().createExtensionController()
                .setPluginProperties("SSL Settings", props, true);
    }

    private void persistSnapshots(List<CertificateExpirationSnapshot> snapshots) throws Exception {
        Properties props = new Properties();
        props.setProperty(KEY_LAST_SNAPSHOT, JsonUtils.toJson(snapshots));
        ControllerFactory.getFactory().createExtensionController()
                .setPluginProperties("SSL Settings", props, true);
    }

    private void persistLastScanTime() throws Exception {
        Properties props = new Properties();
        // Records the time of the write, which comes after the scan has finished, not when it
        // started.
        props.setProperty(KEY_LAST_SCAN_TIME, String.valueOf(System.currentTimeMillis()));
        ControllerFactory.getFactory().createExtensionController()
                .setPluginProperties("SSL Settings", props, true);
    }

    private List<CertificateExpirationSnapshot> loadLastSnapshot() {
        try {
            ExtensionController controller = ControllerFactory.getFactory().createExtensionController();
            Properties props = controller.getPluginProperties(
                    "SSL Settings",
                    Collections.singleton(KEY_LAST_SNAPSHOT));
            // A missing properties object or an empty value both give an empty list.
            if (props == null) return Collections.emptyList();
            String json = props.getProperty(KEY_LAST_SNAPSHOT);
            if (json == null || json.isEmpty()) return Collections.emptyList();
            return JsonUtils.fromJsonList(json, CertificateExpirationSnapshot.class);
        } catch (ControllerException e) {
            if (isEventLogEnabled()) {
                logger.debug("Could not load last certificate snapshot", e);
            }
            return Collections.emptyList();
        }
    }

    // ──────────────── Scheduler tick ────────────────

    /**
     * Called once per minute by the scheduler. Only runs the actual check when the
     * current wall-clock time matches the configured dailyCheckTime (HH:mm).
     */
    private void tickCheck() {
        // Checked again on every tick, because the config can change between ticks.
        if (currentConfig == null || !currentConfig.isEnabled()) {
            return;
        }

        // Truncating drops seconds, so a tick at 02:00:37 matches a configured "02:00", and ticks
        // at 01:59:37 and 02:01:37 do not.
        LocalTime now = LocalTime.now().truncatedTo(ChronoUnit.MINUTES);
        // Parsed on every tick, so a changed dailyCheckTime takes effect without a new pattern
        // being cached.
        LocalTime checkTime = LocalTime.parse(
                currentConfig.getDailyCheckTime(),
                DateTimeFormatter.ofPattern("HH:mm"));

        if (!now.equals(checkTime)) {
            return; // Not the right moment - skip
        }

        // Skips this tick while an earlier check is still marked as running.
        if (checkInProgress) {
            if (isEventLogEnabled()) {
                logger.debug("Certificate check already in progress, skipping");
            }
            return;
        }

        // Set before the check and cleared in finally, so the flag is reset even when performCheck
        // throws.
        checkInProgress = true;
        try {
            performCheck();
        } catch (Exception e) {
            if (isEventLogEnabled()) {
                logger.error("Error during scheduled certificate expiration check", e);
            }
        } finally {
            checkInProgress = false;
        }
    }

}
