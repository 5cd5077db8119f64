package com.dorreto.ssl.server.userutil;

import com.dorreto.ssl.server.controller.SSLSettingsController;
import com.dorreto.ssl.server.ssl.SslContextBuilder;
import com.mirth.connect.plugins.ssl.SSLSettingsProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runtime helper for executing HTTPS requests from JavaScript.
 * 
 * <p>This class uses {@link SSLSettingsController#extractSslSettings(SSLSettingsProperties, boolean)}
 * to load keystore and truststore objects by UID.</p>
 * 
 * <p><strong>Trust Model:</strong></p>
 * <p>Uses the plugin's trusted store (truststoreUid parameter).
 * Client certificates (mTLS) use the plugin's keystore (keystoreUid parameter) when enabled.</p>
 */
public class SSLHelper {
    private static final Logger logger = LogManager.getLogger(SSLHelper.class);
    
    // ========== Public API (Backward Compatible + New HTTPS Prefix) ==========

    /**
     * HTTP GET with optional mTLS via sslParams map.
     * @deprecated This method is now handled by {@link #httpsGet(String, Map, Map, Map)}.
     *             It remains for backward compatibility and will automatically migrate
     *             legacy SSL parameters. Please update to the 'httpsGet' method.
     */
    @Deprecated
    public static Map<String, Object> httpGet(String url,
                                             Map<String, String> headers,
                                             Map<String, Object> sslParams,
                                             Map<String, Object> httpParams) throws Exception {
        logger.warn("SSLHelper.httpGet is deprecated. Please migrate to SSLHelper.httpsGet.");
        HttpGet request = new HttpGet(url);
        applyHeaders(request, headers);
        return executeHttps(request, migrateSslParams(sslParams), httpParams);
    }

    /**
     * HTTP POST with body and optional mTLS via sslParams map.
     * @deprecated This method is now handled by {@link #httpsPost(String, String, Map, Map, Map)}.
     *             It remains for backward compatibility and will automatically migrate
     *             legacy SSL parameters. Please update to the 'httpsPost' method.
     */
    @Deprecated
    public static Map<String, Object> httpPost(String url,
                                              String body,
                                              Map<String, String> headers,
                                              Map<String, Object> sslParams,
                                              Map<String, Object> httpParams) throws Exception {
        logger.warn("SSLHelper.httpPost is deprecated. Please migrate to SSLHelper.httpsPost.");
        HttpPost request = new HttpPost(url);
        applyHeaders(request, headers);
        applyBody(request, body, headers);
        return executeHttps(request, migrateSslParams(sslParams), httpParams);
    }

    /** Explicit HTTPS GET. Takes sslParams in the current format. */
    public static Map<String, Object> httpsGet(String url,
                                              Map<String, String> headers,
                                              Map<String, Object> sslParams,
                                              Map<String, Object> httpParams) throws Exception {
        HttpGet request = new HttpGet(url);
        applyHeaders(request, headers);
        return executeHttps(request, sslParams, httpParams);
    }

    /** Explicit HTTPS POST. Takes sslParams in the current format. */
    public static Map<String, Object> httpsPost(String url,
                                               String body,
                                               Map<String, String> headers,
                                               Map<String, Object> sslParams,
                                               Map<String, Object> httpParams) throws Exception {
        HttpPost request = new HttpPost(url);
        applyHeaders(request, headers);
        applyBody(request, body, headers);
        return executeHttps(request, sslParams, httpParams);
    }

    /** Explicit HTTPS PUT. */
    public static Map<String, Object> httpsPut(String url,
                                              String body,
                                              Map<String, String> headers,
                                              Map<String, Object> sslParams,
                                              Map<String, Object> httpParams) throws Exception {
        HttpPut request = new HttpPut(url);
        applyHeaders(request, headers);
        applyBody(request, body, headers);
        return executeHttps(request, sslParams, httpParams);
    }

    /** Explicit HTTPS PATCH. */
    public static Map<String, Object> httpsPatch(String url,
                                                String body,
                                                Map<String, String> headers,
                                                Map<String, Object> sslParams,
                                                Map<String, Object> httpParams) throws Exception {
        HttpPatch request = new HttpPatch(url);
        applyHeaders(request, headers);
        applyBody(request, body, headers);
        return executeHttps(request, sslParams, httpParams);
    }

    // ========== Core HTTPS Execution ==========

    /**
     * Core HTTPS execution with plugin's trust store and optional mTLS.
     */
    private static Map<String, Object> executeHttps(HttpRequestBase request,
                                                    Map<String, Object> sslParams,
                                                    Map<String, Object> httpParams) throws Exception {
        // Validate required SSL parameters
        String truststoreUid = asString(sslParams, "truststoreUid", null);
        if (isBlank(truststoreUid)) {
            throw new IllegalArgumentException("sslParams.truststoreUid is required");
        }
        
        boolean clientCertEnabled = asBoolean(sslParams, "clientCertEnabled", false);
        if (clientCertEnabled) {
            String keystoreUid = asString(sslParams, "keystoreUid", null);
            String alias = asString(sslParams, "certAlias", null);
            if (isBlank(keystoreUid)) {
                throw new IllegalArgumentException("sslParams.keystoreUid is required when clientCertEnabled = true");
            }
            if (isBlank(alias)) {
                throw new IllegalArgumentException("sslParams.certAlias is required when clientCertEnabled = true");
            }
        }

        // Extract HTTP timeout parameters
        int connectTimeoutMs = asInt(httpParams, "connectTimeoutMs", 10000);
        int readTimeoutMs = asInt(httpParams, "readTimeoutMs", 30000);
        boolean followRedirects = asBoolean(httpParams, "followRedirects", true);
        boolean captureHeaders = asBoolean(httpParams, "captureHeaders", false);
        boolean throwOnHttpError = asBoolean(httpParams, "throwOnHttpError", false);

        // Build SSLSettingsProperties from sslParams map
        SSLSettingsProperties sslProps = buildSslProps(sslParams);
        
        // Build HTTP client (uses SSLSettingsController for keystore/truststore loading)
        CloseableHttpClient client = buildHttpsClient(sslProps, connectTimeoutMs, readTimeoutMs, followRedirects);

        // Execute request
        try (CloseableHttpResponse resp = client.execute(request)) {
            int status = resp.getStatusLine().getStatusCode();
            String reason = resp.getStatusLine().getReasonPhrase();
            String body = (resp.getEntity() != null)
                    ? IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8)
                    : "";

            if (throwOnHttpError && status >= 400) {
                throw new RuntimeException("HTTP_ERROR status=" + status + " reason=" + reason + " body=" + body);
            }

            Map<String, Object> out = new HashMap<>();
            out.put("status", status);
            out.put("reason", reason);
            out.put("body", body);
            if (captureHeaders) {
                Map<String, String> hdrs = new HashMap<>();
                for (Header h : resp.getAllHeaders()) {
                    hdrs.put(h.getName(), h.getValue());
                }
                out.put("headers", hdrs);
            }
            return out;
        } finally {
            client.close();
        }
    }

    /**
     * Build Apache HttpClient with plugin's trust store and optional mTLS.
     * 
     * <p>Uses {@link SSLSettingsController#extractSslSettings(SSLSettingsProperties, boolean)}
     * to load keystore and truststore objects.</p>
     * 
     * @param sslProps SSL settings properties built from the sslParams map
     * @param connectTimeoutMs connection timeout in milliseconds
     * @param readTimeoutMs socket timeout in milliseconds
     * @param followRedirects whether to follow redirects
     * @return configured CloseableHttpClient
     * @throws Exception if keystore/truststore loading or SSLContext building fails
     */
    private static CloseableHttpClient buildHttpsClient(
            SSLSettingsProperties sslProps,
            int connectTimeoutMs, 
            int readTimeoutMs, 
            boolean followRedirects) throws Exception {
        
        // Reuse controller's keystore/truststore loading logic
        SSLSettingsController ctrl = SSLSettingsController.getInstance();
        Map<String, Object> map = ctrl.extractSslSettings(sslProps, /*server=*/false);
        
        KeyStore keystore = (KeyStore) map.get("keystore");
        String certPassword = (String) map.get("certPassword");
        KeyStore truststore = (KeyStore) map.get("truststore");

        // Build KeyManagers only if client cert is enabled
        KeyManager[] kms = sslProps.isClientCertOptionalEnabled()
                ? buildKeyManagers(keystore, certPassword)
                : null;

        // Build SSLContext with plugin's truststore
        SSLContext sslContext = SslContextBuilder.buildForDispatcher(kms, truststore, sslProps, "SSLHelper");

        // Build protocol list based on TLS settings
        List<String> protocolList = new ArrayList<>();
        if (sslProps.isTls13()) protocolList.add("TLSv1.3");
        if (sslProps.isTls12()) protocolList.add("TLSv1.2");
        if (sslProps.isTls11()) protocolList.add("TLSv1.1");
        String[] protocols = protocolList.isEmpty() ? null : protocolList.toArray(new String[0]);

        // Configure hostname verification
        HostnameVerifier hostnameVerifier = sslProps.isVerifyHostname()
                ? SSLConnectionSocketFactory.getDefaultHostnameVerifier()
                : NoopHostnameVerifier.INSTANCE;

        // Build SSL connection socket factory
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, protocols, null, hostnameVerifier);

        // Configure HTTP timeouts
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(connectTimeoutMs)
                .setSocketTimeout(readTimeoutMs)
                .setRedirectsEnabled(followRedirects)
                .build();

        return HttpClients.custom()
                .setSSLSocketFactory(sslsf)
                .setDefaultRequestConfig(config)
                .disableAuthCaching()        // Do not cache HTTP authentication state
                .disableCookieManagement()   // Prevent server session tracking via cookies
                .build();
    }

    // ========== SSL Settings Builder (Migration Bridge) ==========

    /**
     * Build SSLSettingsProperties from the sslParams map.
     */
    private static SSLSettingsProperties buildSslProps(Map<String, Object> p) {
        SSLSettingsProperties props = new SSLSettingsProperties();
        
        // Set validation mode flags
        props.setSslEnabled(true);
        props.setClientCertValidationEnabled(false);
        props.setServerCertValidationEnabled(true);
        
        // Truststore settings
        props.setTruststoreSettingFromSystem(true);
        props.setTruststoreUid(asString(p, "truststoreUid", ""));
        
        // Validation settings
        props.setValidationMode(asString(p, "validationMode", "pkix"));
        List<String> pins = (p != null && p.get("pinnedLeafPins") instanceof List)
                ? (List<String>) p.get("pinnedLeafPins")
                : Collections.emptyList();
        props.setPinnedLeafPins(pins);
        props.setRevocationMode(asString(p, "revocationMode", "disabled"));
        props.setSoftFailIfResponderUnavailable(asBoolean(p, "softFail", false));
        props.setVerifyHostname(asBoolean(p, "hostnameVerify", true));

        // mTLS / client certificate settings
        boolean clientCertEnabled = asBoolean(p, "clientCertEnabled", false);
        props.setClientCertOptionalEnabled(clientCertEnabled);
        if (clientCertEnabled) {
            props.setKeystoreSettingFromSystem(true);
            props.setKeystoreUid(asString(p, "keystoreUid", ""));
            props.setMyCertificateAlias(asString(p, "certAlias", ""));
        }

        // TLS protocol settings
        props.setTls13(asBoolean(p, "tls13", true));
        props.setTls12(asBoolean(p, "tls12", true));
        props.setTls11(asBoolean(p, "tls11", false));
        
        return props;
    }

    /**
     * Convert a legacy sslParams map to the current format.
     */
    private static Map<String, Object> migrateSslParams(Map<String, Object> old) {
        Map<String, Object> migrated = new HashMap<>();
        migrated.put("truststoreUid", asString(old, "trustStoreName", ""));
        migrated.put("keystoreUid", asString(old, "keyStoreName", ""));
        migrated.put("certAlias", asString(old, "certAlias", ""));
        migrated.put("clientCertEnabled", asBoolean(old, "mtlsRequired", false));
        migrated.put("hostnameVerify", !"NOOP".equalsIgnoreCase(asString(old, "hostnamePolicy", null)));
        migrated.put("validationMode", "pkix");
        migrated.put("revocationMode", "disabled");
        migrated.put("tls13", true);
        migrated.put("tls12", true);
        migrated.put("tls11", false);
        return migrated;
    }

    /**
     * Build KeyManagers for mTLS (client certificate).
     */
    private static KeyManager[] buildKeyManagers(KeyStore keystore, String certPassword) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keystore, certPassword != null ? certPassword.toCharArray() : null);
        return kmf.getKeyManagers();
    }

    // ========== Helper Methods ==========

    private static void applyHeaders(HttpRequestBase request, Map<String, String> headers) {
        if (headers == null) return;
        for (Map.Entry<String, String> e : headers.entrySet()) {
            request.addHeader(e.getKey(), e.getValue());
        }
    }

    private static void applyBody(HttpEntityEnclosingRequestBase request, String body, Map<String, String> headers) throws Exception {
        if (body == null) return;
        request.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
        if (headers == null || headers.keySet().stream().noneMatch(h -> h.equalsIgnoreCase("Content-Type"))) {
            request.setHeader("Content-Type", "text/plain; charset=UTF-8");
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String asString(Map<String, Object> m, String k, String def) {
        if (m == null) return def;
        Object v = m.get(k);
        return v == null ? def : String.valueOf(v);
    }

    private static boolean asBoolean(Map<String, Object> m, String k, boolean def) {
        if (m == null) return def;
        Object v = m.get(k);
        if (v == null) return def;
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof String) return Boolean.parseBoolean((String) v);
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        return def;
    }

    private static int asInt(Map<String, Object> m, String k, int def) {
        if (m == null) return def;
        Object v = m.get(k);
        if (v == null) return def;
        if (v instanceof Number) return ((Number) v).intValue();
        if (v instanceof String) {
            try {
                return Integer.parseInt((String) v);
            } catch (Exception ignored) {
                return def;
            }
        }
        return def;
    }

}
