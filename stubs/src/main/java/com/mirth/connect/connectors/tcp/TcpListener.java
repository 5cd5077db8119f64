// Stand-in for the host engine's TcpListener settings panel, written from the plug-in's callers.
package com.mirth.connect.connectors.tcp;

import com.mirth.connect.client.ui.components.MirthRadioButton;
import com.mirth.connect.client.ui.panels.connectors.ConnectorSettingsPanel;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;

/** The TCP Listener's transmission mode: Client or Server (Server by default). */
public class TcpListener extends ConnectorSettingsPanel {
    public MirthRadioButton modeClientRadio = new MirthRadioButton("Client");
    public MirthRadioButton modeServerRadio = new MirthRadioButton("Server");

    public TcpListener() {
        ButtonGroup modeGroup = new ButtonGroup();
        modeGroup.add(modeClientRadio);
        modeGroup.add(modeServerRadio);
        modeServerRadio.setSelected(true);
        add(new JLabel("Mode:"));
        add(modeClientRadio);
        add(modeServerRadio);
    }
}
