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

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

/**
 * Test set-up: the host stand-in, and the plug-in loaded behind the licence, making the calls
 * {@code SSLSettingsServicePlugin.init} makes after its licence check, then {@code start}.
 */
public final class BehindLicence {
    public static final String GROUP = "SSL Settings";
    public static final long DAY = 24L * 60 * 60 * 1000;
    private static Path baseDir;

    private BehindLicence() {
    }

    public static synchronized Path load() throws Exception {
        if (baseDir == null) {
            baseDir = Files.createTempDirectory("ssl-base");
            ControllerFactory.getFactory().createConfigurationController().setBaseDir(baseDir.toString());
            ExtensionController.setExtensionsPath(Path.of("target").toAbsolutePath().toString());
            SSLSettingsController.getInstance().init(ExtensionController.getInstance().getPluginProperties(GROUP));
            SSLSettingsController.getInstance().configureGlobalRevocationProperties();
            CertificateMonitoringController.getInstance().init();
            CertAlertPageService.getInstance().installWar();
            new SSLSettingsServicePlugin().start();
        }
        return baseDir;
    }

    /** Creates a keystore holding one generated certificate for localhost / 127.0.0.1. */
    public static KeyStoreInfo keystoreWithCertificate(String name, String alias, String keyPassword, int validDays) throws Exception {
        load();
        SSLManagerService service = SSLManagerService.getInstance();
        KeyStoreInfo store = service.createKeystore(name, "JKS", "storepass");
        service.createCertificate(store.getUid(), new CertificateInfo(alias, "CN=localhost,O=Test", "CN=localhost,O=Test",
                null, new Date(System.currentTimeMillis() + validDays * DAY), "RSA", "2048", "SHA256withRSA",
                keyPassword, new String[] {"localhost", "127.0.0.1"}));
        return service.getKeystoreByUid(store.getUid());
    }
}
