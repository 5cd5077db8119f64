// Stand-in for the host engine's channel Connector model, written from the plug-in's callers.
package com.mirth.connect.model;

import com.mirth.connect.donkey.model.channel.ConnectorProperties;

public class Connector {
    public enum Mode {
        SOURCE, DESTINATION
    }

    /**
     * Fields are fixed at construction here, unlike the host's Connector model, which has setters
     * for them.
     */
    private final int metaDataId;
    private final String name;
    private final Mode mode;
    private final String transportName;
    private final ConnectorProperties properties;

    public Connector(int metaDataId, String name, Mode mode, String transportName, ConnectorProperties properties) {
        this.metaDataId = metaDataId;
        this.name = name;
        this.mode = mode;
        this.transportName = transportName;
        this.properties = properties;
    }

    public int getMetaDataId() {
        return metaDataId;
    }

    public String getName() {
        return name;
    }

    public Mode getMode() {
        return mode;
    }

    public String getTransportName() {
        return transportName;
    }

    public ConnectorProperties getProperties() {
        return properties;
    }
}
