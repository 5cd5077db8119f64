/*
 * Hooks the SSL settings feature into the server's service plugin lifecycle. init first requires a
 * passing license check. It then loads the SSL settings controller from the given properties,
 * applies global revocation settings, sets up certificate monitoring and installs the certificate
 * alert page war. start writes the SSL-aware HTTP, TCP and web service configuration class names
 * into server configuration and starts monitoring, and stop stops monitoring. Monitoring errors
 * are only logged, while license or core setup errors are rethrown as RuntimeException so the
 * plugin fails to load.
 */
package com.dorreto.ssl.server.plugin;

import com.dorreto.ssl.server.configuration.SSLHttpConfiguration;
import com.dorreto.ssl.server.configuration.SSLTcpConfiguration;
import com.dorreto.ssl.server.configuration.SSLWebServiceConfiguration;
import com.dorreto.ssl.server.controller.CertificateMonitoringController;
import com.dorreto.ssl.server.controller.SSLSettingsController;
import com.dorreto.ssl.server.license.LicenseCheck;
import com.dorreto.ssl.server.service.alert.CertAlertPageService;
import com.mirth.connect.client.core.ClientException;
import com.mirth.connect.model.ExtensionPermission;
import com.mirth.connect.plugins.ServicePlugin;
import com.mirth.connect.server.controllers.ConfigurationController;
import com.mirth.connect.server.controllers.ControllerFactory;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSLSettingsServicePlugin implements ServicePlugin {
    private static final ConfigurationController configurationController =
            ControllerFactory.getFactory().createConfigurationController();
    private SSLSettingsController sslSettingsController = SSLSettingsController.getInstance();
    private Logger logger = LogManager.getLogger(this.getClass());

    @Override
    public String getPluginPointName() {
        return "SSL Settings";
    }

    @Override
    public void start() {
        // Each property names an SSL configuration class by canonical name in the HTTP, TCP and WS
        // groups, and all three are rewritten on every start.
        configurationController.saveProperty("HTTP", "httpConfigurationClass", SSLHttpConfiguration.class.getCanonicalName());
        configurationController.saveProperty("TCP", "tcpConfigurationClass", SSLTcpConfiguration.class.getCanonicalName());
        configurationController.saveProperty("WS", "wsConfigurationClass", SSLWebServiceConfiguration.class.getCanonicalName());
        
        // Start certificate monitoring
        try {
            // A monitoring failure is logged and not propagated, so start itself never fails for
            // this reason.
            CertificateMonitoringController.getInstance().start();
        } catch (Exception e) {
            logger.error("Failed to start certificate monitoring", e);
        }
    }

    @Override
    public void stop() {
        // Stop certificate monitoring
        try {
            CertificateMonitoringController.getInstance().stop();
        } catch (Exception e) {
            logger.error("Failed to stop certificate monitoring", e);
        }
    }

    @Override
    public void init(Properties properties) {
        // The ClientException thrown inside is caught by this same block and wrapped, so an
        // unlicensed plugin surfaces as a RuntimeException whose message embeds the
        // ClientException text.
        try {
            // 1. Fail fast if not licensed
            if (!LicenseCheck.execute("SSL Settings")) {
                throw new ClientException(getPluginPointName() + " - Unable to start plugin because of failed license check");
            }
        } catch (Exception e) {
            // 2. Re-throw so the plugin fails to load
            throw new RuntimeException("Failed to initialize " + getPluginPointName() + ": " + e.getMessage(), e);
        }

        try {
            // A null argument is swapped for empty properties, so the controller's init always
            // receives a non-null object.
            if (properties == null) {
                logger.warn("Properties are null, initializing with empty properties");
                properties = new Properties();
            }
            sslSettingsController.init(properties);

            // Apply global revocation properties
            sslSettingsController.configureGlobalRevocationProperties();

            // Initialize certificate monitoring; failures only disable the feature
            try {
                // This nested try keeps monitoring errors away from the outer catch, so they do
                // not abort plugin loading.
                CertificateMonitoringController.getInstance().init();
            } catch (Exception e) {
                logger.error("Failed to initialize certificate monitoring. Feature will be disabled.", e);
            }

            // install war for cert alert page
            CertAlertPageService.getInstance().installWar();

            logger.info("SSL Settings plugin initialized successfully");
        } catch (Exception e) {
            logger.error("Failed to initialize ssl manager plugin. Error: ", e);
            // A failure in controller init, revocation setup or war installation is logged and
            // rethrown, which stops the plugin from loading.
            throw new RuntimeException("Failed to initialize ssl manager plugin: " + e.getMessage(), e);
        }
    }

    @Override
    public void update(Properties properties) {

    }

    @Override
    public Properties getDefaultProperties() {
        return new Properties();
    }

    @Override
    public ExtensionPermission[] getExtensionPermissions() {
        // Returning null means the plugin declares no extension permissions.
        return null;
    }
}
