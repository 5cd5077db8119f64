package com.dorreto.ssl.shared.crypto.x509;

import java.util.List;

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
     * Returns the CN value without "CN=", unescaped, or null when the name is null, unreadable or
     * has no CN. With several CNs, the most specific (the first written) wins.
     */
    public static String extractCN(String dn) {
        if (dn == null) {
            return null;
        }
        try {
            // LdapName lists the RDNs from the last one written.
            List<Rdn> rdns = new LdapName(dn).getRdns();
            for (int i = rdns.size() - 1; i >= 0; i--) {
                if ("CN".equalsIgnoreCase(rdns.get(i).getType())) {
                    return String.valueOf(rdns.get(i).getValue());
                }
            }
        } catch (InvalidNameException | IllegalArgumentException e) {
            // not a readable DN
        }
        return null;
    }
}
