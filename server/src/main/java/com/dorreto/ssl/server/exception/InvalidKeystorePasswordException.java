package com.dorreto.ssl.server.exception;

/**
 * Exception thrown when the provided keystore password is invalid or incorrect.
 */
public class InvalidKeystorePasswordException extends RuntimeException {
    /**
     * Unchecked and carries only a message, with no cause attached.
     */
    public InvalidKeystorePasswordException(String message) {
        super(message);
    }
}
