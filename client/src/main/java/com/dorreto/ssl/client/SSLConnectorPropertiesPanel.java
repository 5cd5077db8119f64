/*
 * Swing panel that adds an SSL on/off choice and a configure button to a connector's settings
 * screen. It keeps one SSLSettingsProperties instance as its working state. setProperties must run
 * first: it stores the mode and transport name, replaces the working properties with a new
 * instance built from the given ones, and goes through enableSsl. enableSsl keeps the Yes/No
 * radios, the configure button and the properties' enabled flag in step, and asks the parent
 * ConnectorPanel to redraw the connector decoration. The configure button hands that same instance
 * to the settings dialog, and checkProperties marks the button when validation for the mode fails.
 */
package com.dorreto.ssl.client;

import com.dorreto.ssl.client.dialog.SSLSettingsDialogFactory;
import com.dorreto.ssl.client.listener.TcpModeListenerSetup;
import com.mirth.connect.client.ui.AbstractConnectorPropertiesPanel;
import com.mirth.connect.client.ui.ConnectorTypeDecoration;
import com.mirth.connect.client.ui.Frame;
import com.mirth.connect.client.ui.PlatformUI;
import com.mirth.connect.client.ui.UIConstants;
import com.mirth.connect.client.ui.components.MirthRadioButton;
import com.mirth.connect.client.ui.panels.connectors.ConnectorPanel;
import com.mirth.connect.donkey.model.channel.ConnectorPluginProperties;
import com.mirth.connect.donkey.model.channel.ConnectorProperties;
import com.mirth.connect.model.Connector;
import com.mirth.connect.plugins.ssl.SSLSettingsProperties;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;

public class SSLConnectorPropertiesPanel extends AbstractConnectorPropertiesPanel {

	/**
	 * Connector mode from the last setProperties or setMode call; getConnectorTypeDecoration and
	 * the settings dialog both read it.
	 */
	public Connector.Mode mode;
	private String transportName;

	/**
	 * Working settings; null until setProperties runs, so enableSsl, which the radio buttons also
	 * reach, depends on setProperties having been called first.
	 */
	private SSLSettingsProperties sslSettingsProperties;

	/**
	 * The four public listener fields are never assigned in this class; setProperties only passes
	 * them, with the panel, to TcpModeListenerSetup for TCP transports.
	 */
	public ActionListener tcpListenerClientListener;
	public ActionListener tcpListenerServerListener;

	public ActionListener tcpSenderClientListener;
	public ActionListener tcpSenderServerListener;

	public SSLConnectorPropertiesPanel() {

		// initComponents runs afterwards and sets the background to white, so white is the colour
		// that stands.
		setBackground(UIConstants.BACKGROUND_COLOR);
		initComponents();
		initToolTips();

	}

	private void initToolTips() {
		configureSslButton.setToolTipText("Click this button to configure your Keystore and Truststore access");

		rbEnableSslNo.setToolTipText("Select yes to enable SSL/TLS");
		rbEnableSslYes.setToolTipText("Select yes to enable SSL/TLS");

	}

	@Override
	public ConnectorPluginProperties getProperties() {
		return sslSettingsProperties;
	}

	/**
	 * A source is decorated only while Yes is selected, but a destination always is: mode SOURCE
	 * with No selected returns null, while mode DESTINATION returns a DESTINATION decoration
	 * whatever the radios show.
	 */
	@Override
	public ConnectorTypeDecoration getConnectorTypeDecoration() {
		if (this.mode != Connector.Mode.DESTINATION) {
			if (rbEnableSslYes.isSelected()) {
				return new ConnectorTypeDecoration(Connector.Mode.SOURCE);
			} else {
				return null;
			}
		} else {
			return new ConnectorTypeDecoration(Connector.Mode.DESTINATION);
		}
	}

	@Override
	public void setProperties(ConnectorProperties connectorProperties, ConnectorPluginProperties properties, Connector.Mode mode, String transportName) {
		// The panel works on a new instance built from the given properties, and that new instance
		// is what getProperties returns from now on.
		this.sslSettingsProperties = new SSLSettingsProperties((SSLSettingsProperties) properties);

		this.transportName = transportName;
		// Mode and transport are stored before enableSsl runs, so both are current when it
		// triggers the decoration refresh.
		this.mode = mode;

		// Applies the saved flag to the radios and the button and writes it back into the new
		// instance.
		enableSsl(sslSettingsProperties.isSslEnabled());

		// TCP connectors manage the Yes/No radio state through their own mode listeners
		if ("TCP Sender".equals(transportName) || "TCP Listener".equals(transportName)) {
			new TcpModeListenerSetup(this).setupListeners(tcpListenerClientListener, tcpListenerServerListener, tcpSenderClientListener, tcpSenderServerListener);
		} else {
			// Non-TCP transports always get both radios enabled; for TCP the listeners set up
			// above take over that choice.
			enabledRadioYesNo(true);
		}

	}

	/**
	 * Sets both radios explicitly because no ButtonGroup links them here, so selecting one would
	 * not clear the other. The configure button is enabled only while SSL is on.
	 */
	public void enableSsl(boolean sslEnabling) {

		if (sslEnabling) {

			this.configureSslButton.setEnabled(true);
			rbEnableSslYes.setSelected(true);
			rbEnableSslNo.setSelected(false);
			this.sslSettingsProperties.setSslEnabled(true);

			// The cast and redraw run inside try, so a parent that is not a ConnectorPanel, or no
			// parent yet, leaves the state change above in place with no decoration refresh.
			try {
				((ConnectorPanel) getParent()).decorateConnectorType();
			} catch (Exception e) {
			}
		} else {
			this.configureSslButton.setEnabled(false);
			rbEnableSslYes.setSelected(false);
			rbEnableSslNo.setSelected(true);
			this.sslSettingsProperties.setSslEnabled(false);

			try {
				((ConnectorPanel) getParent()).decorateConnectorType();
			} catch (Exception e) {
			}
		}

	}

	public void enabledRadioYesNo(boolean enabled) {
		rbEnableSslYes.setEnabled(enabled);
		rbEnableSslNo.setEnabled(enabled);
	}

	@Override
	public ConnectorPanel getConnectorPanel() {
		return connectorPanel;
	}

	@Override
	public ConnectorPluginProperties getDefaults() {

		return new SSLSettingsProperties();
	}

	public Connector.Mode getMode() {
		return mode;
	}

	public void setMode(Connector.Mode mode) {
		this.mode = mode;
	}

	public String getTransportName() {
		return transportName;
	}

	public void setTransportName(String transportName) {
		this.transportName = transportName;
	}

	/**
	 * Checks the passed plugin properties, not the panel's working copy; a null value counts as
	 * valid.
	 */
	@Override
	public boolean checkProperties(ConnectorProperties properties, ConnectorPluginProperties pluginProperties, Connector.Mode mode, String transportName, boolean highlight) {
		boolean valid = true;
		SSLSettingsProperties sslProps = (SSLSettingsProperties) pluginProperties;

		if (sslProps == null) {
			return true;
		}

		// A failed validate for the mode paints the configure button in the invalid colour, and
		// resetInvalidProperties later clears it back to the default background.
		if (!sslProps.validate(mode)) {
			configureSslButton.setBackground(UIConstants.INVALID_COLOR);
			valid = false;
		}

		return valid;
	}

	@Override
	public void resetInvalidProperties() {
		configureSslButton.setBackground(null);
	}

	@Override
	public Component[][] getLayoutComponents() {
		// Returns an empty array with no rows instead of null.
		return new Component[0][0];
	}

	@Override
	public void setLayoutComponentsEnabled(boolean enabled) {

	}

	private void initComponents() {

		labelEnableSsl = new JLabel();
		rbEnableSslYes = new MirthRadioButton();
		rbEnableSslNo = new MirthRadioButton();
		configureSslButton = new JButton(new ImageIcon(Frame.class.getResource("images/wrench.png")));

		setBackground(Color.WHITE);

		labelEnableSsl.setText("Enable:");

		rbEnableSslYes.setBackground(Color.WHITE);
		rbEnableSslYes.setText("Yes");
		rbEnableSslYes.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				rbEnableSslYesActionPerformed(evt);
			}
		});

		rbEnableSslNo.setBackground(Color.WHITE);
		rbEnableSslNo.setText("No");
		rbEnableSslNo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				rbEnableSslNoActionPerformed(evt);
			}
		});

		configureSslButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				configureSslButtonActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// One row holding the label, Yes, No and the configure button, with a stretching gap at
		// the right end.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addGap(0, 0, 0).addComponent(labelEnableSsl).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(rbEnableSslYes, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(rbEnableSslNo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(configureSslButton).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		// Vertically, a fixed 7-pixel top gap, then all four components aligned on their
		// baselines, with the Yes radio held at exactly 21 pixels high.
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addGap(7, 7, 7).addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(labelEnableSsl).addComponent(rbEnableSslYes, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE).addComponent(rbEnableSslNo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(configureSslButton)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
	}

	private void rbEnableSslNoActionPerformed(ActionEvent evt) {
		enableSsl(false);
	}

	private void rbEnableSslYesActionPerformed(ActionEvent evt) {
		enableSsl(true);
	}

	private void configureSslButtonActionPerformed(ActionEvent evt) {
		// Passes the working instance, the same one getProperties returns, along with the stored
		// mode and transport name.
		SSLSettingsDialogFactory.createSSLSettingsDialog(PlatformUI.MIRTH_FRAME, sslSettingsProperties, mode, transportName);
	}

	private JButton configureSslButton;
	private JLabel labelEnableSsl;
	private MirthRadioButton rbEnableSslNo;
	private MirthRadioButton rbEnableSslYes;

}
