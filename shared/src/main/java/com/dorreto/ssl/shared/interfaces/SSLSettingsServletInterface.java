/*
 * Declares the REST contract under /extensions/sslsettings, shared by the client proxy and the
 * server implementation. Each method maps one HTTP verb and relative path: path segments bind
 * through @PathParam, simple values and file bytes go as form fields, and an unannotated parameter
 * becomes the request body. Keystores and truststores are addressed by uid, and their entries by
 * alias nested under that uid. The methods cover store and entry management, backup and restore of
 * the whole manager as Properties, manual validation, and expiration monitoring through
 * CertificateExpirationSnapshot. Every method declares ClientException, the failure type a caller
 * handles.
 */
package com.dorreto.ssl.shared.interfaces;

import com.dorreto.ssl.shared.model.CertificateExpirationSnapshot;
import com.dorreto.ssl.shared.model.CertificateInfo;
import com.dorreto.ssl.shared.model.KeyStoreInfo;
import com.mirth.connect.client.core.ClientException;
import com.mirth.connect.util.ConnectionTestResponse;

import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * The SSL Settings server API, served by the host's REST layer and reached from the client with
 * {@code Client.getServlet(SSLSettingsServletInterface.class)}. Failures arrive as a JSON error
 * body with {@code status}, {@code code}, {@code message} and {@code timestamp}.
 */
@Path("/extensions/sslsettings")
@Consumes({MediaType.APPLICATION_JSON, MediaType.MULTIPART_FORM_DATA})
@Produces(MediaType.APPLICATION_JSON)
public interface SSLSettingsServletInterface {

    // Takes no input and returns a boolean as the JSON response.
    @GET
    @Path("/license")
    boolean licenseCheck() throws ClientException;

    // Keystores

    @POST
    @Path("/keystores")
    KeyStoreInfo createKeystore(@FormParam("name") String name, @FormParam("type") String type,
                                @FormParam("password") String password) throws ClientException;

    // Lists every keystore; the uid of each result is the key for all the /keystores/{uid} paths
    // below.
    @GET
    @Path("/keystores")
    List<KeyStoreInfo> getAllKeystores() throws ClientException;

    @GET
    @Path("/keystores/{uid}")
    KeyStoreInfo getKeystoreByUid(@PathParam("uid") String uid) throws ClientException;

    // DELETE with only the uid in the path; nothing is sent in the body.
    @DELETE
    @Path("/keystores/{uid}")
    void deleteKeystore(@PathParam("uid") String uid) throws ClientException;

    @GET
    @Path("/keystores/{uid}/certificates")
    List<CertificateInfo> getAllCertificates(@PathParam("uid") String uid) throws ClientException;

    // The alias is a path segment, so it must be encoded if it contains characters such as "/".
    @GET
    @Path("/keystores/{uid}/certificates/{alias}")
    CertificateInfo getCertificate(@PathParam("uid") String uid, @PathParam("alias") String alias) throws ClientException;

    // The CertificateInfo is the unannotated JSON body and carries the generation request: alias,
    // DNs, dates, key and signature algorithms, and SANs. A CertificateInfo comes back.
    @POST
    @Path("/keystores/{uid}/certificates")
    CertificateInfo createCertificate(@PathParam("uid") String uid, CertificateInfo certificateInfo) throws ClientException;

    @DELETE
    @Path("/keystores/{uid}/certificates/{alias}")
    void deleteCertificate(@PathParam("uid") String uid, @PathParam("alias") String alias) throws ClientException;

    // The private key and the chain arrive as raw byte form fields, with the password as a
    // separate field. The alias in the path names the target entry.
    @POST
    @Path("/keystores/{uid}/certificates/{alias}/import")
    CertificateInfo importCertificate(@PathParam("uid") String uid, @PathParam("alias") String alias,
                                      @FormParam("privateKey") byte[] privateKey,
                                      @FormParam("certificateChain") byte[] certificateChain,
                                      @FormParam("password") String password) throws ClientException;

    // A second store is uploaded as bytes. sourceType, sourceStorePassword, sourceKeyAlias and
    // sourceKeyPassword describe that upload, and password is sent alongside them.
    @POST
    @Path("/keystores/{uid}/certificates/{alias}/importFromKeystore")
    CertificateInfo importFromKeystore(@PathParam("uid") String uid, @PathParam("alias") String alias,
                                       @FormParam("password") String password,
                                       @FormParam("sourceKeystore") byte[] sourceKeystore,
                                       @FormParam("sourceType") String sourceType,
                                       @FormParam("sourceStorePassword") String sourceStorePassword,
                                       @FormParam("sourceKeyAlias") String sourceKeyAlias,
                                       @FormParam("sourceKeyPassword") String sourceKeyPassword) throws ClientException;

    // GET needs no secret here. The private-key exports below are POST, so their passwords travel
    // as form fields rather than in the URL.
    @GET
    @Path("/keystores/{uid}/certificates/{alias}/chain")
    String exportCertificateChain(@PathParam("uid") String uid, @PathParam("alias") String alias) throws ClientException;

    // Returns raw bytes rather than text. The format form field selects the output encoding.
    @POST
    @Path("/keystores/{uid}/certificates/{alias}/exportWithPrivateKey")
    byte[] exportCertificateWithPrivateKey(@PathParam("uid") String uid, @PathParam("alias") String alias,
                                           @FormParam("keystorePassword") String keystorePassword,
                                           @FormParam("format") String format) throws ClientException;

    @POST
    @Path("/keystores/{uid}/certificates/{alias}/exportPrivateKey")
    String exportPrivateKey(@PathParam("uid") String uid, @PathParam("alias") String alias,
                            @FormParam("keystorePassword") String keystorePassword,
                            @FormParam("format") String format) throws ClientException;

    // GET with no password field, because only the public part is returned as a String.
    @GET
    @Path("/keystores/{uid}/certificates/{alias}/publicKey")
    String exportPublicKey(@PathParam("uid") String uid, @PathParam("alias") String alias) throws ClientException;

    // Truststores

    @POST
    @Path("/truststores")
    KeyStoreInfo createTruststore(@FormParam("name") String name, @FormParam("type") String type,
                                  @FormParam("password") String password) throws ClientException;

    // Mirrors getAllKeystores for truststores. Truststore uids are used only under /truststores
    // paths.
    @GET
    @Path("/truststores")
    List<KeyStoreInfo> getAllTruststores() throws ClientException;

    @GET
    @Path("/truststores/{uid}")
    KeyStoreInfo getTruststoreByUid(@PathParam("uid") String uid) throws ClientException;

    @DELETE
    @Path("/truststores/{uid}")
    void deleteTruststore(@PathParam("uid") String uid) throws ClientException;

    @GET
    @Path("/truststores/{uid}/certificates")
    List<CertificateInfo> getAllTrustedCertificates(@PathParam("uid") String uid) throws ClientException;

    @GET
    @Path("/truststores/{uid}/certificates/{alias}")
    CertificateInfo getTrustedCertificate(@PathParam("uid") String uid, @PathParam("alias") String alias) throws ClientException;

    // The /pem suffix separates this String export from the JSON CertificateInfo served at the
    // same alias path.
    @GET
    @Path("/truststores/{uid}/certificates/{alias}/pem")
    String getTrustedCertificatePem(@PathParam("uid") String uid, @PathParam("alias") String alias) throws ClientException;

    // Deletes a single trusted entry; deleteTruststore removes the whole store.
    @DELETE
    @Path("/truststores/{uid}/certificates/{alias}")
    void deleteTrustedCertificate(@PathParam("uid") String uid, @PathParam("alias") String alias) throws ClientException;

    // Unlike importFromKeystore there is no password or sourceKeyPassword field. Only the source
    // store's password and the alias of the entry to copy are sent.
    @POST
    @Path("/truststores/{uid}/certificates/{alias}/importFromTruststore")
    CertificateInfo importFromTruststore(@PathParam("uid") String uid, @PathParam("alias") String alias,
                                         @FormParam("sourceKeystore") byte[] sourceKeystore,
                                         @FormParam("sourceType") String sourceType,
                                         @FormParam("sourceStorePassword") String sourceStorePassword,
                                         @FormParam("sourceKeyAlias") String sourceKeyAlias) throws ClientException;

    // Backup / restore

    @GET
    @Path("/backup")
    Properties backupCertificateManager() throws ClientException;

    // PUT to the same /backup path as the GET. It takes a Properties body of the type
    // backupCertificateManager returns, so a backup can be sent back unchanged.
    @PUT
    @Path("/backup")
    void restoreCertificateManager(Properties properties) throws ClientException;

    // Manual keystore / truststore check

    @POST
    @Path("/validateKeystore")
    ConnectionTestResponse validateKeystore(Properties properties, @QueryParam("isTruststore") boolean isTruststore) throws ClientException;

    // Certificate monitoring

    @GET
    @Path("/monitoring/config")
    String getCertificateMonitoringConfig() throws ClientException;

    // The config travels as a raw JSON String in both directions, not as
    // CertificateMonitoringConfig. Callers convert it with CertificateMonitoringConfig.toJson and
    // fromJson.
    @PUT
    @Path("/monitoring/config")
    void setCertificateMonitoringConfig(String configJson) throws ClientException;

    // POST because it triggers a check. The snapshots come back as typed objects, whereas
    // getAllSnapshots returns a JSON String.
    @POST
    @Path("/monitoring/check")
    List<CertificateExpirationSnapshot> performCertificateCheck() throws ClientException;

    // Alerts come back as a JSON String that the caller must parse itself.
    @GET
    @Path("/monitoring/alerts")
    String getCertificateAlerts() throws ClientException;

    @GET
    @Path("/monitoring/snapshots")
    String getAllSnapshots() throws ClientException;

    // Returned as a Date, unlike the String results of the other monitoring reads.
    @GET
    @Path("/monitoring/lastScanTime")
    Date getLastScanTime() throws ClientException;

    // The recipients are a JSON String body rather than a List parameter.
    @POST
    @Path("/monitoring/testEmail")
    void sendTestEmail(String recipientsJson) throws ClientException;
}
