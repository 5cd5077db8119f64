/*
 * Wraps each server operation as a lambda over SSLSettingsServletInterface and runs it through one
 * private call helper. The helper fetches the servlet proxy from the host client and turns a
 * ClientException into SSLManagerApiClientException, using the message of a JSON ErrorResponse
 * when the exception text parses as one. The two status queries swallow every failure and answer
 * false. The two import methods first convert keys and certificates into byte forms before the
 * call. One eagerly created instance is shared through getInstance.
 */
package com.dorreto.ssl.client.service;

import com.dorreto.ssl.client.exception.SSLManagerApiClientException;
import com.dorreto.ssl.shared.crypto.x509.X509CertUtil;
import com.dorreto.ssl.shared.dto.response.ErrorResponse;
import com.dorreto.ssl.shared.interfaces.SSLSettingsServletInterface;
import com.dorreto.ssl.shared.model.CertificateExpirationSnapshot;
import com.dorreto.ssl.shared.model.CertificateInfo;
import com.dorreto.ssl.shared.model.CertificateMonitoringConfig;
import com.dorreto.ssl.shared.model.KeyStoreInfo;
import com.dorreto.ssl.shared.utilities.other.JsonUtils;
import com.mirth.connect.client.core.ClientException;
import com.mirth.connect.client.ui.PlatformUI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Client side of the SSL Settings server API. Every call goes through the host client's servlet
 * proxy; an error body from the server is rethrown as SSLManagerApiClientException.
 */
public class SSLManagerServiceClient {

    private static final Logger logger = LogManager.getLogger(SSLManagerServiceClient.class);
    /**
     * Created eagerly; the class has no mutable fields, so one instance serves all callers.
     */
    private static final SSLManagerServiceClient INSTANCE = new SSLManagerServiceClient();

    /**
     * Lets one helper wrap any servlet method; lambdas for void methods return null.
     */
    private interface Call<T> {
        T call(SSLSettingsServletInterface servlet) throws ClientException;
    }

    private SSLManagerServiceClient() {
    }

    public static SSLManagerServiceClient getInstance() {
        return INSTANCE;
    }

    private <T> T call(Call<T> call) throws SSLManagerApiClientException {
        try {
            // The proxy is fetched anew on every call rather than cached.
            return call.call(PlatformUI.MIRTH_FRAME.mirthClient.getServlet(SSLSettingsServletInterface.class));
        } catch (ClientException e) {
            ErrorResponse error = null;
            try {
                // The host client's exception message is treated as a possible JSON error body.
                error = JsonUtils.fromJson(e.getMessage(), ErrorResponse.class);
            } catch (Exception notJson) {
                // The body is plain text; it becomes the message as it is.
            }
            // Prefers the server's message; with no parsed body, or a body without a message, the
            // raw exception text is kept, so a plain "Not found" body stays the message as it is.
            String message = error != null && error.getMessage() != null ? error.getMessage() : e.getMessage();
            throw new SSLManagerApiClientException(message, error, e);
        }
    }

    /** Never throws: any failure counts as no licence. */
    public boolean licenseCheck() {
        try {
            // Boolean.TRUE.equals treats a null result as false.
            return Boolean.TRUE.equals(call(SSLSettingsServletInterface::licenseCheck));
        } catch (Exception e) {
            logger.warn("License check failed", e);
            return false;
        }
    }

    /** Never throws: true only when monitoring is enabled with the DASHBOARD notification. */
    public boolean isCertificateMonitoringDashboardEnabled() {
        try {
            // Goes through the public getter, so a server error lands in the catch and gives
            // false.
            CertificateMonitoringConfig config = CertificateMonitoringConfig.fromJson(getCertificateMonitoringConfig());
            return config != null && config.isEnabled() && config.getNotificationMethods() != null
                    && config.getNotificationMethods().contains(CertificateMonitoringConfig.NotificationMethod.DASHBOARD);
        } catch (Exception e) {
            logger.debug("Could not read the monitoring configuration", e);
            return false;
        }
    }

    public String getCertificateAlerts() throws SSLManagerApiClientException {
        return call(SSLSettingsServletInterface::getCertificateAlerts);
    }

    public Properties backupCertificateManager() throws SSLManagerApiClientException {
        return call(SSLSettingsServletInterface::backupCertificateManager);
    }

    public void restoreCertificateManager(Properties properties) throws SSLManagerApiClientException {
        // A void server method is adapted by returning null from the lambda.
        call(s -> { s.restoreCertificateManager(properties); return null; });
    }

    public Date getLastScanTime() throws SSLManagerApiClientException {
        return call(SSLSettingsServletInterface::getLastScanTime);
    }

    public List<CertificateExpirationSnapshot> performCertificateCheck() throws SSLManagerApiClientException {
        return call(SSLSettingsServletInterface::performCertificateCheck);
    }

    public String getCertificateMonitoringConfig() throws SSLManagerApiClientException {
        return call(SSLSettingsServletInterface::getCertificateMonitoringConfig);
    }

    public void setCertificateMonitoringConfig(String json) throws SSLManagerApiClientException {
        call(s -> { s.setCertificateMonitoringConfig(json); return null; });
    }

    public void sendTestEmail(String recipientsJson) throws SSLManagerApiClientException {
        call(s -> { s.sendTestEmail(recipientsJson); return null; });
    }

    public String getAllSnapshots() throws SSLManagerApiClientException {
        return call(SSLSettingsServletInterface::getAllSnapshots);
    }

    public KeyStoreInfo createKeystore(String name, String type, String password) throws SSLManagerApiClientException {
        return call(s -> s.createKeystore(name, type, password));
    }

    public KeyStoreInfo createTruststore(String name, String type, String password) throws SSLManagerApiClientException {
        return call(s -> s.createTruststore(name, type, password));
    }

    public void deleteKeystore(String uid) throws SSLManagerApiClientException {
        call(s -> { s.deleteKeystore(uid); return null; });
    }

    public void deleteTruststore(String uid) throws SSLManagerApiClientException {
        call(s -> { s.deleteTruststore(uid); return null; });
    }

    /** Returns true once the server has created the certificate. */
    public boolean createCertificate(String uid, CertificateInfo certificateInfo) throws SSLManagerApiClientException {
        // The server's return value is ignored; failure arrives only as an exception, so true is
        // the only value this method returns.
        call(s -> s.createCertificate(uid, certificateInfo));
        return true;
    }

    public void deleteCertificate(String uid, String alias) throws SSLManagerApiClientException {
        call(s -> { s.deleteCertificate(uid, alias); return null; });
    }

    public void deleteTrustedCertificate(String uid, String alias) throws SSLManagerApiClientException {
        call(s -> { s.deleteTrustedCertificate(uid, alias); return null; });
    }

    /** Sends the key as PKCS#8 DER and the chain, leaf first, as PEM. */
    public void importCertificate(String uid, String alias, PrivateKey privateKey, X509Certificate[] chain,
            String keyPassword) throws SSLManagerApiClientException, GeneralSecurityException {
        // Appends each certificate's PEM block in array order, so the order the caller passes is
        // the order sent.
        StringBuilder pem = new StringBuilder();
        for (X509Certificate cert : chain) {
            pem.append(X509CertUtil.getCertEncodedX509Pem(cert));
        }
        // Java returns a private key's encoding in its own format, which for standard keys is
        // PKCS#8 DER.
        byte[] key = privateKey.getEncoded();
        // PEM is plain ASCII, so this encoding loses nothing.
        byte[] certs = pem.toString().getBytes(StandardCharsets.US_ASCII);
        call(s -> s.importCertificate(uid, alias, key, certs, keyPassword));
    }

    /** Wraps the certificate in an in-memory keystore and sends it through the truststore import. */
    public void importTrustedCertificate(String uid, String alias, X509Certificate certificate)
            throws SSLManagerApiClientException, GeneralSecurityException, IOException {
        // A fresh random password protects this temporary JKS and is sent with its bytes so the
        // server can open it.
        String password = UUID.randomUUID().toString();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        // load(null, null) initialises an empty keystore; without it, setCertificateEntry would
        // throw because the store is not loaded.
        keyStore.load(null, null);
        keyStore.setCertificateEntry(alias, certificate);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, password.toCharArray());
        // The alias appears in two argument positions, each naming the entry just written.
        call(s -> s.importFromTruststore(uid, alias, out.toByteArray(), "JKS", password, alias));
    }

    public String exportCertificateChain(String uid, String alias) throws SSLManagerApiClientException {
        return call(s -> s.exportCertificateChain(uid, alias));
    }

    public byte[] exportCertificateWithPrivateKey(String uid, String alias, String keystorePassword, String format)
            throws SSLManagerApiClientException {
        // Returns the raw bytes the server produces for the requested format.
        return call(s -> s.exportCertificateWithPrivateKey(uid, alias, keystorePassword, format));
    }

    public String exportPrivateKey(String uid, String alias, String keystorePassword, String format)
            throws SSLManagerApiClientException {
        return call(s -> s.exportPrivateKey(uid, alias, keystorePassword, format));
    }
}
