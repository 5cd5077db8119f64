// Stand-in for the host engine's ConnectorPropertiesPlugin, written from the plug-in's callers.
package com.mirth.connect.plugins;

import com.mirth.connect.client.ui.AbstractConnectorPropertiesPanel;

public abstract class ConnectorPropertiesPlugin {
    /**
     * Drops the name; the host's plug-in base keeps it.
     */
    public ConnectorPropertiesPlugin(String name) {
    }

    public abstract String getPluginPointName();

    public abstract String getSettingsTitle();

    public abstract AbstractConnectorPropertiesPanel getConnectorPropertiesPanel();

    public abstract boolean isSupported(String transportName);

    public abstract boolean isConnectorPropertiesPluginSupported(String pluginPointName);
}
