package com.dorreto.ssl.server.exception;

/**
 * Exception thrown when attempting to add a certificate with an alias that already exists.
 */
public class DuplicateCertificateAliasException extends RuntimeException {
    /**
     * Unchecked, so service methods can throw it without declaring it.
     */
    public DuplicateCertificateAliasException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause so it appears in stack traces.
     */
    public DuplicateCertificateAliasException(String message, Throwable cause) {
        super(message, cause);
    }
}
