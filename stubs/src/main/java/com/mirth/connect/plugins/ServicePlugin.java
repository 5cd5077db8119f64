// Stand-in for the host engine's ServicePlugin, written from the plug-in's callers.
package com.mirth.connect.plugins;

import com.mirth.connect.model.ExtensionPermission;

import java.util.Properties;

public interface ServicePlugin {
    String getPluginPointName();

    void start();

    void stop();

    void init(Properties properties);

    void update(Properties properties);

    Properties getDefaultProperties();

    ExtensionPermission[] getExtensionPermissions();
}
