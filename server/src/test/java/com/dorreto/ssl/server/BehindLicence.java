/*
 * Prepares the plug-in once per test JVM and builds stores and TLS contexts for the tests. load
 * sets a temporary base directory and the extensions path, initialises the settings controller
 * from the group's plugin properties, sets revocation properties, starts certificate monitoring,
 * installs the alert page and starts the plug-in. Every store helper calls load first, so tests
 * may run in any order. Keystores and truststores are created through SSLManagerService, and
 * certificate and sslContext read the stored bytes back with the JDK KeyStore API.
 */
package com.dorreto.ssl.server;

import com.dorreto.ssl.server.controller.CertificateMonitoringController;
import com.dorreto.ssl.server.controller.SSLSettingsController;
import com.dorreto.ssl.server.plugin.SSLSettingsServicePlugin;
import com.dorreto.ssl.server.service.SSLManagerService;
import com.dorreto.ssl.server.service.alert.CertAlertPageService;
import com.dorreto.ssl.shared.model.CertificateInfo;
import com.dorreto.ssl.shared.model.KeyStoreInfo;
import com.mirth.connect.server.controllers.ControllerFactory;
import com.mirth.connect.server.controllers.ExtensionController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test set-up: the host stand-in, and the plug-in loaded behind the licence, making the calls
 * {@code SSLSettingsServicePlugin.init} makes after its licence check, then {@code start}.
 */
public final class BehindLicence {
    /**
     * The plugin property group the controller is initialised from; PluginStartTest reads it again
     * to re-initialise.
     */
    public static final String GROUP = "SSL Settings";
    /**
     * One day in milliseconds, held as a long so validDays * DAY is computed in long arithmetic:
     * 365 * DAY is 31,536,000,000, past the int range.
     */
    public static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Null until the first load; guarded by the class lock through the synchronized load.
     */
    private static Path baseDir;

    private BehindLicence() {
    }

    public static synchronized Path load() throws Exception {
        // Only the first call sets everything up; later calls return the same directory, and
        // synchronized keeps two concurrent callers from both entering.
        if (baseDir == null) {
            baseDir = Files.createTempDirectory("ssl-base");
            // Set first, before any controller below is initialised.
            ControllerFactory.getFactory().createConfigurationController().setBaseDir(baseDir.toString());
            ExtensionController.setExtensionsPath(Path.of("target").toAbsolutePath().toString());
            SSLSettingsController.getInstance().init(ExtensionController.getInstance().getPluginProperties(GROUP));
            SSLSettingsController.getInstance().configureGlobalRevocationProperties();
            CertificateMonitoringController.getInstance().init();
            CertAlertPageService.getInstance().installWar();
            // A fresh instance is started without init, since init fails its licence check here,
            // as PluginStartTest shows.
            new SSLSettingsServicePlugin().start();
        }
        return baseDir;
    }

    /** Creates a keystore holding one generated certificate for localhost / 127.0.0.1. */
    public static KeyStoreInfo keystoreWithCertificate(String name, String alias, String keyPassword, int validDays) throws Exception {
        load();
        SSLManagerService service = SSLManagerService.getInstance();
        // Every keystore gets the store password storepass, which certificate and sslContext later
        // read back from the stored record.
        KeyStoreInfo store = service.createKeystore(name, "JKS", "storepass");
        // Issuer and subject are the same name; expiry is now plus validDays days, e.g. 365 gives
        // one year ahead, and the key password protects the entry apart from storepass.
        service.createCertificate(store.getUid(), new CertificateInfo(alias, "CN=localhost,O=Test", "CN=localhost,O=Test",
                null, new Date(System.currentTimeMillis() + validDays * DAY), "RSA", "2048", "SHA256withRSA",
                keyPassword, new String[] {"localhost", "127.0.0.1"}));
        // Reloaded by UID so the returned record reflects the store after the certificate was
        // added.
        return service.getKeystoreByUid(store.getUid());
    }

    /** Creates a keystore holding one generated certificate for CN=localhost with the given SANs. */
    public static KeyStoreInfo keystoreWithCertificate(String name, String alias, String keyPassword, String[] sans) throws Exception {
        load();
        SSLManagerService service = SSLManagerService.getInstance();
        KeyStoreInfo store = service.createKeystore(name, "JKS", "storepass");
        // Same as the validDays overload but fixed at 365 days with caller-chosen subject
        // alternative names, e.g. only localhost, so a connection by IP fails a name check.
        service.createCertificate(store.getUid(), new CertificateInfo(alias, "CN=localhost,O=Test", "CN=localhost,O=Test",
                null, new Date(System.currentTimeMillis() + 365 * DAY), "RSA", "2048", "SHA256withRSA", keyPassword, sans));
        return service.getKeystoreByUid(store.getUid());
    }

    /** The certificate under the alias of a stored keystore or truststore. */
    public static X509Certificate certificate(KeyStoreInfo store, String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(store.getType());
        // Opens the stored bytes with the store password; the result is null when the alias is
        // absent.
        keyStore.load(new ByteArrayInputStream(store.getData()), store.getPassword().toCharArray());
        return (X509Certificate) keyStore.getCertificate(alias);
    }

    /** Creates a truststore and imports each certificate through an in-memory keystore; returns its UID. */
    public static String truststoreWith(String name, X509Certificate... certificates) throws Exception {
        load();
        SSLManagerService service = SSLManagerService.getInstance();
        String uid = service.createTruststore(name, "JKS", "trustpass").getUid();
        // Each certificate is wrapped in its own one-entry JKS store under alias cert with
        // password pw, then imported under cert0, cert1 and so on, so entries never collide.
        for (int i = 0; i < certificates.length; i++) {
            KeyStore source = KeyStore.getInstance("JKS");
            // load(null, null) creates an empty store, which is needed before any entry is set.
            source.load(null, null);
            source.setCertificateEntry("cert", certificates[i]);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            source.store(out, "pw".toCharArray());
            service.importFromTruststore(uid, "cert" + i, new ByteArrayInputStream(out.toByteArray()), "JKS", "pw", "cert");
        }
        return uid;
    }

    /** A plain JDK context with the store's key (if any) that trusts the given certificate (if any). */
    public static SSLContext sslContext(KeyStoreInfo keyStore, String keyPassword, X509Certificate trusted) throws Exception {
        KeyManagerFactory kmf = null;
        if (keyStore != null) {
            KeyStore keys = KeyStore.getInstance(keyStore.getType());
            keys.load(new ByteArrayInputStream(keyStore.getData()), keyStore.getPassword().toCharArray());
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The key password, not the store password, unlocks the private key entries; it must
            // be non-null whenever a keystore is given.
            kmf.init(keys, keyPassword.toCharArray());
        }
        TrustManagerFactory tmf = null;
        if (trusted != null) {
            KeyStore trust = KeyStore.getInstance("JKS");
            trust.load(null, null);
            trust.setCertificateEntry("trusted", trusted);
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
        }
        SSLContext context = SSLContext.getInstance("TLS");
        // Either array may be null and the context then uses the provider's default for that side;
        // the no-certificate refusal in HttpConfigurationTest relies on a null key side offering
        // no client certificate.
        context.init(kmf != null ? kmf.getKeyManagers() : null, tmf != null ? tmf.getTrustManagers() : null, null);
        return context;
    }
}
