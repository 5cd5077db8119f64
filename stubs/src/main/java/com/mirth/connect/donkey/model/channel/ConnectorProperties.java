// Stand-in for the host engine's ConnectorProperties, written from the plug-in's callers.
package com.mirth.connect.donkey.model.channel;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class ConnectorProperties {
    private final Set<ConnectorPluginProperties> pluginProperties;

    public ConnectorProperties(ConnectorPluginProperties... pluginProperties) {
        this.pluginProperties = new LinkedHashSet<>(Arrays.asList(pluginProperties));
    }

    public Set<ConnectorPluginProperties> getPluginProperties() {
        return pluginProperties;
    }
}
