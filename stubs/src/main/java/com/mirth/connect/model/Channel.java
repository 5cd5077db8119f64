// Stand-in for the host engine's Channel model, written from the plug-in's callers.
package com.mirth.connect.model;

import java.util.List;

public class Channel {
    /**
     * Fields are fixed at construction here, unlike the host's Channel, which has setters.
     */
    private final String id;
    private final String name;
    private final Connector sourceConnector;
    private final List<Connector> destinationConnectors;

    public Channel(String id, String name, Connector sourceConnector, List<Connector> destinationConnectors) {
        this.id = id;
        this.name = name;
        this.sourceConnector = sourceConnector;
        this.destinationConnectors = destinationConnectors;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Connector getSourceConnector() {
        return sourceConnector;
    }

    public List<Connector> getDestinationConnectors() {
        return destinationConnectors;
    }
}
