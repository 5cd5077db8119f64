/*
 * Each call fills a fresh ErrorResponse, so callers get independent objects they may still change.
 */
package com.dorreto.ssl.shared.dto.response;

import java.time.Instant;

/**
 * Builds error bodies.
 */
public class ErrorResponseFactory {

    private ErrorResponseFactory() {
    }

    /**
     * Status "error" and the current time.
     */
    public static ErrorResponse build(String code, String message) {
        ErrorResponse error = new ErrorResponse();
        error.setStatus("error");
        error.setCode(code);
        error.setMessage(message);
        // Instant.toString yields ISO-8601 text in UTC with a trailing Z, matching the format
        // ErrorResponse documents.
        error.setTimestamp(Instant.now().toString());
        return error;
    }
}
