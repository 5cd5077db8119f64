package com.dorreto.ssl.shared.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A managed keystore or truststore: its identity, store password, the saved store bytes and the
 * entries it holds, keyed by alias in insertion order.
 */
public class KeyStoreInfo {

    private String uid;
    private String name;
    private String type;
    private String password;
    private byte[] data;
    private Map<String, CertificateInfo> certificates = new LinkedHashMap<>();

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * The live entry map, never null.
     */
    public Map<String, CertificateInfo> getCertificates() {
        return certificates;
    }

    public void setCertificates(Map<String, CertificateInfo> certificates) {
        this.certificates = certificates != null ? new LinkedHashMap<>(certificates) : new LinkedHashMap<>();
    }

    public CertificateInfo getCertificate(String alias) {
        return certificates.get(alias);
    }

    public boolean isExistedCertificate(String alias) {
        return certificates.containsKey(alias);
    }

    /**
     * Puts the entry under its alias, replacing any entry with the same alias.
     */
    public void addCertificate(CertificateInfo certificateInfo) {
        certificates.put(certificateInfo.getAlias(), certificateInfo);
    }

    public void removeCertificate(CertificateInfo certificateInfo) {
        certificates.remove(certificateInfo.getAlias());
    }
}
