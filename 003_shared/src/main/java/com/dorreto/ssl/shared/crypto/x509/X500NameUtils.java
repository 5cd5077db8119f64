package com.dorreto.ssl.shared.crypto.x509;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Helpers for distinguished names written as "CN=a,O=b" or "CN=a, O=b".
 */
public class X500NameUtils {

    private X500NameUtils() {
    }

    /**
     * Returns the CN value without "CN=", or null when the name is null, unreadable or has no CN.
     */
    public static String extractCN(String dn) {
        if (dn == null) {
            return null;
        }
        try {
            for (Rdn rdn : new LdapName(dn).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return String.valueOf(rdn.getValue());
                }
            }
        } catch (InvalidNameException | IllegalArgumentException e) {
            // not a readable DN
        }
        return null;
    }
}
