// Stand-in for the host engine's TcpSender settings panel, written from the plug-in's callers.
package com.mirth.connect.connectors.tcp;

import com.mirth.connect.client.ui.components.MirthRadioButton;
import com.mirth.connect.client.ui.panels.connectors.ConnectorSettingsPanel;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;

/** The TCP Sender's transmission mode: Client or Server (Client by default). */
public class TcpSender extends ConnectorSettingsPanel {
    public MirthRadioButton modeClientRadio = new MirthRadioButton("Client");
    public MirthRadioButton modeServerRadio = new MirthRadioButton("Server");

    public TcpSender() {
        ButtonGroup modeGroup = new ButtonGroup();
        modeGroup.add(modeClientRadio);
        modeGroup.add(modeServerRadio);
        modeClientRadio.setSelected(true);
        add(new JLabel("Mode:"));
        add(modeClientRadio);
        add(modeServerRadio);
    }
}
