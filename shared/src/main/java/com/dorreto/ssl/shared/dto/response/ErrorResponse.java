/*
 * Plain mutable holder for one error reply; each of the four String fields starts null until its
 * setter runs, as ErrorResponseFactory.build does for all of them.
 */
package com.dorreto.ssl.shared.dto.response;

/**
 * The JSON error body of the SSL Settings API.
 */
public class ErrorResponse {

    /**
     * ErrorResponseFactory.build always sets this to "error".
     */
    private String status;
    private String code;
    private String message;
    private String timestamp;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * ISO-8601 UTC, e.g. "2025-01-31T10:15:30.123Z".
     */
    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
