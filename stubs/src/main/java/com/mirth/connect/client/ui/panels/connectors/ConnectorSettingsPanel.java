// Stand-in for the host engine's ConnectorSettingsPanel, written from the plug-in's callers.
package com.mirth.connect.client.ui.panels.connectors;

import javax.swing.JPanel;

/** The transport's own settings in a connector panel. */
public class ConnectorSettingsPanel extends JPanel {
}
