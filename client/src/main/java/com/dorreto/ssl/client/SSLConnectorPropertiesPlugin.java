/*
 * Registers the SSL settings panel as a connector properties plugin for the HTTP, TCP and Web
 * Service listeners and senders, and refuses to load when the license check fails.
 */
package com.dorreto.ssl.client;

import com.dorreto.ssl.client.service.SSLManagerServiceClient;
import com.mirth.connect.client.core.ClientException;
import com.mirth.connect.client.ui.AbstractConnectorPropertiesPanel;
import com.mirth.connect.plugins.ConnectorPropertiesPlugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSLConnectorPropertiesPlugin extends ConnectorPropertiesPlugin {

    /**
     * isSupported matches these names exactly, so any other name, including one in different
     * casing, is unsupported.
     */
    private static final Set<String> SUPPORTED_TRANSPORTS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(new String[]{
            "HTTP Listener",
            "HTTP Sender",
            "TCP Listener",
            "TCP Sender",
            "Web Service Listener",
            "Web Service Sender"})));
    private Logger logger = LogManager.getLogger(SSLConnectorPropertiesPlugin.class);

    /**
     * SneakyThrows lets the checked ClientException leave the constructor without a throws clause,
     * so a failed license check stops the plugin from being created.
     */
    @SneakyThrows
    public SSLConnectorPropertiesPlugin(String pluginName) {
        super(pluginName);

        if (!SSLManagerServiceClient.getInstance().licenseCheck()) {
            throw new ClientException(getPluginPointName() + " - Unable to start plugin because of failed license check");
        }

    }

    @Override
    public String getPluginPointName() {
        return "SSL Settings";
    }

    @Override
    public String getSettingsTitle() {
        return "SSL Settings";
    }

    @Override
    public AbstractConnectorPropertiesPanel getConnectorPropertiesPanel() {
        return new SSLConnectorPropertiesPanel();
    }

    @Override
    public boolean isSupported(String transportName) {
        return SUPPORTED_TRANSPORTS.contains(transportName);
    }

    /**
     * Returns true for every plugin point name.
     */
    @Override
    public boolean isConnectorPropertiesPluginSupported(String pluginPointName) {
        return true;
    }

}
