// Stand-in for the host engine's runtime Connector, written from the plug-in's callers.
package com.mirth.connect.donkey.server.channel;

import com.mirth.connect.donkey.model.channel.ConnectorProperties;
import com.mirth.connect.server.controllers.ControllerFactory;

public abstract class Connector {
    private final String channelId;
    private final ConnectorProperties connectorProperties;

    protected Connector(String channelId, ConnectorProperties connectorProperties) {
        this.channelId = channelId;
        this.connectorProperties = connectorProperties;
    }

    public String getChannelId() {
        return channelId;
    }

    public ConnectorProperties getConnectorProperties() {
        return connectorProperties;
    }

    /**
     * Creates the connector configuration as the host does: the class saved under the given
     * category and name, else the default, through its no-arg constructor.
     */
    protected <T> T createConfiguration(String category, String name, Class<T> type, Class<? extends T> fallback) throws Exception {
        String className = ControllerFactory.getFactory().createConfigurationController().getProperty(category, name);
        Class<?> clazz = className != null ? Class.forName(className, true, Thread.currentThread().getContextClassLoader()) : fallback;
        return type.cast(clazz.getDeclaredConstructor().newInstance());
    }
}
