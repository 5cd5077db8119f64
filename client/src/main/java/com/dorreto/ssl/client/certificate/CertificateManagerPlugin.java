package com.dorreto.ssl.client.certificate;

import com.dorreto.ssl.client.license.LicenseHelpPanel;
import com.dorreto.ssl.client.service.SSLManagerServiceClient;
import com.mirth.connect.client.ui.AbstractSettingsPanel;
import com.mirth.connect.plugins.SettingsPanelPlugin;

/**
 * Client settings panel plugin for the Certificate Manager.
 *
 */
public class CertificateManagerPlugin extends SettingsPanelPlugin {

	private final String TAB_NAME = "Certificate Manager";
	private CertificateManagerPanel settingPanel = null;

	//the settings panel is only created if the license check passes
	public CertificateManagerPlugin(String name) {
		super(name);
		if (SSLManagerServiceClient.getInstance().licenseCheck()) {
			settingPanel = new CertificateManagerPanel(TAB_NAME, this);
		}
	}

	/**
	 * @return the settings panel, or a license help panel if the license check failed
	 */
	public AbstractSettingsPanel getSettingsPanel() {
		return settingPanel != null ? settingPanel : new LicenseHelpPanel(TAB_NAME);
	}

	@Override
	public String getPluginPointName() {
		return "SSL Settings";
	}

	@Override
	public void start() {

	}

	@Override
	public void stop() {

	}

	@Override
	public void reset() {

	}

}
