package com.dorreto.ssl.shared.model;

/**
 * How a peer's certificate chain is checked. The first constant is the default.
 */
public enum ValidationMode {
    PKIX_CHAIN("pkix", "PKIX Chain (default)"),
    PINNED_LEAF("pinned_leaf", "Pinned Leaf (SPKI SHA-256)"),
    TRUST_ALL("trust_all", "Trust All (insecure)");

    private final String id;
    private final String label;

    ValidationMode(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String getId() {
        return id;
    }

    public boolean isPinnedLeaf() {
        return this == PINNED_LEAF;
    }

    public boolean isTrustAll() {
        return this == TRUST_ALL;
    }

    /**
     * Never returns null: an unknown or null id gives PKIX_CHAIN.
     */
    public static ValidationMode fromId(String id) {
        for (ValidationMode mode : values()) {
            if (mode.id.equals(id)) {
                return mode;
            }
        }
        return PKIX_CHAIN;
    }

    @Override
    public String toString() {
        return label;
    }
}
