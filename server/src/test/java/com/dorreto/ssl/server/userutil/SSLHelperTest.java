/*
 * Starts one HTTPS server on a free loopback port before all tests and stops it after them; its
 * handler echoes the request method, a space and the body with status 201. Each test calls
 * SSLHelper's request methods against it and checks the returned map, sharing the ssl parameters
 * and the two URLs the setup stores in static fields.
 */
package com.dorreto.ssl.server.userutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorreto.ssl.server.BehindLicence;
import com.dorreto.ssl.shared.model.KeyStoreInfo;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SSLHelper against a local HTTPS server whose certificate names only localhost. */
class SSLHelperTest {
    /**
     * Shared by every test; created in serve and stopped in stop.
     */
    private static HttpsServer server;
    /**
     * The one sslParams map, naming the truststore that holds the server's certificate.
     */
    private static Map<String, Object> ssl;
    private static String byName;
    private static String byAddress;

    @BeforeAll
    static void serve() throws Exception {
        KeyStoreInfo keystore = BehindLicence.keystoreWithCertificate("helper-server", "server", "keypass", new String[] {"localhost"});
        ssl = Map.of("truststoreUid", BehindLicence.truststoreWith("helper-trust", BehindLicence.certificate(keystore, "server")));
        // Port 0 lets the system pick a free port, read back when the URLs are built; a backlog of
        // 0 takes the system default.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(BehindLicence.sslContext(keystore, "keypass", null)));
        server.createContext("/", exchange -> {
            // An empty GET body still gives "GET " with its trailing space, so the length passed
            // to sendResponseHeaders below is never zero.
            byte[] body = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Echo", "yes");
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The host matches the name given to the certificate, so the default host check passes.
        byName = "https://localhost:" + server.getAddress().getPort() + "/";
        // The same server by IP address, which the certificate does not name; only a relaxed host
        // check can reach it.
        byAddress = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void requestsReturnStatusReasonBodyAndHeaders() throws Exception {
        Map<String, Object> get = SSLHelper.httpsGet(byName, null, ssl, Map.of("captureHeaders", true));
        assertEquals(201, get.get("status"));
        assertEquals("Created", get.get("reason"));
        assertEquals("GET ", get.get("body"));
        // The key is "X-echo" because the JDK server's Headers stores names with only the first
        // letter upper-case.
        assertEquals("yes", ((Map<?, ?>) get.get("headers")).get("X-echo"));
        Map<String, Object> post = SSLHelper.httpsPost(byName, "a", null, ssl, null);
        assertEquals("POST a", post.get("body"));
        // With null options, the result has no headers entry.
        assertFalse(post.containsKey("headers"));
        assertEquals("PUT b", SSLHelper.httpsPut(byName, "b", null, ssl, null).get("body"));
        assertEquals("PATCH c", SSLHelper.httpsPatch(byName, "c", null, ssl, null).get("body"));
    }

    @Test
    @SuppressWarnings("deprecation")
    void deprecatedRequestsMigrateLegacyParameters() throws Exception {
        Map<String, Object> legacy = Map.of("trustStoreName", ssl.get("truststoreUid"), "hostnamePolicy", "NOOP");
        assertEquals("POST x", SSLHelper.httpPost(byAddress, "x", null, legacy, null).get("body"));
        assertEquals("GET ", SSLHelper.httpGet(byAddress, null, legacy, null).get("body"));
        // Without hostnamePolicy NOOP, the address URL fails the host check and the call throws
        // IOException.
        assertThrows(IOException.class, () -> SSLHelper.httpGet(byAddress, null, Map.of("trustStoreName", ssl.get("truststoreUid")), null));
    }

    @Test
    void missingTruststoreUidIsRefused() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> SSLHelper.httpsGet(byName, null, Map.of(), null));
        // The check happens before any connection is made.
        assertEquals("sslParams.truststoreUid is required", e.getMessage());
    }
}
