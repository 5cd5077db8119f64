/*
 * Shows the Certificate Manager settings tab: a toolbar that opens monitoring, alert and inventory
 * dialogs, and two sub-panels for own and trusted certificates that share one detail dialog.
 * doRefresh fetches the plugin's properties from the server on a SwingWorker, then setProperties
 * wraps them in a single CertificateManagerProperties that both sub-panels receive. After a
 * refresh, the alerts dialog may open by itself, at most once while the static flag stays set.
 * Backup writes the server's certificate properties as one named zip entry in a .bin file, and
 * restore reads that same entry back, sends it to the server and redisplays it.
 */
package com.dorreto.ssl.client.certificate;

import com.dorreto.ssl.client.dialog.CertAlertsDashboardDialog;
import com.dorreto.ssl.client.dialog.CertificateInventoryDialog;
import com.dorreto.ssl.client.dialog.CertificateMonitoringConfigDialog;
import com.dorreto.ssl.client.dialog.DetailCertificateDialog;
import com.dorreto.ssl.client.service.SSLManagerServiceClient;
import com.dorreto.ssl.client.util.FileChooser;
import com.dorreto.ssl.shared.model.CertificateExpirationSnapshot;
import com.dorreto.ssl.shared.model.CertificateManagerProperties;
import com.dorreto.ssl.shared.utilities.other.JsonUtils;
import com.mirth.connect.client.ui.AbstractSettingsPanel;
import com.mirth.connect.client.ui.Frame;
import com.mirth.connect.client.ui.PlatformUI;
import com.mirth.connect.client.ui.UIConstants;
import com.mirth.connect.plugins.SettingsPanelPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main settings panel for the Certificate Manager plugin.
 */
public class CertificateManagerPanel extends AbstractSettingsPanel {

	private static final Logger logger = LogManager.getLogger(CertificateManagerPanel.class);

	/**
	 * Static, so once any instance sets it, no later panel in the same class loader opens the
	 * alerts dialog automatically.
	 */
	private static boolean alertsDialogShownThisSession = false;

	private SettingsPanelPlugin plugin = null;
	/**
	 * One instance is handed to both sub-panels, so they share the same detail dialog.
	 */
	private DetailCertificateDialog detailCertificateDialog;
	private CertificateManagerProperties certificateManagerProperties;

	private MyCertificatePanel myCertificatePanel;
	private TrustedCertificatePanel trustedCertificatePanel;

	private final Frame parent;

	public CertificateManagerPanel(String tabName, CertificateManagerPlugin plugin) {
		super(tabName);
		this.plugin = plugin;
		parent = PlatformUI.MIRTH_FRAME;

		// This must come before initComponents, because both sub-panels take this dialog in their
		// constructors and would otherwise receive null.
		detailCertificateDialog = new DetailCertificateDialog(this);

		initComponents();
		initLayout();

		addTask("backupCertificates", "Backup", "Backup all certificates to a local bin file.", "",
				new ImageIcon(Frame.class.getResource("images/report_disk.png")));
		addTask("restoreCertificates", "Restore",
				"Restore all certificates from a local bin file. This will overwrite all certificates currently stored on the server.",
				"", new ImageIcon(Frame.class.getResource("images/report_go.png")));
		setVisibleTasks(2, 3, true);
		// The frame can be null while the panel is being built, so the call is guarded. Save stays
		// off because doSave does nothing.
		if (getFrame() != null) {
			getFrame().setSaveEnabled(false);
		}
	}

	private void initComponents() {
		setBackground(UIConstants.BACKGROUND_COLOR);

		myCertificatePanel = new MyCertificatePanel(detailCertificateDialog);
		myCertificatePanel.setBackground(getBackground());
		myCertificatePanel.setBorder(BorderFactory.createTitledBorder("My Certificates"));

		trustedCertificatePanel = new TrustedCertificatePanel(detailCertificateDialog);
		trustedCertificatePanel.setBackground(getBackground());
		trustedCertificatePanel.setBorder(BorderFactory.createTitledBorder("Trusted Certificates"));
	}

	private void initLayout() {
		setLayout(new MigLayout("insets 12, novisualpadding, hidemode 3, fill", "", "[][][][grow]"));

		// Toolbar row with monitoring buttons
		JPanel toolbarPanel = new JPanel(new MigLayout("insets 0, fillx", "[grow][]", "[]"));
		toolbarPanel.setBackground(getBackground());

		JButton monitoringConfigBtn = new JButton("Certificate Monitoring Settings");
		monitoringConfigBtn.addActionListener(e -> openMonitoringConfigDialog());

		JButton alertsBtn = new JButton("View Alerts");
		alertsBtn.addActionListener(e -> openAlertsDialog());

		JButton inventoryBtn = new JButton("Certificate Inventory");
		inventoryBtn.addActionListener(e -> openInventoryDialog());

		// The empty growing label takes the spare width and pushes the buttons to the right, and
		// the shared "sg buttons" size group gives all three the same size.
		toolbarPanel.add(new JLabel(), "growx");
		toolbarPanel.add(monitoringConfigBtn, "sg buttons");
		toolbarPanel.add(alertsBtn, "sg buttons");
		toolbarPanel.add(inventoryBtn, "sg buttons");

		add(toolbarPanel, "growx, wrap");
		// sx makes the panel span the remaining columns, and trusted certificates start on a new
		// row that takes the extra space.
		add(myCertificatePanel, "growx, sx");
		add(trustedCertificatePanel, "newline, grow, pushx");
	}

	private void openMonitoringConfigDialog() {
		CertificateMonitoringConfigDialog dialog = new CertificateMonitoringConfigDialog(parent);
		dialog.setVisible(true);
	}

	private void openAlertsDialog() {
		CertAlertsDashboardDialog dialog = new CertAlertsDashboardDialog(parent);
		dialog.setVisible(true);
	}

	private void openInventoryDialog() {
		CertificateInventoryDialog dialog = new CertificateInventoryDialog(parent);
		dialog.setVisible(true);
	}

	@Override
	public void doRefresh() {
		// A true result ends the refresh before any background work starts.
		if (PlatformUI.MIRTH_FRAME.alertRefresh()) {
			return;
		}

		final String workingId = getFrame().startWorking("Loading " + getTabName() + "...");
		// Final so the worker can fill it in the background and done() can read it afterwards.
		final Properties serverProperties = new Properties();

		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

			@Override
			public Void doInBackground() {
				try {
					Properties propertiesFromServer = plugin.getPropertiesFromServer();
					// A null answer leaves the properties empty, and done() still pushes that
					// empty set to the sub-panels.
					if(propertiesFromServer!=null){
						serverProperties.putAll(propertiesFromServer);
					}
				} catch (Exception e) {
					// The error is reported, but done() still runs with whatever was collected,
					// which may be nothing.
					getFrame().alertThrowable(getFrame(), e);
				}

				return null;
			}

			@Override
			public void done() {
				// done() runs on the event dispatch thread, where the Swing sub-panels may be
				// updated.
				setProperties(serverProperties);
				getFrame().stopWorking(workingId);
				getFrame().setSaveEnabled(false);

				// Open the alerts dialog once per session when there are alerts
				if (!alertsDialogShownThisSession && SSLManagerServiceClient.getInstance().isCertificateMonitoringDashboardEnabled()) {
					try {
						String response = SSLManagerServiceClient.getInstance().getCertificateAlerts();
						List<CertificateExpirationSnapshot> alerts = JsonUtils.fromJsonList(response, CertificateExpirationSnapshot.class);
						if (alerts != null && !alerts.isEmpty()) {
							// The flag is set before the dialog is scheduled, so a second refresh
							// arriving before it appears does not queue another one.
							alertsDialogShownThisSession = true;
							// invokeLater defers opening until done() has returned and the working
							// indicator has stopped.
							SwingUtilities.invokeLater(() -> openAlertsDialog());
						}
					} catch (Exception e) {
						// A failed alert check is only logged at debug level and does not affect
						// the loaded properties.
						logger.debug("Could not check alerts for auto-open", e);
					}
				}
			}
		};

		worker.execute();
	}

	@Override
	public boolean doSave() {
		// Nothing is saved from this tab; the tab changes the server only through restore.
		return false;
	}

	@Override
	public void setProperties(Properties properties) {
		// Each call builds a fresh wrapper, and both sub-panels receive that same instance.
		certificateManagerProperties = new CertificateManagerProperties(properties);
		myCertificatePanel.setProperties(certificateManagerProperties);
		trustedCertificatePanel.setProperties(certificateManagerProperties);
	}

	public TrustedCertificatePanel getTrustedCertificatePanel() {
		return trustedCertificatePanel;
	}

	public void backupCertificates() {
		//prepare to save the zip file
		Date currentDate = new Date();
		// The name has minute resolution, so two backups in the same minute propose the same
		// default file name.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
		String dateString = formatter.format(currentDate);

		String defaultFileName ="certificates_backup_" + dateString + ".bin";
		// A null result means the user cancelled, and nothing is written.
		File backupFile = new FileChooser().createFileForExport(parent, defaultFileName, "bin");

		if (backupFile != null) {
			ZipOutputStream zipOutputStream = null;
			try {
				Properties props = SSLManagerServiceClient.getInstance().backupCertificateManager();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Properties.store writes ISO-8859-1 text with escapes, which Properties.load in
				// restoreCertificates reads back.
				props.store(baos, null);

				byte[] byteArray = baos.toByteArray();

				zipOutputStream = new ZipOutputStream(new FileOutputStream(backupFile));
				// restoreCertificates looks up exactly this entry name, so the two must stay
				// equal.
				ZipEntry zipEntry = new ZipEntry("CertificateManagerProperties"); // Name of the file inside the zip
				zipEntry.setSize(byteArray.length);

				zipOutputStream.putNextEntry(zipEntry);
				zipOutputStream.write(byteArray);
				zipOutputStream.closeEntry();
				// Closing writes the zip central directory, so a failure there is reported before
				// any success.
				zipOutputStream.close();
				showInformation("Successfully backup certificates to " + backupFile.getName());

			} catch (Exception e) {
				showError("Failed to backup certificates. Error: " + e.getMessage());
			} finally {
				// This closes the stream when an earlier step threw before the explicit close.
				IOUtils.closeQuietly(zipOutputStream);
			}
		}
	}

	public void restoreCertificates() {
		JFileChooser importFileChooser = new JFileChooser();
		importFileChooser.setFileFilter(new FileNameExtensionFilter("Binary files", "bin"));
		// When the remembered directory does not exist, the chooser keeps its own default
		// directory.
		File currentDir = new File(Frame.userPreferences.get("currentDirectory", ""));
		if (currentDir.exists()) {
			importFileChooser.setCurrentDirectory(currentDir);
		}
		if (importFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			File file = importFileChooser.getSelectedFile();
			Properties props = new Properties();
			ZipInputStream zis = null;
			try {
				FileInputStream fis = new FileInputStream(file);
				zis = new ZipInputStream(fis);

				ZipEntry zipEntry;
				boolean found = false;
				// Other entries are skipped, and the break stops at the first entry with the
				// expected name.
				while ((zipEntry = zis.getNextEntry()) != null) {
					if ("CertificateManagerProperties".equals(zipEntry.getName())) {
						byte[] buffer = new byte[1024];
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						int length;
						// read returns -1 at the end of the entry, which ends the loop. A
						// 1024-byte buffer is reused for each chunk.
						while ((length = zis.read(buffer)) > 0) {
							baos.write(buffer, 0, length);
						}
						ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
						props.load(bais);
						zis.closeEntry();
						found = true;

						break;
					}
				}
				// A file that is no backup restores nothing, so the stored certificates stay.
				if (!found) {
					throw new ZipException(file.getName() + " is not a certificates backup.");
				}

				// The server is overwritten before the panels change, so if this call throws, the
				// panels keep showing the old certificates.
				SSLManagerServiceClient.getInstance().restoreCertificateManager(props);

				// The panels show the restored properties directly, without fetching them from the
				// server again.
				setProperties(props);

				showInformation("Successfully imported certificates backup into the server.");
			} catch (Exception e) {
				showError("Failed to import certificates. Error: " + e.getMessage());
			} finally {
				IOUtils.closeQuietly(zis);
			}
		}
	}

	private void notImplementYet() {
		PlatformUI.MIRTH_FRAME.alertInformation(parent, "Not implement yet!");
	}

	private void showInformation(String msg) {
		PlatformUI.MIRTH_FRAME.alertInformation(parent, msg);
	}

	private void showError(String err) {
		PlatformUI.MIRTH_FRAME.alertError(parent, err);
	}
}
