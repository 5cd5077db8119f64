/*
 * Exercises the certificate monitoring dialogs of the Swing client against the settings servlet
 * running in the same process. setUp starts a local SMTP server and points the server's SMTP
 * settings at it. It then builds three keystores: one certificate expiring in 10 days, one already
 * expired, and one valid certificate placed in a truststore. Two channels reference them, and the
 * Certificate Manager panel is created on the event thread. Every test first stores a monitoring
 * config, opens a dialog through a toolbar button of that one shared panel, and then polls label
 * text read on the event thread until it matches. Buttons that may open a modal window are pressed
 * without waiting, and any dialogs left showing are disposed after each test.
 */
package com.dorreto.ssl.client.dialog.monitoring;

import static com.dorreto.ssl.client.ClientBehindLicence.click;
import static com.dorreto.ssl.client.ClientBehindLicence.dialog;
import static com.dorreto.ssl.client.ClientBehindLicence.find;
import static com.dorreto.ssl.client.ClientBehindLicence.later;
import static com.dorreto.ssl.client.ClientBehindLicence.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorreto.ssl.client.ClientBehindLicence;
import com.dorreto.ssl.client.certificate.CertificateManagerPanel;
import com.dorreto.ssl.client.certificate.CertificateManagerPlugin;
import com.dorreto.ssl.server.BehindLicence;
import com.dorreto.ssl.server.service.SSLManagerService;
import com.dorreto.ssl.shared.interfaces.SSLSettingsServletInterface;
import com.dorreto.ssl.shared.model.CertificateInfo;
import com.dorreto.ssl.shared.model.CertificateMonitoringConfig;
import com.dorreto.ssl.shared.model.CertificateMonitoringConfig.NotificationMethod;
import com.dorreto.ssl.shared.model.KeyStoreInfo;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.mirth.connect.client.ui.PlatformUI;
import com.mirth.connect.client.ui.UIConstants;
import com.mirth.connect.client.ui.components.MirthTimePicker;
import com.mirth.connect.donkey.model.channel.ConnectorProperties;
import com.mirth.connect.model.Channel;
import com.mirth.connect.model.Connector;
import com.mirth.connect.model.Connector.Mode;
import com.mirth.connect.plugins.ssl.SSLSettingsProperties;
import com.mirth.connect.server.controllers.ConfigurationController;
import com.mirth.connect.server.controllers.ControllerFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The monitoring dialogs opened from the Certificate Manager tab's toolbar, and the alerts the tab
 * opens on refresh, against the servlet in this process, over channels using a valid, an expiring and
 * an expired certificate.
 */
class MonitoringDialogsTest {
    /**
     * Used to write the SMTP settings in setUp and to unset and restore the SMTP host.
     */
    private static final ConfigurationController SETTINGS = ControllerFactory.getFactory().createConfigurationController();
    private static final String SETTINGS_TITLE = "Certificate Expiration Monitoring";
    private static final String ALERTS_TITLE = "SSL Certificate Expiration Alerts";
    /**
     * mon-old ends 2 days ago and counts as expired. mon-soon ends in 10 days, inside the 30-day
     * threshold the settings form shows by default, so it counts as expiring. mon-good, at 365
     * days, is in neither count.
     */
    private static final String COUNTS = "[1] certificate expired and [1] certificate expiring soon";
    private static SSLSettingsServletInterface api;
    private static GreenMail smtp;
    private static CertificateManagerPanel panel;

    @BeforeAll
    static void setUp() throws Exception {
        api = ClientBehindLicence.load().mirthClient.getServlet(SSLSettingsServletInterface.class);
        // Port 0 with dynamicPort lets the server pick a free port, which is read back on the next
        // call.
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        SETTINGS.setSmtpSettings("127.0.0.1", smtp.getSmtp().getPort(), "ssl@localhost", null, null);
        // Validity is given in days from now: -1..10 is expiring, -30..-2 is expired, and -1..365
        // is valid.
        KeyStoreInfo soon = store("mon-soon", "soon", -1, 10);
        KeyStoreInfo old = store("mon-old", "old", -30, -2);
        // The valid certificate is only reachable through this truststore, which later shows in
        // the inventory as alias cert0.
        String trust = BehindLicence.truststoreWith("mon-trust", BehindLicence.certificate(store("mon-good", "good", -1, 365), "good"));
        // Billing's source uses mon-soon plus the truststore and its destination uses mon-old.
        // Lab's source also uses mon-soon, so mon-soon is used by two channels and mon-old by one.
        ControllerFactory.getFactory().createChannelController().putChannel(new Channel("bill", "Billing",
                connector(0, Mode.SOURCE, soon, "soon", trust), List.of(connector(1, Mode.DESTINATION, old, "old", null))));
        ControllerFactory.getFactory().createChannelController().putChannel(new Channel("lab", "Lab",
                connector(0, Mode.SOURCE, soon, "soon", null), List.of()));
        // Swing components are created on the event thread, like every other read or change of
        // them in this class.
        onEdt(() -> panel = new CertificateManagerPanel("Certificate Manager", new CertificateManagerPlugin("SSL Settings")));
    }

    /**
     * Disposing dialogs still showing keeps a modal window from one test from blocking the next.
     */
    @AfterEach
    void closeWindows() throws Exception {
        onEdt(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    window.dispose();
                }
            }
        });
    }

    @AfterAll
    static void tearDown() throws Exception {
        // Turns monitoring off, removes the channels, unsets the SMTP host and stops the mail
        // server, undoing what setUp changed on the shared server.
        configure(false);
        ControllerFactory.getFactory().createChannelController().clearChannels();
        SETTINGS.saveProperty("smtp", "host", null);
        smtp.stop();
    }

    @Test
    void settingsLoadTheServerConfigAndSaveItForTheScheduler() throws Exception {
        // Starts from a default config, so the form loads with monitoring off and a threshold of
        // 30.
        api.setCertificateMonitoringConfig(new CertificateMonitoringConfig().toJson());
        // After second 50, waits 10 seconds so the minute put in the time picker below and the
        // save fall in the same minute. The last assertion waits for a scan started after the
        // save.
        if (LocalTime.now().getSecond() > 50) {
            Thread.sleep(10_000);
        }
        JDialog d = open("Certificate Monitoring Settings", SETTINGS_TITLE);
        // The threshold reads 30 only once the dialog has filled the form from the server.
        until(() -> "30".equals(threshold(d).getText()));
        assertFalse(checkBox(d, "Enable certificate expiration monitoring").isSelected());
        long before = System.currentTimeMillis();
        onEdt(() -> {
            checkBox(d, "Enable certificate expiration monitoring").doClick();
            checkBox(d, "Dashboard alerts").doClick();
            threshold(d).setText("20");
            // A 12-hour time with an AM/PM marker, such as "03:07 PM", taken from the current
            // clock.
            find(d, MirthTimePicker.class, p -> true).setDate(new SimpleDateFormat("hh:mm aa").format(new Date()));
            newEmail(d).setText("ops@mail.test");
        });
        // Uses click rather than press: with a valid address no alert opens, so waiting for the
        // click is fine.
        click(d, "+ Add Recipient");
        // Save shows a modal confirmation, so it must not block this thread.
        press(d, "Save");
        assertEquals("Configuration saved successfully.", alert());
        until(() -> !d.isShowing());

        CertificateMonitoringConfig saved = CertificateMonitoringConfig.fromJson(api.getCertificateMonitoringConfig());
        assertTrue(saved.isEnabled());
        assertEquals(20, saved.getWarningThresholdDays());
        assertEquals(List.of("ops@mail.test"), saved.getEmailRecipients());
        assertEquals(List.of(NotificationMethod.DASHBOARD), saved.getNotificationMethods());
        // Proves a scan ran after the save, meaning the saved settings were acted on by the
        // server.
        until(() -> api.getLastScanTime() != null && api.getLastScanTime().getTime() >= before);
    }

    @Test
    void invalidFormIsNotSaved() throws Exception {
        configure(false);
        String stored = api.getCertificateMonitoringConfig();
        JDialog d = open("Certificate Monitoring Settings", SETTINGS_TITLE);
        until(() -> "30".equals(threshold(d).getText()));
        // The dialog rejects this address, whose domain has no dot, with an alert, so the next
        // press must not wait.
        onEdt(() -> newEmail(d).setText("ops@nowhere"));
        press(d, "+ Add Recipient");
        assertEquals("Please enter a valid email address.", alert());

        // Triggers three errors together: threshold 0; monitoring and Email notifications switched
        // on with no recipients; and the alert-page link on with a URL field, found by its
        // tooltip, holding only a space.
        onEdt(() -> {
            threshold(d).setText("0");
            checkBox(d, "Enable certificate expiration monitoring").doClick();
            checkBox(d, "Email notifications").doClick();
            checkBox(d, "Include alert page link in email").doClick();
            find(d, JTextField.class, f -> "e.g. https://your-server:8443".equals(f.getToolTipText())).setText(" ");
        });
        press(d, "Save");
        String error = alert();
        // All three messages arrive in a single alert.
        assertTrue(error.contains("Warning threshold must be greater than 0.")
                && error.contains("You must add at least one email recipient when Email notifications is selected.")
                && error.contains("Server URL is required when 'Include alert page link' is enabled."), error);
        assertEquals(UIConstants.INVALID_COLOR, threshold(d).getBackground());
        // A non-numeric threshold gives its own message instead of the range error.
        onEdt(() -> threshold(d).setText("x"));
        press(d, "Save");
        assertTrue(alert().startsWith("Warning threshold must be a valid number."));
        // A failed save leaves the dialog open and the stored config byte for byte as it was.
        assertTrue(d.isShowing());
        assertEquals(stored, api.getCertificateMonitoringConfig());
    }

    @Test
    void testEmailReachesTheLocalSmtpServerOrShowsTheServerError() throws Exception {
        configure(false);
        // Empties the mailboxes so that message index 0 below is the one this test sends.
        smtp.purgeEmailFromAllMailboxes();
        JDialog d = open("Certificate Monitoring Settings", SETTINGS_TITLE);
        until(() -> "30".equals(threshold(d).getText()));
        // With no recipients added, Test Email is refused before anything is sent.
        press(d, "Test Email");
        assertEquals("Please add at least one email recipient.", alert());

        onEdt(() -> newEmail(d).setText("ops@mail.test"));
        click(d, "+ Add Recipient");
        assertEquals("Test email sent successfully.", sendTestEmail(d));
        // Waits up to 5 seconds for exactly one message to arrive.
        assertTrue(smtp.waitForIncomingEmail(5_000, 1));
        assertEquals("SSL Settings Plugin Test Email", smtp.getReceivedMessages()[0].getSubject());

        // With the host unset, the server reports that SMTP is not configured. The finally block
        // restores the host for later tests.
        SETTINGS.saveProperty("smtp", "host", null);
        try {
            String error = sendTestEmail(d);
            assertTrue(error.startsWith("<html>SMTP is not configured on this server."), error);
        } finally {
            SETTINGS.saveProperty("smtp", "host", "127.0.0.1");
        }
    }

    @Test
    void checkAllNowFromTheSettingsCountsTheAlertsAndLeadsToThem() throws Exception {
        configure(true, NotificationMethod.DASHBOARD);
        JDialog d = open("Certificate Monitoring Settings", SETTINGS_TITLE);
        // The checkbox becomes selected only after the enabled config has loaded into the form.
        until(() -> checkBox(d, "Enable certificate expiration monitoring").isSelected());
        press(d, "Check All Now");
        JDialog check = dialog("Checking Certificates", null);
        until(() -> text(check).contains(COUNTS));
        // View Alerts closes the settings dialog and opens the alerts dialog.
        press(check, "View Alerts");
        JDialog alerts = dialog(ALERTS_TITLE, null);
        until(() -> !d.isShowing() && text(alerts).contains(COUNTS));
    }

    @Test
    void checkNowSavesUnsavedEditsFirstAndIsRefusedWhenMonitoringIsOff() throws Exception {
        configure(true, NotificationMethod.DASHBOARD);
        JDialog d = open("Certificate Monitoring Settings", SETTINGS_TITLE);
        until(() -> checkBox(d, "Enable certificate expiration monitoring").isSelected());
        // An unsaved edit makes Check All Now ask whether to save first.
        onEdt(() -> threshold(d).setText("20"));
        press(d, "Check All Now");
        press(dialog("Unsaved Changes", null), "Save & Check");
        JDialog check = dialog("Checking Certificates", null);
        until(() -> text(check).contains(COUNTS));
        // Shows the edited threshold was stored before the check ran.
        assertEquals(20, CertificateMonitoringConfig.fromJson(api.getCertificateMonitoringConfig()).getWarningThresholdDays());
        closeWindows();

        JDialog alerts = open("View Alerts", ALERTS_TITLE);
        until(() -> text(alerts).contains("Last checked: "));
        press(alerts, "Check All Now");
        JDialog fromAlerts = dialog("Checking Certificates", null);
        until(() -> text(fromAlerts).contains(COUNTS));
        // When the check starts from the alerts dialog, the progress dialog offers no View Alerts
        // button.
        assertNull(find(fromAlerts, AbstractButton.class, b -> "View Alerts".equals(b.getText())));
        closeWindows();

        // With monitoring off, the check is refused inside the progress dialog.
        configure(false);
        JDialog inventory = open("Certificate Inventory", "SSL Certificate Inventory");
        press(inventory, "Check All Now");
        JDialog refused = dialog("Checking Certificates", null);
        until(() -> text(refused).contains("❌ Certificate monitoring is disabled."));
    }

    @Test
    void alertsShowTheExpiredAndExpiringCertificatesByCertificateAndByChannel() throws Exception {
        configure(true, NotificationMethod.DASHBOARD);
        api.performCertificateCheck();
        // Builds the same timestamp text the dialog shows, from the server's last scan time.
        String lastChecked = "Last checked: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(api.getLastScanTime());
        JDialog d = open("View Alerts", ALERTS_TITLE);
        until(() -> text(d).contains(lastChecked) && text(d).contains(COUNTS));
        JTabbedPane tabs = find(d, JTabbedPane.class, t -> true);
        String byCertificate = edt(() -> text((Container) tabs.getComponentAt(0)));
        // Within the by-certificate tab, the expired certificate comes before the expiring one.
        assertTrue(byCertificate.indexOf("\nCN=old.test\n") < byCertificate.indexOf("\nCN=soon.test\n"), byCertificate);
        // Source connectors are listed as Server and destinations as Client, each followed by
        // keystore name and alias.
        assertTrue(byCertificate.contains("Used by 1 channel\n  • Billing (Client — mon-old / old)\n"), byCertificate);
        assertTrue(byCertificate.contains("Used by 2 channels\n  • Billing (Server — mon-soon / soon)\n  • Lab (Server — mon-soon / soon)\n"), byCertificate);
        // The valid truststore certificate is not part of the alerts.
        assertFalse(byCertificate.contains("good.test"));
        String byChannel = edt(() -> text((Container) tabs.getComponentAt(1)));
        assertTrue(byChannel.indexOf("\nBilling\n") < byChannel.indexOf("\nLab\n"), byChannel);
        assertTrue(byChannel.contains("\nCN=old.test  (EXPIRED ") && byChannel.contains("\nCN=soon.test  ("), byChannel);
    }

    @Test
    void tabRefreshOpensTheAlertsOnceASessionWhenTheDashboardNotificationIsOn() throws Exception {
        // With only the event log chosen, a refresh must not open the alerts.
        configure(true, NotificationMethod.EVENT_LOG);
        api.performCertificateCheck();
        assertFalse(refreshOpensAlerts());
        configure(true, NotificationMethod.DASHBOARD);
        // The first refresh with dashboard alerts on opens the dialog. After it is closed, a
        // further refresh does not reopen it.
        assertTrue(refreshOpensAlerts());
        closeWindows();
        assertFalse(refreshOpensAlerts());
    }

    @Test
    void inventoryListsEverySnapshotAndExportsTheVisibleRows() throws Exception {
        configure(true, NotificationMethod.DASHBOARD);
        api.performCertificateCheck();
        JDialog d = open("Certificate Inventory", "SSL Certificate Inventory");
        // Three certificates: the two keystore ones, with mon-soon counted once despite its two
        // channels, and the truststore one.
        until(() -> text(d).contains("Showing 3 of 3 certificates  |  Expiring Soon: 1  |  Expired: 1"));
        List<String> csv = export(d);
        assertEquals("Certificate,Alias,Type,Store Name,Expires,Days Left,Status,Channels", csv.get(0));
        // A header line plus one line per visible row.
        assertEquals(4, csv.size());
        // The last field is the channel count: mon-soon is used by Billing and Lab.
        assertTrue(csv.stream().anyMatch(l -> l.startsWith("CN=soon.test,soon,Keystore,mon-soon,") && l.endsWith(",Expiring Soon,2")), csv.toString());
    }

    @Test
    void inventoryFiltersSearchesAndShowsRowDetails() throws Exception {
        configure(true, NotificationMethod.DASHBOARD);
        api.performCertificateCheck();
        JDialog d = open("Certificate Inventory", "SSL Certificate Inventory");
        JTable table = find(d, JTable.class, t -> true);
        until(() -> table.getRowCount() == 3);
        // The two filter combos are told apart by their selected item when the dialog opens.
        JComboBox<?> status = find(d, JComboBox.class, c -> "All".equals(c.getSelectedItem()));
        JComboBox<?> type = find(d, JComboBox.class, c -> "All Types".equals(c.getSelectedItem()));

        onEdt(() -> status.setSelectedItem("Expired"));
        assertEquals(List.of("old"), aliases(table));
        assertTrue(edt(() -> text(d)).contains("Showing 1 of 3 certificates  |  Expiring Soon: 0  |  Expired: 1"));
        List<String> csv = export(d);
        assertEquals(2, csv.size());
        assertTrue(csv.get(1).startsWith("CN=old.test,old,Keystore,mon-old,"), csv.get(1));

        onEdt(() -> {
            status.setSelectedItem("All");
            type.setSelectedItem("Truststore");
        });
        // Only the truststore certificate remains, under the alias the truststore helper gave it.
        assertEquals(List.of("cert0"), aliases(table));
        assertEquals("Valid", edt(() -> table.getValueAt(0, 6)));

        onEdt(() -> {
            type.setSelectedItem("All Types");
            // The search field is the one with 20 columns. "LAB" matches the Lab channel
            // regardless of case, and only mon-soon is used there.
            find(d, JTextField.class, f -> f.getColumns() == 20).setText("LAB");
            // Selecting the row fills the detail labels checked below.
            table.setRowSelectionInterval(0, 0);
        });
        assertEquals(List.of("soon"), aliases(table));
        String detail = edt(() -> text(d));
        assertTrue(detail.contains("\nSubject: CN=soon.test") && detail.contains(
                "\nUsed by 2 channels:\n  • Billing (Server — mon-soon / soon)\n  • Lab (Server — mon-soon / soon)\n"), detail);
    }

    private static void configure(boolean enabled, NotificationMethod... methods) throws Exception {
        CertificateMonitoringConfig config = new CertificateMonitoringConfig();
        config.setEnabled(enabled);
        // Sets the daily check 12 hours ahead, keeping a scheduled scan away from the test run; at
        // 09:15 it becomes 21:15.
        config.setDailyCheckTime(LocalTime.now().plusHours(12).format(DateTimeFormatter.ofPattern("HH:mm")));
        config.setNotificationMethods(new ArrayList<>(List.of(methods)));
        config.setServerUrl("http://127.0.0.1:8443");
        api.setCertificateMonitoringConfig(config.toJson());
    }

    /** A keystore with one certificate CN=&lt;alias&gt;.test valid from fromDay to toDay (days from now). */
    private static KeyStoreInfo store(String name, String alias, int fromDay, int toDay) throws Exception {
        // The certificate is self-signed, since subject and issuer are the same name. Its dates
        // are now plus the day offsets times BehindLicence.DAY.
        SSLManagerService service = SSLManagerService.getInstance();
        String uid = service.createKeystore(name, "JKS", "storepass").getUid();
        long now = System.currentTimeMillis();
        service.createCertificate(uid, new CertificateInfo(alias, "CN=" + alias + ".test,O=Test", "CN=" + alias + ".test,O=Test",
                new Date(now + fromDay * BehindLicence.DAY), new Date(now + toDay * BehindLicence.DAY), "RSA", "2048",
                "SHA256withRSA", "keypass", new String[] {"localhost"}));
        return service.getKeystoreByUid(uid);
    }

    /**
     * The keystore comes from the system store by uid and alias. The truststore comes from the
     * system store only when a uid is given, and is otherwise left off.
     */
    private static Connector connector(int metaDataId, Mode mode, KeyStoreInfo keys, String alias, String truststoreUid) {
        SSLSettingsProperties ssl = new SSLSettingsProperties();
        ssl.setSslEnabled(true);
        ssl.setKeystoreSettingFromSystem(true);
        ssl.setKeystoreUid(keys.getUid());
        ssl.setMyCertificateAlias(alias);
        ssl.setTruststoreSettingFromSystem(truststoreUid != null);
        ssl.setTruststoreUid(truststoreUid);
        // Source connectors are HTTP Listeners and destinations HTTP Senders, which the dialogs
        // show as Server and Client.
        return new Connector(metaDataId, mode == Mode.SOURCE ? "Listener" : "Sender", mode,
                mode == Mode.SOURCE ? "HTTP Listener" : "HTTP Sender", new ConnectorProperties(ssl));
    }

    private static JDialog open(String toolbarButton, String title) throws Exception {
        // Toolbar actions open modal dialogs, so the press returns at once and the dialog is then
        // awaited by its title.
        press(panel, toolbarButton);
        return dialog(title, null);
    }

    /** Presses the button without waiting, as its action may show a modal dialog. */
    private static void press(Container container, String text) {
        AbstractButton button = find(container, AbstractButton.class, b -> text.equals(b.getText()));
        // Fails with the button text when no such button exists, instead of a bare null error on
        // the click.
        assertNotNull(button, text);
        later(button::doClick);
    }

    /** Closes the modal alert the frame shows on the event thread and returns its message. */
    private static String alert() throws Exception {
        // Alerts are titled with the main frame's title, so that title finds them.
        JDialog d = dialog(PlatformUI.MIRTH_FRAME.getTitle(), null);
        String message = String.valueOf(find(d, JOptionPane.class, p -> true).getMessage());
        onEdt(d::dispose);
        return message;
    }

    private static String sendTestEmail(JDialog settings) throws Exception {
        press(settings, "Test Email");
        JDialog progress = dialog("Sending Test Email", null);
        // The Close button appears only once the send has finished, whether it succeeded or
        // failed.
        until(() -> find(progress, AbstractButton.class, b -> "Close".equals(b.getText())) != null);
        // The status is the text of the first label in the progress dialog.
        String status = edt(() -> find(progress, JLabel.class, l -> true).getText());
        click(progress, "Close");
        return status;
    }

    private static List<String> export(JDialog inventory) throws Exception {
        File file = Files.createTempFile("inventory", ".csv").toFile();
        press(inventory, "Export CSV");
        // The export opens a file chooser in a dialog titled Save. Choosing the temp file there
        // writes the CSV to it.
        JFileChooser chooser = find(dialog("Save", null), JFileChooser.class, c -> true);
        onEdt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        assertEquals("Export complete: " + file.getAbsolutePath(), alert());
        onEdt(() -> { }); // the export closes the file once its alert is gone
        return Files.readAllLines(file.toPath());
    }

    /** Refreshes the tab and tells whether the alerts dialog opened by itself. */
    private static boolean refreshOpensAlerts() throws Exception {
        // Runs the refresh on the event thread, then polls for 30 × 50 ms, about 1.5 seconds, for
        // the alerts dialog.
        onEdt(panel::doRefresh);
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            if (edt(() -> showing(ALERTS_TITLE))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Must be called on the event thread, which refreshOpensAlerts ensures through edt.
     */
    private static boolean showing(String title) {
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                return true;
            }
        }
        return false;
    }

    private static JCheckBox checkBox(Container container, String text) {
        return find(container, JCheckBox.class, c -> text.equals(c.getText()));
    }

    private static JTextField threshold(Container settings) {
        // The threshold field is the only field with 5 columns.
        return find(settings, JTextField.class, f -> f.getColumns() == 5);
    }

    private static JTextField newEmail(Container settings) {
        // The null tooltip excludes other 30-column fields that carry a tooltip.
        return find(settings, JTextField.class, f -> f.getColumns() == 30 && f.getToolTipText() == null);
    }

    private static List<Object> aliases(JTable table) throws Exception {
        // Column 1 of the inventory table holds the alias.
        return edt(() -> IntStream.range(0, table.getRowCount()).mapToObj(r -> table.getValueAt(r, 1)).collect(Collectors.toList()));
    }

    /** The texts of all labels inside, each on its own line. */
    private static String text(Container container) {
        // Starting with a newline puts one before every label, including the first, so a test can
        // match a whole line such as "\nBilling\n".
        StringBuilder text = new StringBuilder("\n");
        collect(container, text);
        return text.toString();
    }

    private static void collect(Container container, StringBuilder text) {
        for (Component child : container.getComponents()) {
            if (child instanceof JLabel) {
                text.append(((JLabel) child).getText()).append('\n');
            }
            if (child instanceof Container) {
                collect((Container) child, text);
            }
        }
    }

    /**
     * The FutureTask runs the read on the event thread. get returns its value, or throws the
     * read's failure wrapped in an ExecutionException.
     */
    private static <T> T edt(Callable<T> read) throws Exception {
        FutureTask<T> task = new FutureTask<>(read);
        onEdt(task);
        return task.get();
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 seconds, then asserts once more so a timeout fails
     * the test.
     */
    private static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !edt(condition); i++) {
            Thread.sleep(50);
        }
        assertTrue(edt(condition));
    }
}
