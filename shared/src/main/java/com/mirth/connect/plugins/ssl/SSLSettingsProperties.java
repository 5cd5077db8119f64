/*
 * Holds one connector's TLS settings as bean fields. The defaults start with SSL off, both stores
 * taken from the system, server validation and hostname checks on, and TLS 1.2 and 1.3 enabled.
 * The copy constructor, which clone uses, copies each field and gives the two list fields new
 * ArrayLists through their setters, so a clone's lists are independent of the original's. validate
 * decides, per connector mode, which names and stores must be present. getValidationModeEnum and
 * getRevocationModeEnum turn the stored ids back into enums.
 */
package com.mirth.connect.plugins.ssl;

import com.dorreto.ssl.shared.model.RevocationMode;
import com.dorreto.ssl.shared.model.ValidationMode;
import com.mirth.connect.donkey.model.channel.ConnectorPluginProperties;
import com.mirth.connect.model.Connector;

import java.util.ArrayList;
import java.util.List;

/**
 * The SSL settings of one connector. Stores come either from the Certificate Manager (by UID and
 * alias) or from a manual path; the modes are kept as their ids.
 */
public class SSLSettingsProperties extends ConnectorPluginProperties {

    private boolean sslEnabled;
    /**
     * validate reads this flag: when true the certificate is named by myCertificateAlias, when
     * false by certAlias.
     */
    private boolean keystoreSettingFromSystem = true;
    /**
     * When true, validate looks for truststoreUid; when false, for truststorePath.
     */
    private boolean truststoreSettingFromSystem = true;
    /**
     * validate reads this only in SOURCE mode; serverCertValidationEnabled plays the same part in
     * other modes.
     */
    private boolean clientCertValidationEnabled;
    private boolean serverCertValidationEnabled = true;
    /**
     * In non-SOURCE modes, turning this on makes validate require a certificate.
     */
    private boolean clientCertOptionalEnabled;
    private boolean verifyHostname = true;
    /**
     * validate returns false when tls11, tls12 and tls13 are all false.
     */
    private boolean tls11;
    private boolean tls12 = true;
    private boolean tls13 = true;
    private boolean softFailIfResponderUnavailable;
    private String keystoreUid;
    private String myCertificateAlias;
    private String keystorePath;
    private String keystorePassword;
    private String keystoreType = "JKS";
    private String certAlias;
    private String certPassword;
    private String truststoreUid;
    private String truststorePath;
    private String truststorePassword;
    private String truststoreType = "JKS";
    /**
     * Unknown ids, including null, read back as PKIX_CHAIN through getValidationModeEnum.
     */
    private String validationMode = ValidationMode.PKIX_CHAIN.getId();
    private String revocationMode = RevocationMode.DISABLED.getId();
    /**
     * Is non-null after construction and after any setter call, because setPinnedLeafPins turns
     * null into an empty list.
     */
    private List<String> pinnedLeafPins = new ArrayList<>();
    private List<String> subjectSanFilterPatterns = new ArrayList<>();

    public SSLSettingsProperties() {
    }

    /**
     * Strings and booleans are copied as they are, and each list goes through its setter so this
     * copy gets its own ArrayList. A field that is added to the class must also be copied here, or
     * clones will reset it to its default.
     */
    public SSLSettingsProperties(SSLSettingsProperties other) {
        sslEnabled = other.sslEnabled;
        keystoreSettingFromSystem = other.keystoreSettingFromSystem;
        truststoreSettingFromSystem = other.truststoreSettingFromSystem;
        clientCertValidationEnabled = other.clientCertValidationEnabled;
        serverCertValidationEnabled = other.serverCertValidationEnabled;
        clientCertOptionalEnabled = other.clientCertOptionalEnabled;
        verifyHostname = other.verifyHostname;
        tls11 = other.tls11;
        tls12 = other.tls12;
        tls13 = other.tls13;
        softFailIfResponderUnavailable = other.softFailIfResponderUnavailable;
        keystoreUid = other.keystoreUid;
        myCertificateAlias = other.myCertificateAlias;
        keystorePath = other.keystorePath;
        keystorePassword = other.keystorePassword;
        keystoreType = other.keystoreType;
        certAlias = other.certAlias;
        certPassword = other.certPassword;
        truststoreUid = other.truststoreUid;
        truststorePath = other.truststorePath;
        truststorePassword = other.truststorePassword;
        truststoreType = other.truststoreType;
        validationMode = other.validationMode;
        revocationMode = other.revocationMode;
        setPinnedLeafPins(other.pinnedLeafPins);
        setSubjectSanFilterPatterns(other.subjectSanFilterPatterns);
    }

    @Override
    public SSLSettingsProperties clone() {
        // The copy constructor's copy does not share the list fields with this instance, so
        // changing one side's pins leaves the other side as it was.
        return new SSLSettingsProperties(this);
    }

    /**
     * False when SSL is on and the settings cannot work for the connector's mode: no TLS version,
     * a missing certificate or truststore that the mode needs, or Pinned Leaf without a pin.
     */
    public boolean validate(Connector.Mode mode) {
        // With SSL off nothing else is checked, so any mix of the other settings passes.
        if (!sslEnabled) {
            return true;
        }
        if (!tls11 && !tls12 && !tls13) {
            return false;
        }
        // Only the name that belongs to the chosen store source counts. With
        // keystoreSettingFromSystem true, a certAlias left over from a manual setup does not
        // satisfy the check.
        boolean hasCertificate = !isBlank(keystoreSettingFromSystem ? myCertificateAlias : certAlias);
        boolean hasTruststore = !isBlank(truststoreSettingFromSystem ? truststoreUid : truststorePath);
        boolean validation;
        // SOURCE always needs a certificate, and needs a truststore only when
        // clientCertValidationEnabled is on. For example, alias "server" with client validation on
        // and no truststore gives false.
        if (mode == Connector.Mode.SOURCE) {
            validation = clientCertValidationEnabled;
            if (!hasCertificate || (validation && !hasTruststore)) {
                return false;
            }
        } else {
            // Other modes need a truststore only when serverCertValidationEnabled is on, which it
            // is by default, and a certificate only when clientCertOptionalEnabled is on.
            validation = serverCertValidationEnabled;
            if ((validation && !hasTruststore) || (clientCertOptionalEnabled && !hasCertificate)) {
                return false;
            }
        }
        // The pin rule applies only when the mode's validation flag is on and the mode resolves to
        // Pinned Leaf. One non-blank pin is enough, so a list holding only "" fails. With
        // validation off, Pinned Leaf passes with no pins.
        return !validation || !getValidationModeEnum().isPinnedLeaf() || pinnedLeafPins.stream().anyMatch(p -> !isBlank(p));
    }

    /**
     * A null name counts as blank, so unset fields fail the presence checks.
     */
    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    /**
     * Resolves the id on each call, leaving the stored string as it is; unknown ids give the
     * enum's first constant.
     */
    public ValidationMode getValidationModeEnum() { return ValidationMode.fromId(validationMode); }
    public RevocationMode getRevocationModeEnum() { return RevocationMode.fromId(revocationMode); }

    public boolean isSslEnabled() { return sslEnabled; }
    public void setSslEnabled(boolean v) { this.sslEnabled = v; }
    public boolean isKeystoreSettingFromSystem() { return keystoreSettingFromSystem; }
    public void setKeystoreSettingFromSystem(boolean v) { this.keystoreSettingFromSystem = v; }
    public boolean isTruststoreSettingFromSystem() { return truststoreSettingFromSystem; }
    public void setTruststoreSettingFromSystem(boolean v) { this.truststoreSettingFromSystem = v; }
    public boolean isClientCertValidationEnabled() { return clientCertValidationEnabled; }
    public void setClientCertValidationEnabled(boolean v) { this.clientCertValidationEnabled = v; }
    public boolean isServerCertValidationEnabled() { return serverCertValidationEnabled; }
    public void setServerCertValidationEnabled(boolean v) { this.serverCertValidationEnabled = v; }
    public boolean isClientCertOptionalEnabled() { return clientCertOptionalEnabled; }
    public void setClientCertOptionalEnabled(boolean v) { this.clientCertOptionalEnabled = v; }
    public boolean isVerifyHostname() { return verifyHostname; }
    public void setVerifyHostname(boolean v) { this.verifyHostname = v; }
    public boolean isTls11() { return tls11; }
    public void setTls11(boolean v) { this.tls11 = v; }
    public boolean isTls12() { return tls12; }
    public void setTls12(boolean v) { this.tls12 = v; }
    public boolean isTls13() { return tls13; }
    public void setTls13(boolean v) { this.tls13 = v; }
    public boolean isSoftFailIfResponderUnavailable() { return softFailIfResponderUnavailable; }
    public void setSoftFailIfResponderUnavailable(boolean v) { this.softFailIfResponderUnavailable = v; }
    public String getKeystoreUid() { return keystoreUid; }
    public void setKeystoreUid(String v) { this.keystoreUid = v; }
    public String getMyCertificateAlias() { return myCertificateAlias; }
    public void setMyCertificateAlias(String v) { this.myCertificateAlias = v; }
    public String getKeystorePath() { return keystorePath; }
    public void setKeystorePath(String v) { this.keystorePath = v; }
    public String getKeystorePassword() { return keystorePassword; }
    public void setKeystorePassword(String v) { this.keystorePassword = v; }
    public String getKeystoreType() { return keystoreType; }
    public void setKeystoreType(String v) { this.keystoreType = v; }
    public String getCertAlias() { return certAlias; }
    public void setCertAlias(String v) { this.certAlias = v; }
    public String getCertPassword() { return certPassword; }
    public void setCertPassword(String v) { this.certPassword = v; }
    public String getTruststoreUid() { return truststoreUid; }
    public void setTruststoreUid(String v) { this.truststoreUid = v; }
    public String getTruststorePath() { return truststorePath; }
    public void setTruststorePath(String v) { this.truststorePath = v; }
    public String getTruststorePassword() { return truststorePassword; }
    public void setTruststorePassword(String v) { this.truststorePassword = v; }
    public String getTruststoreType() { return truststoreType; }
    public void setTruststoreType(String v) { this.truststoreType = v; }
    public String getValidationMode() { return validationMode; }
    public void setValidationMode(String v) { this.validationMode = v; }
    public String getRevocationMode() { return revocationMode; }
    public void setRevocationMode(String v) { this.revocationMode = v; }

    /**
     * SPKI SHA-256 pins in colon hex.
     */
    public List<String> getPinnedLeafPins() { return pinnedLeafPins; }

    /**
     * Copies the argument, so a caller's immutable List.of still yields a list that
     * getPinnedLeafPins callers can change, and later changes to the caller's list do not reach
     * this object.
     */
    public void setPinnedLeafPins(List<String> v) { this.pinnedLeafPins = v != null ? new ArrayList<>(v) : new ArrayList<>(); }
    /**
     * Returns the live list, not a copy; the setter copies in the same way as setPinnedLeafPins,
     * and validate ignores these patterns.
     */
    public List<String> getSubjectSanFilterPatterns() { return subjectSanFilterPatterns; }
    public void setSubjectSanFilterPatterns(List<String> v) { this.subjectSanFilterPatterns = v != null ? new ArrayList<>(v) : new ArrayList<>(); }
}
