package com.dorreto.ssl.server.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorreto.ssl.server.BehindLicence;
import com.dorreto.ssl.shared.dto.response.ErrorResponse;
import com.dorreto.ssl.shared.interfaces.SSLSettingsServletInterface;
import com.dorreto.ssl.shared.utilities.other.JsonUtils;
import com.mirth.connect.client.core.Client;
import com.mirth.connect.client.core.ClientException;

import javax.ws.rs.WebApplicationException;

import org.junit.jupiter.api.function.Executable;

/** The servlet as the client reaches it: registered in the stand-in and called through its proxy. */
final class ThroughClient {

    private ThroughClient() {
    }

    static SSLSettingsServletInterface api() throws Exception {
        BehindLicence.load();
        Client.registerServlet(SSLSettingsServletInterface.class, new SSLSettingsServlet());
        return new Client().getServlet(SSLSettingsServletInterface.class);
    }

    /** The call fails as the client sees it: the JSON body's code, and the HTTP status of the response. */
    static ErrorResponse fails(int status, String code, Executable call) {
        ClientException e = assertThrows(ClientException.class, call);
        ErrorResponse error = JsonUtils.fromJson(e.getMessage(), ErrorResponse.class);
        assertEquals(code, error.getCode());
        assertEquals(status, ((WebApplicationException) e.getCause()).getResponse().getStatus());
        return error;
    }
}
