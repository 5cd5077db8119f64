/*
 * Checks the plug-in's life cycle: init refuses when its licence check cannot pass, start
 * registers the SSL configuration classes for the HTTP, TCP and Web Service connectors, and a
 * re-initialised settings controller reads back a keystore with both its passwords.
 */
package com.dorreto.ssl.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorreto.ssl.server.configuration.SSLHttpConfiguration;
import com.dorreto.ssl.server.configuration.SSLTcpConfiguration;
import com.dorreto.ssl.server.configuration.SSLWebServiceConfiguration;
import com.dorreto.ssl.server.controller.SSLSettingsController;
import com.dorreto.ssl.server.plugin.SSLSettingsServicePlugin;
import com.dorreto.ssl.shared.model.KeyStoreInfo;
import com.mirth.connect.server.controllers.ConfigurationController;
import com.mirth.connect.server.controllers.ControllerFactory;
import com.mirth.connect.server.controllers.ExtensionController;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The plug-in's init, start and stop, and its stores across a restart. */
class PluginStartTest {

    @Test
    void initRefusesWithoutLicenceManager() {
        // Empty properties and no licence manager make init throw; the message wraps the licence
        // failure in the initialisation prefix.
        RuntimeException e = assertThrows(RuntimeException.class, () -> new SSLSettingsServicePlugin().init(new Properties()));
        assertEquals("Failed to initialize SSL Settings: SSL Settings - Unable to start plugin because of failed license check",
                e.getMessage());
    }

    @Test
    void startInstallsConnectorConfigurations() throws Exception {
        // load runs start once per JVM; the assertions read the class names it wrote under each
        // connector group's property key.
        BehindLicence.load();
        ConfigurationController configuration = ControllerFactory.getFactory().createConfigurationController();
        assertEquals(SSLHttpConfiguration.class.getName(), configuration.getProperty("HTTP", "httpConfigurationClass"));
        assertEquals(SSLTcpConfiguration.class.getName(), configuration.getProperty("TCP", "tcpConfigurationClass"));
        assertEquals(SSLWebServiceConfiguration.class.getName(), configuration.getProperty("WS", "wsConfigurationClass"));
        // Called after the assertions, so whatever stop undoes cannot affect them.
        new SSLSettingsServicePlugin().stop();
    }

    @Test
    void storesSurviveControllerRestart() throws Exception {
        KeyStoreInfo created = BehindLicence.keystoreWithCertificate("restart", "server", "keypass", 365);

        // The test treats this as a restart: the store map read next must come from what was saved
        // when the keystore was created.
        SSLSettingsController.getInstance().init(ExtensionController.getInstance().getPluginProperties(BehindLicence.GROUP));

        KeyStoreInfo reloaded = (KeyStoreInfo) SSLSettingsController.getInstance().getCertificateManagerProperties()
                .getKeyStoreMap().get(created.getUid());
        // Byte equality plus both passwords shows the store data, its storepass and the entry's
        // keypass all came back unchanged.
        assertArrayEquals(created.getData(), reloaded.getData());
        assertEquals("storepass", reloaded.getPassword());
        assertEquals("keypass", reloaded.getCertificate("server").getPassword());
    }
}
