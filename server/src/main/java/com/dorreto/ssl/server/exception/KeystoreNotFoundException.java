package com.dorreto.ssl.server.exception;

/**
 * Exception thrown when a requested keystore is not found.
 */
public class KeystoreNotFoundException extends RuntimeException {
    /**
     * Unchecked; thrown when a UID is missing or maps to something other than a KeyStoreInfo.
     */
    public KeystoreNotFoundException(String message) {
        super(message);
    }
}
