// Stand-in for the host engine's ConnectorPanel, written from the plug-in's callers.
package com.mirth.connect.client.ui.panels.connectors;

import com.mirth.connect.client.ui.AbstractConnectorPropertiesPanel;
import com.mirth.connect.client.ui.ConnectorTypeDecoration;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A connector in the channel editor: its decoration line, the transport's settings panel and,
 * nested directly below it, a connector plug-in's properties panel.
 */
public class ConnectorPanel extends JPanel {
    private final ConnectorSettingsPanel settingsPanel;
    private final AbstractConnectorPropertiesPanel propertiesPanel;
    private final JLabel decorationLabel = new JLabel(" ");
    private ConnectorTypeDecoration decoration;

    public ConnectorPanel(ConnectorSettingsPanel settingsPanel, AbstractConnectorPropertiesPanel propertiesPanel) {
        super(new BorderLayout());
        this.settingsPanel = settingsPanel;
        this.propertiesPanel = propertiesPanel;
        propertiesPanel.setConnectorPanel(this);
        add(decorationLabel, BorderLayout.NORTH);
        add(settingsPanel, BorderLayout.CENTER);
        add(propertiesPanel, BorderLayout.SOUTH);
    }

    public ConnectorSettingsPanel getConnectorSettingsPanel() {
        return settingsPanel;
    }

    public void decorateConnectorType() {
        decoration = propertiesPanel.getConnectorTypeDecoration();
        decorationLabel.setText(decoration == null ? " " : "Connector type decorated (" + decoration.getMode() + ")");
    }

    /** The decoration shown, or null when the plug-in gave none. */
    public ConnectorTypeDecoration getDecoration() {
        return decoration;
    }
}
