// Stand-in for the host engine's SettingsPanelPlugin, written from the plug-in's callers.
package com.mirth.connect.plugins;

import com.mirth.connect.client.core.ClientException;
import com.mirth.connect.client.ui.AbstractSettingsPanel;
import com.mirth.connect.client.ui.PlatformUI;

import java.util.Properties;

public abstract class SettingsPanelPlugin {
    public SettingsPanelPlugin(String name) {
    }

    public abstract AbstractSettingsPanel getSettingsPanel();

    public abstract String getPluginPointName();

    public abstract void start();

    public abstract void stop();

    public abstract void reset();

    /** The server's stored properties for this plug-in point. */
    public Properties getPropertiesFromServer() throws ClientException {
        return PlatformUI.MIRTH_FRAME.mirthClient.getPluginProperties(getPluginPointName());
    }
}
