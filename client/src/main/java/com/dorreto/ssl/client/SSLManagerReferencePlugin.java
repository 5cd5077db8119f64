/*
 * Supplies a code template reference category with four drag-and-drop JavaScript snippets that
 * call SSLHelper for HTTPS GET, POST, PUT and PATCH requests. Each call to getReferenceItems
 * builds a fresh map that holds one list under a single category name. All four snippets follow
 * the same layout: a header map, an SSL parameter map, an HTTP parameter map, the request call and
 * a status check. They differ in method, URL, default header and whether a payload is sent. The
 * start, stop and reset hooks do nothing, so the templates are this plugin's only output.
 */
package com.dorreto.ssl.client;

import com.mirth.connect.model.codetemplates.CodeTemplate;
import com.mirth.connect.model.codetemplates.CodeTemplateContextSet;
import com.mirth.connect.model.codetemplates.CodeTemplateProperties;
import com.mirth.connect.plugins.CodeTemplatePlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSLManagerReferencePlugin extends CodeTemplatePlugin {

    private static final Logger logger = LogManager.getLogger(SSLManagerReferencePlugin.class);

    /**
     * Passes the plugin name to CodeTemplatePlugin unchanged.
     */
    public SSLManagerReferencePlugin(String name) {
        super(name);
    }

    /**
     * Method for getting reference items, the key is the category name
     */
    @Override
    public Map<String, List<CodeTemplate>> getReferenceItems() {
        // A new map and list are built on every call, so no two callers ever receive the same map
        // object; the map ends up with exactly one entry.
        Map<String, List<CodeTemplate>> referenceItems = new HashMap<String, List<CodeTemplate>>();

        List<CodeTemplate> templates = new ArrayList<CodeTemplate>();

        // GET snippet. It is the only one that sets an Accept header instead of Content-Type and
        // sends no body, calling SSLHelper.httpsGet with four arguments. Its sslParams mark
        // truststoreUid as the one required entry. It writes out pkix validation, revocation
        // disabled with softFail off, strict hostname checks, no client certificate, and TLS 1.3
        // and 1.2 on with 1.1 off. The pin list and the keystore and alias lines stay commented
        // out until pinned_leaf or client certificates are chosen. All four templates share the
        // connector context set.
        templates.add(new CodeTemplate("HTTPS GET with SSLHelper",
                CodeTemplateProperties.CodeTemplateType.DRAG_AND_DROP_CODE,
                CodeTemplateContextSet.getConnectorContextSet(),
                """
                    var headers = new java.util.HashMap();
                    headers.put("Accept", "application/json"); // optional

                    // SSL parameters
                    var sslParams = new java.util.HashMap();
                    sslParams.put("truststoreUid", "...");           // required

                    // Validation: pkix | pinned_leaf | trust_all — default: pkix
                    sslParams.put("validationMode", "pkix");
                    // var pins = new java.util.ArrayList();
                    // pins.add("91:CE:0F:2D:6D:04:61:D5:09:A1:4C:5A:38:4B:90:87:C0:69:08:6B:1B:7C:04:72:3A:84:A5:FC:4A:BA:ED:4B"); // SPKI SHA-256 hex (64 chars)
                    // sslParams.put("pinnedLeafPins", pins); // required if validationMode = pinned_leaf

                    // Revocation: disabled | ocsp_only | crl_only | ocsp_with_crl_fallback — default: disabled
                    sslParams.put("revocationMode", "disabled");
                    sslParams.put("softFail", false);                 // true = continue if responder unavailable

                    // Network
                    sslParams.put("hostnameVerify", true);   // true = strict (production); false = skip hostname check (dev)

                    // Client cert (mTLS) — optional
                    sslParams.put("clientCertEnabled", false);
                    // sslParams.put("keystoreUid", "...");           // required if clientCertEnabled = true
                    // sslParams.put("certAlias", "...");             // required if clientCertEnabled = true

                    // TLS versions
                    sslParams.put("tls13", true);
                    sslParams.put("tls12", true);
                    sslParams.put("tls11", false);

                    // HTTP parameters
                    var httpParams = new java.util.HashMap();
                    httpParams.put("connectTimeoutMs", 15000);
                    httpParams.put("readTimeoutMs", 30000);
                    httpParams.put("throwOnHttpError", false);
                    httpParams.put("captureHeaders", false);
                    httpParams.put("followRedirects", true);

                    var url = "https://example.com:8443/api/some/resource";

                    var res = SSLHelper.httpsGet(url, headers, sslParams, httpParams);

                    if (res.get("status") >= 300) {
                        throw "HTTP " + res.get("status") + " " + res.get("reason") + " — " + res.get("body");
                    }
                    logger.info(String(res.get("body")));
                    """,
                "Performs an HTTPS GET with full SSL policy support. Truststore UID is required; all other SSL parameters are optional with safe defaults."));

        // POST snippet. It sends msg.toString(), the current message as text, as the body with a
        // JSON Content-Type. It calls httpsPost with the payload second, ahead of the header, SSL
        // and HTTP maps. The HTTP map sets a 15000 ms connect timeout and a 30000 ms read timeout
        // and turns redirect following on. It leaves throwOnHttpError and captureHeaders off, so
        // the script checks the status itself. The revocation comment lists the four accepted
        // modes, with disabled as the default.
        templates.add(new CodeTemplate("HTTPS POST with SSLHelper",
                CodeTemplateProperties.CodeTemplateType.DRAG_AND_DROP_CODE,
                CodeTemplateContextSet.getConnectorContextSet(),
                """
                    var headers = new java.util.HashMap();
                    headers.put("Content-Type", "application/json"); // adjust as needed

                    // SSL parameters
                    var sslParams = new java.util.HashMap();
                    sslParams.put("truststoreUid", "...");           // required

                    // Validation: pkix | pinned_leaf | trust_all — default: pkix
                    sslParams.put("validationMode", "pkix");
                    // var pins = new java.util.ArrayList();
                    // pins.add("91:CE:0F:2D:6D:04:61:D5:09:A1:4C:5A:38:4B:90:87:C0:69:08:6B:1B:7C:04:72:3A:84:A5:FC:4A:BA:ED:4B"); // SPKI SHA-256 hex (64 chars)
                    // sslParams.put("pinnedLeafPins", pins); // required if validationMode = pinned_leaf

                    // Revocation: disabled | ocsp_only | crl_only | ocsp_with_crl_fallback — default: disabled
                    sslParams.put("revocationMode", "disabled");
                    sslParams.put("softFail", false);                 // true = continue if responder unavailable

                    // Network
                    sslParams.put("hostnameVerify", true);   // true = strict (production); false = skip hostname check (dev)

                    // Client cert (mTLS) — optional
                    sslParams.put("clientCertEnabled", false);
                    // sslParams.put("keystoreUid", "...");           // required if clientCertEnabled = true
                    // sslParams.put("certAlias", "...");             // required if clientCertEnabled = true

                    // TLS versions
                    sslParams.put("tls13", true);
                    sslParams.put("tls12", true);
                    sslParams.put("tls11", false);

                    // HTTP parameters
                    var httpParams = new java.util.HashMap();
                    httpParams.put("connectTimeoutMs", 15000);
                    httpParams.put("readTimeoutMs", 30000);
                    httpParams.put("throwOnHttpError", false);
                    httpParams.put("captureHeaders", false);
                    httpParams.put("followRedirects", true);

                    var url = "https://example.com:8443/api";
                    var payload = msg.toString();

                    var res = SSLHelper.httpsPost(url, payload, headers, sslParams, httpParams);

                    if (res.get("status") >= 300) {
                        throw "HTTP " + res.get("status") + " " + res.get("reason") + " — " + res.get("body");
                    }
                    logger.info(String(res.get("body")));
                    """,
                "Performs an HTTPS POST with full SSL policy support. Truststore UID is required; all other SSL parameters are optional with safe defaults."));

        // PUT snippet. It uses the same parameter maps and payload as POST, aims at a
        // single-resource URL ending in an ID, and calls httpsPut. Because throwOnHttpError is
        // false, the returned map is inspected instead: any status of 300 or more throws a string
        // built from status, reason and body. A 404 with reason Not Found and body missing
        // therefore throws "HTTP 404 Not Found — missing", while a 200 only logs the body through
        // logger.info.
        templates.add(new CodeTemplate("HTTPS PUT with SSLHelper",
                CodeTemplateProperties.CodeTemplateType.DRAG_AND_DROP_CODE,
                CodeTemplateContextSet.getConnectorContextSet(),
                """
                    var headers = new java.util.HashMap();
                    headers.put("Content-Type", "application/json"); // adjust as needed

                    // SSL parameters
                    var sslParams = new java.util.HashMap();
                    sslParams.put("truststoreUid", "...");           // required

                    // Validation: pkix | pinned_leaf | trust_all — default: pkix
                    sslParams.put("validationMode", "pkix");
                    // var pins = new java.util.ArrayList();
                    // pins.add("91:CE:0F:2D:6D:04:61:D5:09:A1:4C:5A:38:4B:90:87:C0:69:08:6B:1B:7C:04:72:3A:84:A5:FC:4A:BA:ED:4B"); // SPKI SHA-256 hex (64 chars)
                    // sslParams.put("pinnedLeafPins", pins); // required if validationMode = pinned_leaf

                    // Revocation: disabled | ocsp_only | crl_only | ocsp_with_crl_fallback — default: disabled
                    sslParams.put("revocationMode", "disabled");
                    sslParams.put("softFail", false);                 // true = continue if responder unavailable

                    // Network
                    sslParams.put("hostnameVerify", true);   // true = strict (production); false = skip hostname check (dev)

                    // Client cert (mTLS) — optional
                    sslParams.put("clientCertEnabled", false);
                    // sslParams.put("keystoreUid", "...");           // required if clientCertEnabled = true
                    // sslParams.put("certAlias", "...");             // required if clientCertEnabled = true

                    // TLS versions
                    sslParams.put("tls13", true);
                    sslParams.put("tls12", true);
                    sslParams.put("tls11", false);

                    // HTTP parameters
                    var httpParams = new java.util.HashMap();
                    httpParams.put("connectTimeoutMs", 15000);
                    httpParams.put("readTimeoutMs", 30000);
                    httpParams.put("throwOnHttpError", false);
                    httpParams.put("captureHeaders", false);
                    httpParams.put("followRedirects", true);

                    var url = "https://example.com:8443/api/some/resource/123";
                    var payload = msg.toString();

                    var res = SSLHelper.httpsPut(url, payload, headers, sslParams, httpParams);

                    if (res.get("status") >= 300) {
                        throw "HTTP " + res.get("status") + " " + res.get("reason") + " — " + res.get("body");
                    }
                    logger.info(String(res.get("body")));
                    """,
                "Performs an HTTPS PUT with full SSL policy support. Truststore UID is required; all other SSL parameters are optional with safe defaults."));

        // PATCH snippet. It matches PUT except that it calls httpsPatch. The shared parameter
        // block is written out separately in each of the four text blocks, so a change to one must
        // be copied to the others to keep them alike. Each template's trailing description string
        // states that the truststore UID is required and that the other SSL parameters are
        // optional.
        templates.add(new CodeTemplate("HTTPS PATCH with SSLHelper",
                CodeTemplateProperties.CodeTemplateType.DRAG_AND_DROP_CODE,
                CodeTemplateContextSet.getConnectorContextSet(),
                """
                    var headers = new java.util.HashMap();
                    headers.put("Content-Type", "application/json"); // adjust as needed

                    // SSL parameters
                    var sslParams = new java.util.HashMap();
                    sslParams.put("truststoreUid", "...");           // required

                    // Validation: pkix | pinned_leaf | trust_all — default: pkix
                    sslParams.put("validationMode", "pkix");
                    // var pins = new java.util.ArrayList();
                    // pins.add("91:CE:0F:2D:6D:04:61:D5:09:A1:4C:5A:38:4B:90:87:C0:69:08:6B:1B:7C:04:72:3A:84:A5:FC:4A:BA:ED:4B"); // SPKI SHA-256 hex (64 chars)
                    // sslParams.put("pinnedLeafPins", pins); // required if validationMode = pinned_leaf

                    // Revocation: disabled | ocsp_only | crl_only | ocsp_with_crl_fallback — default: disabled
                    sslParams.put("revocationMode", "disabled");
                    sslParams.put("softFail", false);                 // true = continue if responder unavailable

                    // Network
                    sslParams.put("hostnameVerify", true);   // true = strict (production); false = skip hostname check (dev)

                    // Client cert (mTLS) — optional
                    sslParams.put("clientCertEnabled", false);
                    // sslParams.put("keystoreUid", "...");           // required if clientCertEnabled = true
                    // sslParams.put("certAlias", "...");             // required if clientCertEnabled = true

                    // TLS versions
                    sslParams.put("tls13", true);
                    sslParams.put("tls12", true);
                    sslParams.put("tls11", false);

                    // HTTP parameters
                    var httpParams = new java.util.HashMap();
                    httpParams.put("connectTimeoutMs", 15000);
                    httpParams.put("readTimeoutMs", 30000);
                    httpParams.put("throwOnHttpError", false);
                    httpParams.put("captureHeaders", false);
                    httpParams.put("followRedirects", true);

                    var url = "https://example.com:8443/api/some/resource/123";
                    var payload = msg.toString();

                    var res = SSLHelper.httpsPatch(url, payload, headers, sslParams, httpParams);

                    if (res.get("status") >= 300) {
                        throw "HTTP " + res.get("status") + " " + res.get("reason") + " — " + res.get("body");
                    }
                    logger.info(String(res.get("body")));
                    """,
                "Performs an HTTPS PATCH with full SSL policy support. Truststore UID is required; all other SSL parameters are optional with safe defaults."));

        // Only key in the map; all four templates sit under it in the order GET, POST, PUT, PATCH,
        // the order in which the list received them.
        referenceItems.put("SSL Helper Functions", templates);

        return referenceItems;
    }

    @Override
    public String getPluginPointName() {
        // Name for this plugin point, separate from the SSL Settings name used by the connector
        // properties plugin.
        return "SSL Manager Reference Plugin";
    }

    /**
     * The plugin keeps no instance state, so start, stop and reset have nothing to do.
     */
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void reset() {
    }

}
