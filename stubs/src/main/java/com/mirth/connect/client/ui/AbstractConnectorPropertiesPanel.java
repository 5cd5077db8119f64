// Stand-in for the host engine's AbstractConnectorPropertiesPanel, written from the plug-in's callers.
package com.mirth.connect.client.ui;

import com.mirth.connect.client.ui.panels.connectors.ConnectorPanel;
import com.mirth.connect.donkey.model.channel.ConnectorPluginProperties;
import com.mirth.connect.donkey.model.channel.ConnectorProperties;
import com.mirth.connect.model.Connector;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * Abstract Swing panel whose only concrete behaviour is keeping the ConnectorPanel handed to it;
 * every properties, validation, decoration and layout method is left abstract.
 */
public abstract class AbstractConnectorPropertiesPanel extends JPanel {
    protected ConnectorPanel connectorPanel;

    /** Called by the {@link ConnectorPanel} this panel is placed in. */
    public void setConnectorPanel(ConnectorPanel connectorPanel) {
        this.connectorPanel = connectorPanel;
    }

    public abstract ConnectorPluginProperties getProperties();

    public abstract ConnectorTypeDecoration getConnectorTypeDecoration();

    public abstract void setProperties(ConnectorProperties connectorProperties, ConnectorPluginProperties properties, Connector.Mode mode, String transportName);

    public abstract ConnectorPanel getConnectorPanel();

    public abstract ConnectorPluginProperties getDefaults();

    public abstract boolean checkProperties(ConnectorProperties properties, ConnectorPluginProperties pluginProperties, Connector.Mode mode, String transportName, boolean highlight);

    public abstract void resetInvalidProperties();

    public abstract Component[][] getLayoutComponents();

    public abstract void setLayoutComponentsEnabled(boolean enabled);
}
