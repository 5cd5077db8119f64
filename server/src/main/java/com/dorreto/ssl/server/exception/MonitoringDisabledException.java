package com.dorreto.ssl.server.exception;

/**
 * Exception thrown when attempting to use certificate monitoring features while monitoring is disabled.
 */
public class MonitoringDisabledException extends RuntimeException {
    /**
     * Unchecked and carries only a message, with no cause attached.
     */
    public MonitoringDisabledException(String message) {
        super(message);
    }
}
