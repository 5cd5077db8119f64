/*
 * Builds a report of the certificates that channel connectors use for SSL/TLS, with each
 * certificate rated by how close it is to expiry. checkAllCertificates runs three stages in order.
 * First it reads the SSL settings of every SSL-enabled source and destination connector into
 * ConnectorSslInfo objects. Next it opens each referenced keystore or truststore and merges the
 * certificates into snapshots keyed by store, store type and alias. Each connector that uses a
 * certificate is attached to its snapshot as a usage. Finally it fills in days until expiry and a
 * status from the configured warning threshold. A store that cannot be loaded or read is logged
 * and skipped, so one broken connector does not stop the scan.
 */
package com.dorreto.ssl.server.service.monitoring;

import com.dorreto.ssl.server.controller.SSLSettingsController;
import com.dorreto.ssl.shared.model.CertificateExpirationSnapshot;
import com.dorreto.ssl.shared.model.CertificateManagerProperties;
import com.dorreto.ssl.shared.model.CertificateMonitoringConfig;
import com.dorreto.ssl.shared.model.KeyStoreInfo;
import com.dorreto.ssl.shared.model.ValidationMode;
import com.dorreto.ssl.shared.utilities.ssl.SpkiPinUtil;
import com.mirth.connect.donkey.model.channel.ConnectorPluginProperties;
import com.mirth.connect.donkey.model.channel.ConnectorProperties;
import com.mirth.connect.model.Channel;
import com.mirth.connect.model.Connector;
import com.mirth.connect.plugins.ssl.SSLSettingsProperties;
import com.mirth.connect.server.controllers.ControllerFactory;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Scans all channel connectors' SSL/TLS configurations and builds a list of
 * {@link CertificateExpirationSnapshot} entries, one per unique combination of
 * store, store type and alias.
 *
 * <p>Certificates found in keystores or truststores are included; when a
 * connector uses pinned-leaf validation, only truststore certificates whose
 * SPKI pin is listed in {@code pinnedLeafPins} are included.
 */
public class GlobalCertificateExpirationChecker {

    private static final Logger logger = LogManager.getLogger(GlobalCertificateExpirationChecker.class);

    /**
     * Only its warning threshold in days is read, by computeAlertLevel, to split EXPIRING from
     * GOOD.
     */
    private final CertificateMonitoringConfig config;

    public GlobalCertificateExpirationChecker(CertificateMonitoringConfig config) {
        this.config = config;
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Entry-point
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Runs the expiration scan and returns the current certificate snapshot list.
     *
     * @return list of certificate snapshots (may be empty if no SSL-enabled channels)
     * @throws Exception if channel loading or certificate extraction fails unexpectedly
     */
    public List<CertificateExpirationSnapshot> checkAllCertificates() throws Exception {
        logger.info("Starting global certificate expiration check");

        // 1. Collect SSL configuration from every channel connector
        List<ConnectorSslInfo> sslInfoList = collectSslInfo();
        logger.info("Collected SSL info from {} connector(s)", sslInfoList.size());

        // 2. Build snapshots keyed by store, store type and alias
        Map<String, CertificateExpirationSnapshot> snapshotMap = buildSnapshots(sslInfoList);
        logger.info("Built {} unique snapshot(s)", snapshotMap.size());

        // 3. Set scan timestamp + compute days/status for each snapshot
        Date scanTime = new Date();
        // Every snapshot from one run gets the same scanTime. Days are measured against the clock
        // at the moment each snapshot is classified. The expiration date is always set, from the
        // certificate's notAfter, when the snapshot is created.
        for (CertificateExpirationSnapshot snapshot : snapshotMap.values()) {
            int days = computeDaysUntilExpiry(snapshot.getExpirationDate());
            snapshot.setDaysUntilExpiry(days);
            snapshot.setExpirationStatus(computeAlertLevel(days));
            snapshot.setLastScanTimestamp(scanTime);
        }

        // The alert count includes both EXPIRED and EXPIRING snapshots, because anything that is
        // not GOOD counts.
        logger.info("Certificate expiration check complete — {} snapshots, {} alerts",
                snapshotMap.size(),
                snapshotMap.values().stream()
                        .filter(s -> s.getExpirationStatus() != CertificateExpirationSnapshot.ExpirationStatus.GOOD)
                        .count());

        // The list keeps the LinkedHashMap's first-seen order: channel order, source before
        // destinations, and for each connector its keystore entry before its truststore entries.
        return new ArrayList<>(snapshotMap.values());
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  SSL info collection
    // ─────────────────────────────────────────────────────────────────────────

    private List<ConnectorSslInfo> collectSslInfo() {
        List<ConnectorSslInfo> result = new ArrayList<>();

        // For each channel the source connector is visited first, then the destinations in list
        // order. This order drives the order of the final snapshots.
        for (Channel channel : loadAllChannels()) {
            collectFromConnector(channel, channel.getSourceConnector(), result);
            for (Connector dest : channel.getDestinationConnectors()) {
                collectFromConnector(channel, dest, result);
            }
        }
        return result;
    }

    private void collectFromConnector(Channel channel, Connector connector,
                                      List<ConnectorSslInfo> result) {
        // A connector with no SSL plugin properties, or with SSL turned off, adds nothing to the
        // result.
        SSLSettingsProperties ssl = extractSslProperties(connector);
        if (ssl == null || !ssl.isSslEnabled()) {
            return;
        }

        ConnectorSslInfo info = new ConnectorSslInfo();
        info.setChannelId(channel.getId());
        info.setChannelName(channel.getName());
        info.setMetaDataId(connector.getMetaDataId());
        info.setConnectorName(connector.getName());
        // Any mode other than SOURCE is recorded as DESTINATION. Later this decides whether the
        // keystore certificate counts as a server or a client certificate.
        info.setConnectorType(connector.getMode() == Connector.Mode.SOURCE
                ? CertificateExpirationSnapshot.ConnectorCertUsage.ConnectorType.SOURCE
                : CertificateExpirationSnapshot.ConnectorCertUsage.ConnectorType.DESTINATION);
        info.setTransportName(connector.getTransportName());

        // Keystore
        if (ssl.isKeystoreSettingFromSystem()) {
            // A system setting takes precedence over a manual path. If neither applies (no system
            // flag and an empty or null path), the keystore source type stays null. hasKeystore
            // then returns false and the keystore is not scanned.
            info.setKeystoreSourceType(CertificateExpirationSnapshot.StoreSourceType.SYSTEM);
            info.setKeystoreUid(ssl.getKeystoreUid());
        } else if (ssl.getKeystorePath() != null && !ssl.getKeystorePath().isEmpty()) {
            info.setKeystoreSourceType(CertificateExpirationSnapshot.StoreSourceType.MANUAL);
            info.setKeystorePath(ssl.getKeystorePath());
            info.setKeystorePassword(ssl.getKeystorePassword());
        }
        // A system keystore names its alias in myCertificateAlias, a manual one in certAlias.
        info.setMyCertificateAlias(ssl.isKeystoreSettingFromSystem() ? ssl.getMyCertificateAlias() : ssl.getCertAlias());

        // Truststore
        if (ssl.isTruststoreSettingFromSystem()) {
            info.setTruststoreSourceType(CertificateExpirationSnapshot.StoreSourceType.SYSTEM);
            info.setTruststoreUid(ssl.getTruststoreUid());
        } else if (ssl.getTruststorePath() != null && !ssl.getTruststorePath().isEmpty()) {
            // As with the keystore, a truststore with no system flag and no path leaves the source
            // type null, so it is never scanned.
            info.setTruststoreSourceType(CertificateExpirationSnapshot.StoreSourceType.MANUAL);
            info.setTruststorePath(ssl.getTruststorePath());
            info.setTruststorePassword(ssl.getTruststorePassword());
        }

        // Validation mode
        info.setValidationMode(ValidationMode.fromId(ssl.getValidationMode()));
        // Pins are copied only in pinned-leaf mode. In every other mode the list stays empty and
        // is never consulted.
        if (info.isPinnedLeaf()) {
            info.setPinnedLeafPins(ssl.getPinnedLeafPins());
        }

        result.add(info);
        logger.debug("Collected SSL info from channel '{}' connector '{}'",
                channel.getName(), connector.getName());
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Snapshot building
    // ─────────────────────────────────────────────────────────────────────────

    private Map<String, CertificateExpirationSnapshot> buildSnapshots(
            List<ConnectorSslInfo> sslInfoList) {

        // One map is shared across all connectors, so the same certificate in the same store is
        // merged into one snapshot even when different channels reference it.
        Map<String, CertificateExpirationSnapshot> snapshotMap = new LinkedHashMap<>();
        // The certificate manager properties are fetched once per scan and reused for every
        // system-store lookup.
        CertificateManagerProperties certProps = loadCertificateManagerProperties();

        for (ConnectorSslInfo info : sslInfoList) {
            if (info.hasKeystore()) {
                processKeystore(info, snapshotMap, certProps);
            }

            // Trust-all connectors have their truststore skipped, so they report no truststore
            // certificates. Their keystore is still processed above.
            if (info.hasTruststore() && !info.isTrustAll()) {
                processTruststore(info, snapshotMap, certProps);
            }
        }

        return snapshotMap;
    }

    private void processKeystore(ConnectorSslInfo info,
                                  Map<String, CertificateExpirationSnapshot> snapshotMap,
                                  CertificateManagerProperties certProps) {
        String alias = info.getMyCertificateAlias();
        // Only the single configured alias is read from a keystore. Without an alias this
        // connector yields no keystore snapshot, even when the store itself is set.
        if (alias == null || alias.isEmpty()) {
            return;
        }

        try {
            KeyStore keyStore;
            String storeUid = null;
            String storeName;
            String storePath = null;

            if (info.getKeystoreSourceType() == CertificateExpirationSnapshot.StoreSourceType.SYSTEM) {
                // System keystores are found by uid in the keystore map. An unknown uid logs a
                // warning and skips this connector's keystore.
                KeyStoreInfo ksInfo = (KeyStoreInfo) certProps.getKeyStoreMap().get(info.getKeystoreUid());
                if (ksInfo == null) {
                    logger.warn("Keystore '{}' not found in system", info.getKeystoreUid());
                    return;
                }
                keyStore = loadKeyStoreFromBytes(ksInfo.getData(), ksInfo.getPassword(), ksInfo.getType());
                storeUid = ksInfo.getUid();
                storeName = ksInfo.getName();
            } else {
                // Manual stores are always opened as JKS from the file path. The path doubles as
                // the store name shown in the snapshot.
                keyStore = loadKeyStoreFromPath(info.getKeystorePath(), info.getKeystorePassword());
                storeName = info.getKeystorePath();
                storePath = info.getKeystorePath();
            }

            // A null store means loading failed. The loader has already logged the reason, so this
            // returns quietly.
            if (keyStore == null) {
                return;
            }

            // If the entry holds a certificate that is not X.509, the cast throws. The catch below
            // turns that into a warning for this connector.
            X509Certificate x509 = (X509Certificate) keyStore.getCertificate(alias);
            if (x509 == null) {
                logger.warn("Alias '{}' not found in keystore '{}'", alias, storeName);
                return;
            }

            // Use stable store reference so cert from same keystore (even via different
            // channels) deduplicates to one snapshot regardless of how it was configured.
            final String finalStoreUid = storeUid;
            // The final copies exist because a lambda may only capture effectively final locals,
            // and storeUid is reassigned above.
            final String finalStoreName = storeName;
            final String finalStorePath = storePath;

            // System stores are keyed by uid and manual ones by path. For example, uid "ks1" with
            // alias "server" gives the key "ks1|KEYSTORE|server".
            String storeRef = finalStoreUid != null ? finalStoreUid : finalStorePath;
            String dedupKey = buildDedupKey(storeRef, CertificateExpirationSnapshot.StoreType.KEYSTORE, alias);

            // Only the first connector to reach a key creates the snapshot and fills its
            // certificate and store fields. Every later connector with the same key just adds its
            // usage below.
            CertificateExpirationSnapshot snapshot = snapshotMap.computeIfAbsent(dedupKey, k -> {
                CertificateExpirationSnapshot s = new CertificateExpirationSnapshot();
                s.setCertificateFingerprint(computeFingerprint(x509));
                s.setCertificateSubject(x509.getSubjectX500Principal().toString());
                s.setCertificateIssuer(x509.getIssuerX500Principal().toString());
                s.setCertificateSerialNumber(x509.getSerialNumber().toString(16).toUpperCase());
                s.setNotBefore(x509.getNotBefore());
                s.setExpirationDate(x509.getNotAfter());
                s.setStoreSourceType(info.getKeystoreSourceType());
                s.setStoreUid(finalStoreUid);
                s.setStoreName(finalStoreName);
                s.setStorePath(finalStorePath);
                s.setStoreType(CertificateExpirationSnapshot.StoreType.KEYSTORE);
                s.setAlias(alias);
                return s;
            });

            // The same keystore certificate is labelled SERVER when a source connector presents it
            // and CLIENT when a destination connector does.
            CertificateExpirationSnapshot.ConnectorCertUsage.CertificateType certType =
                    info.getConnectorType() == CertificateExpirationSnapshot.ConnectorCertUsage.ConnectorType.SOURCE
                            ? CertificateExpirationSnapshot.ConnectorCertUsage.CertificateType.SERVER
                            : CertificateExpirationSnapshot.ConnectorCertUsage.CertificateType.CLIENT;
            snapshot.getAffectedConnectorUsages().add(buildUsage(info, certType));

        } catch (Exception e) {
            logger.warn("Failed to process keystore for channel '{}' connector '{}'",
                    info.getChannelName(), info.getConnectorName(), e);
        }
    }

    private void processTruststore(ConnectorSslInfo info,
                                    Map<String, CertificateExpirationSnapshot> snapshotMap,
                                    CertificateManagerProperties certProps) {
        try {
            KeyStore keyStore;
            String storeUid = null;
            String storeName;
            String storePath = null;

            if (info.getTruststoreSourceType() == CertificateExpirationSnapshot.StoreSourceType.SYSTEM) {
                // System truststores are looked up in the trusted-store map, which is separate
                // from the keystore map used for keystores.
                KeyStoreInfo tsInfo = (KeyStoreInfo) certProps.getTrustedStoreMap().get(info.getTruststoreUid());
                if (tsInfo == null) {
                    logger.warn("Truststore '{}' not found in system", info.getTruststoreUid());
                    return;
                }
                keyStore = loadKeyStoreFromBytes(tsInfo.getData(), tsInfo.getPassword(), tsInfo.getType());
                storeUid = tsInfo.getUid();
                storeName = tsInfo.getName();
            } else {
                keyStore = loadKeyStoreFromPath(info.getTruststorePath(), info.getTruststorePassword());
                storeName = info.getTruststorePath();
                storePath = info.getTruststorePath();
            }

            // Loading failures were logged in the loader, so this returns without a second
            // warning.
            if (keyStore == null) {
                return;
            }

            // When PINNED_LEAF is configured, only entries whose SPKI pin is listed
            // are included; otherwise every entry in the truststore is included.
            // Use stable store reference for deduplication consistency.
            String storeRef = storeUid != null ? storeUid : storePath;

            final String finalStoreUid = storeUid;
            final String finalStoreName = storeName;
            final String finalStorePath = storePath;

            // Unlike a keystore, every alias in a truststore is examined. getCertificate returns
            // the entry's certificate for trusted-certificate entries and the first certificate of
            // the chain for key entries.
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                X509Certificate x509 = (X509Certificate) keyStore.getCertificate(alias);
                // Entries with no certificate are skipped without a warning.
                if (x509 == null) {
                    continue;
                }

                if (info.isPinnedLeaf()) {
                    // The SPKI pin is computed only in pinned-leaf mode. Other modes include every
                    // entry.
                    String pin = SpkiPinUtil.bytesToHexString(SpkiPinUtil.computeSpkiSha256Pin(x509));
                    // Pins are SPKI pins: SHA-256 of the certificate's public key in colon hex, as
                    // the client saves them. Like the client, the match trims and ignores case. An
                    // empty pin list excludes every entry.
                    if (info.getPinnedLeafPins().stream().noneMatch(p -> p != null && pin.equalsIgnoreCase(p.trim()))) {
                        continue;
                    }
                }

                // The key uses the TRUSTSTORE store type, so one file used as both a keystore and
                // a truststore produces separate snapshots for the same alias.
                String dedupKey = buildDedupKey(storeRef,
                        CertificateExpirationSnapshot.StoreType.TRUSTSTORE, alias);

                CertificateExpirationSnapshot snapshot = snapshotMap.computeIfAbsent(dedupKey, k -> {
                    CertificateExpirationSnapshot s = new CertificateExpirationSnapshot();
                    s.setCertificateFingerprint(computeFingerprint(x509));
                    s.setCertificateSubject(x509.getSubjectX500Principal().toString());
                    s.setCertificateIssuer(x509.getIssuerX500Principal().toString());
                    s.setCertificateSerialNumber(x509.getSerialNumber().toString(16).toUpperCase());
                    s.setNotBefore(x509.getNotBefore());
                    s.setExpirationDate(x509.getNotAfter());
                    s.setStoreSourceType(info.getTruststoreSourceType());
                    s.setStoreUid(finalStoreUid);
                    s.setStoreName(finalStoreName);
                    s.setStorePath(finalStorePath);
                    s.setStoreType(CertificateExpirationSnapshot.StoreType.TRUSTSTORE);
                    s.setAlias(alias);
                    return s;
                });

                // Each connector adds one TRUSTSTORE usage for every alias it includes from this
                // store.
                snapshot.getAffectedConnectorUsages().add(
                        buildUsage(info, CertificateExpirationSnapshot.ConnectorCertUsage.CertificateType.TRUSTSTORE));
            }

        } catch (Exception e) {
            // An exception partway through the aliases stops this store's loop for this connector.
            // Snapshots and usages added before the failure stay in the map.
            logger.warn("Failed to process truststore for channel '{}' connector '{}'",
                    info.getChannelName(), info.getConnectorName(), e);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Helpers
    // ─────────────────────────────────────────────────────────────────────────

    private CertificateExpirationSnapshot.ConnectorCertUsage buildUsage(
            ConnectorSslInfo info,
            CertificateExpirationSnapshot.ConnectorCertUsage.CertificateType certType) {
        // The usage copies the connector's identity from the DTO and records only the role the
        // certificate plays, so snapshots refer back to connectors without holding store settings
        // or passwords.
        CertificateExpirationSnapshot.ConnectorCertUsage usage =
                new CertificateExpirationSnapshot.ConnectorCertUsage();
        usage.setChannelId(info.getChannelId());
        usage.setChannelName(info.getChannelName());
        usage.setMetaDataId(info.getMetaDataId());
        usage.setConnectorName(info.getConnectorName());
        usage.setConnectorType(info.getConnectorType());
        usage.setTransportName(info.getTransportName());
        usage.setCertificateType(certType);
        return usage;
    }

    private int computeDaysUntilExpiry(Date expirationDate) {
        // The result is negative once notAfter has passed.
        long ms = expirationDate.getTime() - System.currentTimeMillis();
        // Rounded down, so a certificate that expired less than a day ago gets -1 and is rated
        // EXPIRED. Example: notAfter 12 hours ago gives -43,200,000 ms, which becomes -1 days; 36
        // hours ago gives -2.
        return (int) Math.floorDiv(ms, TimeUnit.DAYS.toMillis(1));
    }

    private CertificateExpirationSnapshot.ExpirationStatus computeAlertLevel(int days) {
        // Example with a 30-day threshold: -1 days gives EXPIRED, 0 and 30 give EXPIRING (the
        // bound is inclusive), and 31 gives GOOD.
        if (days < 0) {
            return CertificateExpirationSnapshot.ExpirationStatus.EXPIRED;
        }
        if (days <= config.getWarningThresholdDays()) {
            return CertificateExpirationSnapshot.ExpirationStatus.EXPIRING;
        }
        return CertificateExpirationSnapshot.ExpirationStatus.GOOD;
    }

    private String buildDedupKey(String storeRef,
                                  CertificateExpirationSnapshot.StoreType storeType,
                                  String alias) {
        // Parts are joined with '|'. A null store reference becomes the text "null" through string
        // concatenation.
        return storeRef + "|" + storeType.name() + "|" + alias;
    }

    private String computeFingerprint(X509Certificate cert) {
        try {
            // The fingerprint is SHA-256 over the certificate's DER encoding, written as uppercase
            // colon-separated hex. The 32 bytes give 64 hex digits plus 31 colons, 95 characters
            // in all.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(cert.getEncoded());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                if (i > 0) sb.append(":");
                sb.append(String.format("%02X", digest[i]));
            }
            return sb.toString();
        } catch (Exception e) {
            logger.warn("Failed to compute fingerprint", e);
            return null;
        }
    }

    private KeyStore loadKeyStoreFromBytes(byte[] data, String password, String type) {
        try {
            // The store type comes from the stored system entry, so system stores are not limited
            // to JKS.
            KeyStore ks = KeyStore.getInstance(type);
            // Any failure here, including an unsupported type or a null password, is logged and
            // turned into a null return, which the callers treat as a skipped store.
            ks.load(new ByteArrayInputStream(data), password.toCharArray());
            return ks;
        } catch (Exception e) {
            logger.warn("Failed to load KeyStore from bytes", e);
            return null;
        }
    }

    private KeyStore loadKeyStoreFromPath(String path, String password) {
        try {
            // Manual paths are always parsed as JKS, whatever format the file actually has.
            KeyStore ks = KeyStore.getInstance("JKS");
            try (FileInputStream fis = new FileInputStream(path)) {
                // A null password is passed through as null. KeyStore.load then reads the store
                // without checking its integrity.
                ks.load(fis, password != null ? password.toCharArray() : null);
            }
            return ks;
        } catch (Exception e) {
            logger.warn("Failed to load KeyStore from path '{}'", path, e);
            return null;
        }
    }

    private SSLSettingsProperties extractSslProperties(Connector connector) {
        // Missing connector properties or plugin properties mean no SSL settings. The caller then
        // skips the connector.
        ConnectorProperties props = connector.getProperties();
        if (props == null) return null;
        Set<ConnectorPluginProperties> pluginProps = props.getPluginProperties();
        if (pluginProps == null) return null;
        // Only the first SSLSettingsProperties found is used. A new object is built from it with
        // the copy constructor, and that copy is what the scan reads.
        return pluginProps.stream()
                .filter(p -> p instanceof SSLSettingsProperties)
                .map(p -> new SSLSettingsProperties((SSLSettingsProperties) p))
                .findFirst()
                .orElse(null);
    }

    private CertificateManagerProperties loadCertificateManagerProperties() {
        // Source of the system keystore and truststore maps that processKeystore and
        // processTruststore look up by uid.
        return SSLSettingsController.getInstance().getCertificateManagerProperties();
    }

    private List<Channel> loadAllChannels() {
        // The channel controller supplies the channels whose source and destination connectors are
        // scanned.
        return ControllerFactory.getFactory()
                .createChannelController()
                .getChannels(null);
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  ConnectorSslInfo DTO
    // ─────────────────────────────────────────────────────────────────────────

    /** Lightweight DTO carrying SSL configuration from one connector. */
    public static class ConnectorSslInfo {
        private String channelId;
        private String channelName;
        private int metaDataId;
        private String connectorName;
        private CertificateExpirationSnapshot.ConnectorCertUsage.ConnectorType connectorType;
        private String transportName;

        /**
         * A null source type means no keystore is configured. SYSTEM entries use the uid, MANUAL
         * entries use the path and password. The alias comes from myCertificateAlias or certAlias,
         * depending on the source.
         */
        private CertificateExpirationSnapshot.StoreSourceType keystoreSourceType;
        private String keystoreUid;
        private String keystorePath;
        private String keystorePassword;
        private String myCertificateAlias;

        /**
         * These follow the same rule as the keystore fields: a null source type means no
         * truststore to scan.
         */
        private CertificateExpirationSnapshot.StoreSourceType truststoreSourceType;
        private String truststoreUid;
        private String truststorePath;
        private String truststorePassword;

        private ValidationMode validationMode;
        /**
         * Starts empty, and the setter replaces null with an empty list, so getPinnedLeafPins
         * never returns null.
         */
        private List<String> pinnedLeafPins = new ArrayList<>();

        /**
         * Presence is judged only by the source type, not by whether a uid or path was recorded.
         */
        public boolean hasKeystore() { return keystoreSourceType != null; }
        public boolean hasTruststore() { return truststoreSourceType != null; }
        /**
         * A null validation mode counts as neither pinned-leaf nor trust-all, so the truststore is
         * scanned in full.
         */
        public boolean isPinnedLeaf() {
            return validationMode != null && validationMode.isPinnedLeaf();
        }
        public boolean isTrustAll() {
            return validationMode != null && validationMode.isTrustAll();
        }

        public String getChannelId() { return channelId; }
        public void setChannelId(String v) { this.channelId = v; }
        public String getChannelName() { return channelName; }
        public void setChannelName(String v) { this.channelName = v; }
        public int getMetaDataId() { return metaDataId; }
        public void setMetaDataId(int v) { this.metaDataId = v; }
        public String getConnectorName() { return connectorName; }
        public void setConnectorName(String v) { this.connectorName = v; }
        public CertificateExpirationSnapshot.ConnectorCertUsage.ConnectorType getConnectorType() { return connectorType; }
        public void setConnectorType(CertificateExpirationSnapshot.ConnectorCertUsage.ConnectorType v) { this.connectorType = v; }
        public String getTransportName() { return transportName; }
        public void setTransportName(String v) { this.transportName = v; }
        public CertificateExpirationSnapshot.StoreSourceType getKeystoreSourceType() { return keystoreSourceType; }
        public void setKeystoreSourceType(CertificateExpirationSnapshot.StoreSourceType v) { this.keystoreSourceType = v; }
        public String getKeystoreUid() { return keystoreUid; }
        public void setKeystoreUid(String v) { this.keystoreUid = v; }
        public String getKeystorePath() { return keystorePath; }
        public void setKeystorePath(String v) { this.keystorePath = v; }
        public String getKeystorePassword() { return keystorePassword; }
        public void setKeystorePassword(String v) { this.keystorePassword = v; }
        public String getMyCertificateAlias() { return myCertificateAlias; }
        public void setMyCertificateAlias(String v) { this.myCertificateAlias = v; }
        public CertificateExpirationSnapshot.StoreSourceType getTruststoreSourceType() { return truststoreSourceType; }
        public void setTruststoreSourceType(CertificateExpirationSnapshot.StoreSourceType v) { this.truststoreSourceType = v; }
        public String getTruststoreUid() { return truststoreUid; }
        public void setTruststoreUid(String v) { this.truststoreUid = v; }
        public String getTruststorePath() { return truststorePath; }
        public void setTruststorePath(String v) { this.truststorePath = v; }
        public String getTruststorePassword() { return truststorePassword; }
        public void setTruststorePassword(String v) { this.truststorePassword = v; }
        public ValidationMode getValidationMode() { return validationMode; }
        public void setValidationMode(ValidationMode v) { this.validationMode = v; }
        public List<String> getPinnedLeafPins() { return pinnedLeafPins; }
        public void setPinnedLeafPins(List<String> v) { this.pinnedLeafPins = v != null ? v : new ArrayList<>(); }
    }
}
