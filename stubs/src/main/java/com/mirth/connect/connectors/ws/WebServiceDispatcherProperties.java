// Stand-in for the host engine's WebServiceDispatcherProperties, written from the plug-in's callers.
package com.mirth.connect.connectors.ws;

import com.mirth.connect.donkey.model.channel.ConnectorPluginProperties;
import com.mirth.connect.donkey.model.channel.ConnectorProperties;

public class WebServiceDispatcherProperties extends ConnectorProperties {
    public WebServiceDispatcherProperties(ConnectorPluginProperties... pluginProperties) {
        super(pluginProperties);
    }
}
