package com.dorreto.ssl.server.exception;

/**
 * Exception thrown when attempting to create a keystore with a UID that already exists.
 */
public class DuplicateKeystoreUidException extends RuntimeException {
    /**
     * Unchecked; thrown by the store create method when the name.type UID is already in the map.
     */
    public DuplicateKeystoreUidException(String message) {
        super(message);
    }
    
    /**
     * Keeps the underlying failure as the cause so it appears in stack traces.
     */
    public DuplicateKeystoreUidException(String message, Throwable cause) {
        super(message, cause);
    }
}
