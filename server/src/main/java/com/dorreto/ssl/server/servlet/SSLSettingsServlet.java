package com.dorreto.ssl.server.servlet;

import com.dorreto.ssl.server.controller.CertificateMonitoringController;
import com.dorreto.ssl.server.controller.SSLSettingsController;
import com.dorreto.ssl.server.exception.CertificateNotFoundException;
import com.dorreto.ssl.server.exception.DuplicateCertificateAliasException;
import com.dorreto.ssl.server.exception.DuplicateKeystoreUidException;
import com.dorreto.ssl.server.exception.InvalidKeystorePasswordException;
import com.dorreto.ssl.server.exception.KeystoreNotFoundException;
import com.dorreto.ssl.server.exception.MonitoringDisabledException;
import com.dorreto.ssl.server.exception.SSLManagerApiException;
import com.dorreto.ssl.server.license.LicenseCheck;
import com.dorreto.ssl.server.service.SSLManagerService;
import com.dorreto.ssl.server.service.alert.CertificateEmailService;
import com.dorreto.ssl.shared.interfaces.SSLSettingsServletInterface;
import com.dorreto.ssl.shared.model.CertificateExpirationSnapshot;
import com.dorreto.ssl.shared.model.CertificateInfo;
import com.dorreto.ssl.shared.model.CertificateMonitoringConfig;
import com.dorreto.ssl.shared.model.KeyStoreInfo;
import com.dorreto.ssl.shared.utilities.other.JsonUtils;
import com.mirth.connect.util.ConnectionTestResponse;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response.Status;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * REST servlet of the SSL Settings plug-in. Every operation delegates to the server services, and
 * every failure leaves as an {@link SSLManagerApiException} with a JSON error body.
 */
public class SSLSettingsServlet implements SSLSettingsServletInterface {
    private static final Logger logger = LogManager.getLogger(SSLSettingsServlet.class);

    private final SSLManagerService service = SSLManagerService.getInstance();
    private final CertificateMonitoringController monitoring = CertificateMonitoringController.getInstance();

    @Override
    public boolean licenseCheck() {
        return LicenseCheck.execute("SSL Settings");
    }

    @Override
    public KeyStoreInfo createKeystore(String name, String type, String password) {
        return call(() -> service.createKeystore(name, type, password));
    }

    @Override
    public List<KeyStoreInfo> getAllKeystores() {
        return call(service::getAllKeystores);
    }

    @Override
    public KeyStoreInfo getKeystoreByUid(String uid) {
        return found(call(() -> service.getKeystoreByUid(uid)), "KEYSTORE_NOT_FOUND", "Keystore not found: " + uid);
    }

    @Override
    public void deleteKeystore(String uid) {
        call(() -> { service.deleteKeystore(uid); return null; });
    }

    @Override
    public List<CertificateInfo> getAllCertificates(String uid) {
        return call(() -> service.getAllCertificates(uid));
    }

    @Override
    public CertificateInfo getCertificate(String uid, String alias) {
        return found(call(() -> service.getCertificate(uid, alias)), "CERTIFICATE_NOT_FOUND", "Certificate not found with alias: " + alias);
    }

    @Override
    public CertificateInfo createCertificate(String uid, CertificateInfo certificateInfo) {
        return call(() -> service.createCertificate(uid, certificateInfo));
    }

    @Override
    public void deleteCertificate(String uid, String alias) {
        call(() -> { service.deleteCertificate(uid, alias); return null; });
    }

    @Override
    public CertificateInfo importCertificate(String uid, String alias, byte[] privateKey, byte[] certificateChain, String password) {
        return call(() -> service.importCertificate(uid, alias, privateKey, certificateChain, password));
    }

    @Override
    public CertificateInfo importFromKeystore(String uid, String alias, String password, byte[] sourceKeystore, String sourceType,
                                              String sourceStorePassword, String sourceKeyAlias, String sourceKeyPassword) {
        return call(() -> service.importFromKeystore(uid, alias, password, new ByteArrayInputStream(sourceKeystore),
                sourceType, sourceStorePassword, sourceKeyAlias, sourceKeyPassword));
    }

    @Override
    public String exportCertificateChain(String uid, String alias) {
        return call(() -> service.exportCertificateChain(uid, alias));
    }

    @Override
    public byte[] exportCertificateWithPrivateKey(String uid, String alias, String keystorePassword, String format) {
        return call(() -> service.exportCertificateWithPrivateKey(uid, alias, keystorePassword, format));
    }

    @Override
    public String exportPrivateKey(String uid, String alias, String keystorePassword, String format) {
        return call(() -> service.exportPrivateKey(uid, alias, keystorePassword, format));
    }

    @Override
    public String exportPublicKey(String uid, String alias) {
        return call(() -> service.exportPublicKey(uid, alias));
    }

    @Override
    public KeyStoreInfo createTruststore(String name, String type, String password) {
        return call(() -> service.createTruststore(name, type, password));
    }

    @Override
    public List<KeyStoreInfo> getAllTruststores() {
        return call(service::getAllTruststores);
    }

    @Override
    public KeyStoreInfo getTruststoreByUid(String uid) {
        return found(call(() -> service.getTruststoreByUid(uid)), "KEYSTORE_NOT_FOUND", "Truststore not found: " + uid);
    }

    @Override
    public void deleteTruststore(String uid) {
        call(() -> { service.deleteTruststore(uid); return null; });
    }

    @Override
    public List<CertificateInfo> getAllTrustedCertificates(String uid) {
        return call(() -> service.getAllTrustedCertificates(uid));
    }

    @Override
    public CertificateInfo getTrustedCertificate(String uid, String alias) {
        return found(call(() -> service.getTrustedCertificate(uid, alias)), "CERTIFICATE_NOT_FOUND", "Certificate not found with alias: " + alias);
    }

    @Override
    public String getTrustedCertificatePem(String uid, String alias) {
        return call(() -> service.getTrustedCertificatePem(uid, alias));
    }

    @Override
    public void deleteTrustedCertificate(String uid, String alias) {
        call(() -> { service.deleteTrustedCertificate(uid, alias); return null; });
    }

    @Override
    public CertificateInfo importFromTruststore(String uid, String alias, byte[] sourceKeystore, String sourceType,
                                                String sourceStorePassword, String sourceKeyAlias) {
        return call(() -> service.importFromTruststore(uid, alias, new ByteArrayInputStream(sourceKeystore),
                sourceType, sourceStorePassword, sourceKeyAlias));
    }

    @Override
    public Properties backupCertificateManager() {
        return call(service::backupCertificateManager);
    }

    @Override
    public void restoreCertificateManager(Properties properties) {
        call(() -> { service.restoreCertificateManager(properties); return null; });
    }

    /**
     * Loads a manual keystore or truststore as a connector would; for a keystore the alias must
     * hold a key that the certificate password unlocks. Both outcomes are answered as a message.
     */
    @Override
    public ConnectionTestResponse validateKeystore(Properties properties, boolean isTruststore) {
        String kind = isTruststore ? "Truststore" : "Keystore";
        try {
            KeyStore keyStore = SSLSettingsController.getInstance().getKeyStoreFromManual(properties.getProperty("keystorePath"),
                    properties.getProperty("keyStorePassword"), properties.getProperty("keystoreType"));
            if (!isTruststore) {
                String alias = properties.getProperty("certAlias");
                if (!keyStore.isKeyEntry(alias)) {
                    return new ConnectionTestResponse(ConnectionTestResponse.Type.FAILURE, "No private key found for alias: " + alias);
                }
                keyStore.getKey(alias, properties.getProperty("certPassword", "").toCharArray());
            }
            return new ConnectionTestResponse(ConnectionTestResponse.Type.SUCCESS, kind + " is valid.");
        } catch (Exception e) {
            return new ConnectionTestResponse(ConnectionTestResponse.Type.FAILURE, kind + " validation failed: " + e.getMessage());
        }
    }

    @Override
    public String getCertificateMonitoringConfig() {
        return call(() -> JsonUtils.toJson(monitoring.getConfig()));
    }

    @Override
    public void setCertificateMonitoringConfig(String configJson) {
        call(() -> {
            if (monitoring.getService() == null) {
                throw new IllegalStateException("Certificate monitoring service is not available.");
            }
            monitoring.updateConfig(CertificateMonitoringConfig.fromJson(configJson));
            return null;
        });
    }

    @Override
    public List<CertificateExpirationSnapshot> performCertificateCheck() {
        return call(monitoring::performCheck);
    }

    @Override
    public String getCertificateAlerts() {
        return call(() -> JsonUtils.toJson(monitoring.getAlerts()));
    }

    @Override
    public String getAllSnapshots() {
        return call(() -> JsonUtils.toJson(monitoring.getAllSnapshots()));
    }

    @Override
    public Date getLastScanTime() {
        return call(monitoring::getLastScanTime);
    }

    @Override
    public void sendTestEmail(String recipientsJson) {
        call(() -> {
            CertificateEmailService.getInstance().sendTestEmail(JsonUtils.fromJsonList(recipientsJson, String.class));
            return null;
        });
    }

    private static <T> T found(T value, String code, String message) {
        if (value == null) {
            throw new SSLManagerApiException(Status.NOT_FOUND, code, message);
        }
        return value;
    }

    /**
     * Runs one operation and turns its failure into the API error with its HTTP status and code.
     */
    private static <T> T call(Callable<T> operation) {
        try {
            return operation.call();
        } catch (WebApplicationException e) {
            throw e;
        } catch (InvalidKeystorePasswordException e) {
            throw new SSLManagerApiException(Status.BAD_REQUEST, "INVALID_KEYSTORE_PASSWORD", e.getMessage());
        } catch (MonitoringDisabledException e) {
            throw new SSLManagerApiException(Status.CONFLICT, "MONITORING_DISABLED", e.getMessage());
        } catch (IllegalStateException e) {
            throw new SSLManagerApiException(Status.SERVICE_UNAVAILABLE, "MONITORING_UNAVAILABLE", e.getMessage());
        } catch (KeystoreNotFoundException e) {
            throw new SSLManagerApiException(Status.NOT_FOUND, "KEYSTORE_NOT_FOUND", e.getMessage());
        } catch (CertificateNotFoundException e) {
            throw new SSLManagerApiException(Status.NOT_FOUND, "CERTIFICATE_NOT_FOUND", e.getMessage());
        } catch (DuplicateKeystoreUidException e) {
            throw new SSLManagerApiException(Status.CONFLICT, "DUPLICATE_KEYSTORE_UID", e.getMessage());
        } catch (DuplicateCertificateAliasException e) {
            throw new SSLManagerApiException(Status.CONFLICT, "DUPLICATE_CERTIFICATE_ALIAS", e.getMessage());
        } catch (IllegalArgumentException e) {
            throw new SSLManagerApiException(Status.BAD_REQUEST, "INVALID_REQUEST", e.getMessage());
        } catch (Exception e) {
            logger.error("SSL Settings API call failed", e);
            throw new SSLManagerApiException(e);
        }
    }
}
