package com.dorreto.ssl.server.util;

import com.dorreto.ssl.shared.model.KeyStoreInfo;

import java.util.Arrays;

/**
 * Utility class to validate keystore passwords
 */
public class KeyStoreValidator {

    private KeyStoreValidator() {
    }

    /**
     * With no stored password, only a null or empty input is accepted. Otherwise the match must be
     * exact, and a null input always fails.
     */
    public static boolean verifyKeystorePassword(KeyStoreInfo keyStoreInfo, char[] keystorePassword) {
        String storedPassword = keyStoreInfo.getPassword();
        
        // If no password is stored, accept empty password
        if (storedPassword == null) {
            return keystorePassword == null || keystorePassword.length == 0;
        }
        
        // Compare provided password with stored password
        return Arrays.equals(storedPassword.toCharArray(), keystorePassword);
    }
}
