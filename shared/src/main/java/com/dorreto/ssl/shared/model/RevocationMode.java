package com.dorreto.ssl.shared.model;

/**
 * How certificate revocation is checked. The first constant is the default.
 */
public enum RevocationMode {
    DISABLED("disabled", "Disabled"),
    OCSP_ONLY("ocsp_only", "OCSP Only"),
    CRL_ONLY("crl_only", "CRL Only"),
    OCSP_WITH_CRL_FALLBACK("ocsp_with_crl_fallback", "OCSP with CRL Fallback");

    private final String id;
    private final String label;

    RevocationMode(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String getId() {
        return id;
    }

    /**
     * Never returns null: an unknown or null id gives DISABLED.
     */
    public static RevocationMode fromId(String id) {
        for (RevocationMode mode : values()) {
            if (mode.id.equals(id)) {
                return mode;
            }
        }
        return DISABLED;
    }

    @Override
    public String toString() {
        return label;
    }
}
