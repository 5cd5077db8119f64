/*
 * A data holder for monitoring results. Each snapshot records one certificate's identity, validity
 * window, days left and status, plus the store and alias where it was found. It also holds a list
 * of nested ConnectorCertUsage records, one per connector that references the certificate. All
 * fields are set through independent setters with no checks between them, so daysUntilExpiry,
 * expirationStatus and expirationDate agree only as far as the code that fills them makes them
 * agree.
 */
package com.dorreto.ssl.shared.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One certificate found by a monitoring scan, with the connectors that use it. Stored as JSON;
 * dates keep their milliseconds and enums are written by name.
 */
public class CertificateExpirationSnapshot {

    /**
     * Because enums are stored by name, renaming a constant here changes which stored JSON can
     * still be read back.
     */
    public enum ExpirationStatus { GOOD, EXPIRING, EXPIRED }

    public enum StoreSourceType { SYSTEM, MANUAL }

    /**
     * StoreType describes the store's role, and StoreSourceType describes where it came from. A
     * snapshot carries one value of each.
     */
    public enum StoreType { KEYSTORE, TRUSTSTORE }

    private String certificateFingerprint;
    private String certificateSubject;
    private String certificateIssuer;
    private String certificateSerialNumber;
    private Date notBefore;
    private Date expirationDate;
    /**
     * A stored int, not recomputed from expirationDate. It stays at the value computed for
     * lastScanTimestamp until the snapshot is rebuilt.
     */
    private int daysUntilExpiry;
    private ExpirationStatus expirationStatus;
    private StoreSourceType storeSourceType;
    private String storeUid;
    private String storeName;
    private String storePath;
    private StoreType storeType;
    /**
     * The entry's alias inside the store named by storeUid, storeName and storePath. Together they
     * locate the certificate.
     */
    private String alias;
    private Date lastScanTimestamp;
    /**
     * Starts as an empty list, so the getter never returns null, even before any setter runs.
     */
    private List<ConnectorCertUsage> affectedConnectorUsages = new ArrayList<>();

    public String getCertificateFingerprint() { return certificateFingerprint; }
    public void setCertificateFingerprint(String v) { this.certificateFingerprint = v; }
    public String getCertificateSubject() { return certificateSubject; }
    public void setCertificateSubject(String v) { this.certificateSubject = v; }
    public String getCertificateIssuer() { return certificateIssuer; }
    public void setCertificateIssuer(String v) { this.certificateIssuer = v; }
    public String getCertificateSerialNumber() { return certificateSerialNumber; }
    public void setCertificateSerialNumber(String v) { this.certificateSerialNumber = v; }
    public Date getNotBefore() { return notBefore; }
    public void setNotBefore(Date v) { this.notBefore = v; }
    public Date getExpirationDate() { return expirationDate; }
    public void setExpirationDate(Date v) { this.expirationDate = v; }
    public int getDaysUntilExpiry() { return daysUntilExpiry; }
    public void setDaysUntilExpiry(int v) { this.daysUntilExpiry = v; }
    public ExpirationStatus getExpirationStatus() { return expirationStatus; }
    public void setExpirationStatus(ExpirationStatus v) { this.expirationStatus = v; }
    public StoreSourceType getStoreSourceType() { return storeSourceType; }
    public void setStoreSourceType(StoreSourceType v) { this.storeSourceType = v; }
    public String getStoreUid() { return storeUid; }
    public void setStoreUid(String v) { this.storeUid = v; }
    public String getStoreName() { return storeName; }
    public void setStoreName(String v) { this.storeName = v; }
    public String getStorePath() { return storePath; }
    public void setStorePath(String v) { this.storePath = v; }
    public StoreType getStoreType() { return storeType; }
    public void setStoreType(StoreType v) { this.storeType = v; }
    public String getAlias() { return alias; }
    public void setAlias(String v) { this.alias = v; }
    public Date getLastScanTimestamp() { return lastScanTimestamp; }
    public void setLastScanTimestamp(Date v) { this.lastScanTimestamp = v; }

    /**
     * Never null; mutable.
     */
    public List<ConnectorCertUsage> getAffectedConnectorUsages() { return affectedConnectorUsages; }

    /**
     * Copies the given list, so later edits to the caller's list do not reach this snapshot. Null
     * becomes a fresh empty list, which keeps the getter non-null.
     */
    public void setAffectedConnectorUsages(List<ConnectorCertUsage> v) {
        this.affectedConnectorUsages = v != null ? new ArrayList<>(v) : new ArrayList<>();
    }

    /**
     * One connector that uses the certificate, and in which role.
     */
    public static class ConnectorCertUsage {

        public enum ConnectorType { SOURCE, DESTINATION }

        public enum CertificateType { SERVER, CLIENT, TRUSTSTORE }

        private String channelId;
        private String channelName;
        /**
         * A primitive int, so it reads 0 when never set, which cannot be told apart from a real 0.
         */
        private int metaDataId;
        private String connectorName;
        private ConnectorType connectorType;
        private String transportName;
        /**
         * TRUSTSTORE sits beside SERVER and CLIENT, so the same certificate can appear in several
         * usages with different roles.
         */
        private CertificateType certificateType;

        public String getChannelId() { return channelId; }
        public void setChannelId(String v) { this.channelId = v; }
        public String getChannelName() { return channelName; }
        public void setChannelName(String v) { this.channelName = v; }
        public int getMetaDataId() { return metaDataId; }
        public void setMetaDataId(int v) { this.metaDataId = v; }
        public String getConnectorName() { return connectorName; }
        public void setConnectorName(String v) { this.connectorName = v; }
        public ConnectorType getConnectorType() { return connectorType; }
        public void setConnectorType(ConnectorType v) { this.connectorType = v; }
        public String getTransportName() { return transportName; }
        public void setTransportName(String v) { this.transportName = v; }
        public CertificateType getCertificateType() { return certificateType; }
        public void setCertificateType(CertificateType v) { this.certificateType = v; }
    }
}
