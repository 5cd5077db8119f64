/*
 * Turns API errors into JAX-RS WebApplicationExceptions whose response carries a JSON error body.
 * Most constructors pass a status, code and message to buildJsonResponse, which serializes the
 * factory-built error object. If that serialization throws, it falls back to a fixed JSON string.
 * One constructor instead takes a ready Response and passes it on unchanged.
 */
package com.dorreto.ssl.server.exception;

import com.dorreto.ssl.shared.dto.response.ErrorResponseFactory;
import com.dorreto.ssl.shared.utilities.other.JsonUtils;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class SSLManagerApiException extends WebApplicationException {
    public SSLManagerApiException() {
        super(buildJsonResponse(Response.Status.INTERNAL_SERVER_ERROR, "UNKNOWN_ERROR",
                "An unexpected error occurred."));
    }

    public SSLManagerApiException(Response.Status status) {
        super(buildJsonResponse(status, status.name(), status.getReasonPhrase()));
    }

    public SSLManagerApiException(Response.Status status, String code, String message) {
        super(buildJsonResponse(status, code, message));
    }

    /**
     * The int is mapped through Response.Status.fromStatusCode, so 404 becomes NOT_FOUND before
     * the JSON body is built.
     */
    public SSLManagerApiException(int statusCode, String code, String message) {
        super(buildJsonResponse(Response.Status.fromStatusCode(statusCode), code, message));
    }

    /**
     * The cause's message becomes the client-visible message under a 500 status with code
     * INTERNAL_ERROR, and the cause is not passed to the superclass.
     */
    public SSLManagerApiException(Throwable cause) {
        super(buildJsonResponse(Response.Status.INTERNAL_SERVER_ERROR, "INTERNAL_ERROR", cause.getMessage()));
    }

    public SSLManagerApiException(Response response) {
        super(response);
    }

    /**
     * On a serialization error the caller's status is kept, but code and message are replaced by
     * fixed text plus a current UTC timestamp, so the client still receives a JSON body.
     */
    private static Response buildJsonResponse(Response.Status status, String code, String message) {
        try {
            return Response.status(status)
                    .type("application/json")
                    .entity(JsonUtils.toJson(ErrorResponseFactory.build(code, message)))
                    .build();
        } catch (Exception e) {
            // Fallback to a minimal JSON structure
            String fallbackJson = "{\"status\":\"error\",\"code\":\"INTERNAL_ERROR\"," +
                    "\"message\":\"Failed to serialize error response\",\"timestamp\":\"" +
                    ZonedDateTime.now(ZoneOffset.UTC).toString() + "\"}";
            return Response.status(status)
                    .type("application/json")
                    .entity(fallbackJson)
                    .build();
        }
    }
}
