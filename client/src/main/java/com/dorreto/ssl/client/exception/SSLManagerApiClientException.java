package com.dorreto.ssl.client.exception;

import com.dorreto.ssl.shared.dto.response.ErrorResponse;

/**
 * A failure reported by the SSL Settings server API. getError() holds the server's error body, or
 * null when the response carried none.
 */
public class SSLManagerApiClientException extends Exception {

    private final ErrorResponse error;

    public SSLManagerApiClientException(String message, ErrorResponse error, Throwable cause) {
        super(message, cause);
        this.error = error;
    }

    public ErrorResponse getError() {
        return error;
    }
}
