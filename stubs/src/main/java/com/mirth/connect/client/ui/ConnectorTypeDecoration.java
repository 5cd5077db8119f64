// Stand-in for the host engine's ConnectorTypeDecoration, written from the plug-in's callers.
package com.mirth.connect.client.ui;

import com.mirth.connect.model.Connector;

public class ConnectorTypeDecoration {
    private final Connector.Mode mode;

    public ConnectorTypeDecoration(Connector.Mode mode) {
        this.mode = mode;
    }

    public Connector.Mode getMode() {
        return mode;
    }
}
