package com.dorreto.ssl.server.exception;

/**
 * Exception thrown when a store holds no certificate under the requested alias.
 */
public class CertificateNotFoundException extends RuntimeException {
    public CertificateNotFoundException(String message) {
        super(message);
    }

    public CertificateNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
