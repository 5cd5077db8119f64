/*
 * Tests the SSL settings dialogs that a connector's wrench opens. @BeforeAll loads the client,
 * keeping the returned Frame as the dialog owner. It also creates the fixtures every test shares:
 * one keystore holding a certificate under the alias server, and a truststore holding that
 * certificate. Dialogs are opened from a connector panel or straight from
 * SSLSettingsDialogFactory, filled through Swing calls, then saved or cancelled, and the
 * SSLSettingsProperties they edited are checked. The first test then runs an HTTPS exchange
 * between an HttpReceiver and an HttpDispatcher built from the saved settings, so the dialog
 * choices are shown to work in a real handshake.
 */
package com.dorreto.ssl.client.connector;

import static com.dorreto.ssl.client.ClientBehindLicence.dialog;
import static com.dorreto.ssl.client.ClientBehindLicence.find;
import static com.dorreto.ssl.client.ClientBehindLicence.later;
import static com.dorreto.ssl.client.ClientBehindLicence.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorreto.ssl.client.ClientBehindLicence;
import com.dorreto.ssl.client.SSLConnectorPropertiesPanel;
import com.dorreto.ssl.client.dialog.HTTPClientSSLSettingsDialog;
import com.dorreto.ssl.client.dialog.HTTPServerSSLSettingsDialog;
import com.dorreto.ssl.client.dialog.SSLSettingsDialogFactory;
import com.dorreto.ssl.client.dialog.SelectMyCertificateDialog;
import com.dorreto.ssl.client.dialog.SelectTrustedCertificateDialog;
import com.dorreto.ssl.client.dialog.TCPClientSSLSettingsDialog;
import com.dorreto.ssl.client.dialog.TCPServerSSLSettingsDialog;
import com.dorreto.ssl.client.dialog.WebServiceClientSSLSettingsDialog;
import com.dorreto.ssl.client.dialog.WebServiceServerSSLSettingsDialog;
import com.dorreto.ssl.server.BehindLicence;
import com.dorreto.ssl.server.service.SSLManagerService;
import com.dorreto.ssl.shared.model.KeyStoreInfo;
import com.dorreto.ssl.shared.model.RevocationMode;
import com.dorreto.ssl.shared.model.ValidationMode;
import com.dorreto.ssl.shared.utilities.DateUtils;
import com.dorreto.ssl.shared.utilities.ssl.SpkiPinUtil;
import com.mirth.connect.client.ui.Frame;
import com.mirth.connect.client.ui.panels.connectors.ConnectorSettingsPanel;
import com.mirth.connect.connectors.http.HttpDispatcher;
import com.mirth.connect.connectors.http.HttpReceiver;
import com.mirth.connect.donkey.model.channel.ConnectorProperties;
import com.mirth.connect.model.Connector.Mode;
import com.mirth.connect.plugins.ssl.SSLSettingsProperties;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The settings dialogs the connector panel's wrench opens, and what their choices carry to the connectors. */
class SettingsDialogTest {
    /**
     * Each selection combo shows this text first, and the tests use it to pick out the combos that
     * list stores and aliases.
     */
    private static final String PICK = "Please Select One";
    private static Frame frame;
    private static KeyStoreInfo keystore;
    private static X509Certificate certificate;
    private static String truststore;

    @BeforeAll
    static void stores() throws Exception {
        frame = ClientBehindLicence.load();
        // The certificate is valid for 365 days, and later checks expect its subject to read
        // CN=localhost, O=Test.
        keystore = BehindLicence.keystoreWithCertificate("conn-keys", "server", "keypass", 365);
        certificate = BehindLicence.certificate(keystore, "server");
        truststore = BehindLicence.truststoreWith("conn-trust", certificate);
    }

    @AfterEach
    void close() throws Exception {
        Ui.closeAll();
    }

    /** Turns SSL on in the panel and opens its settings dialog with the wrench. */
    private static JDialog open(SSLConnectorPropertiesPanel panel, Class<?> type) throws Exception {
        // SSL has to be switched on first because the wrench stays disabled while SSL is off, as
        // ConnectorPanelTest checks.
        onEdt(Ui.button(panel, "Yes")::doClick);
        Ui.press(find(panel, javax.swing.JButton.class, b -> true));
        return dialog(null, type);
    }

    private static JDialog open(SSLSettingsProperties props, Mode mode, String transport, Class<?> type) throws Exception {
        // The factory call goes through later, like every other call here that raises a dialog,
        // and the dialog is then looked up by its class.
        later(() -> SSLSettingsDialogFactory.createSSLSettingsDialog(frame, props, mode, transport));
        return dialog(null, type);
    }

    /**
     * Used only where the choices are complete, so the dialog is expected to close after Save.
     */
    private static void save(JDialog dialog) throws Exception {
        Ui.press(dialog, "Save");
        Ui.closed(dialog);
    }

    /**
     * These are the fields the dialog fills from the chosen certificate. The first test expects
     * localhost twice, then the certificate's notAfter date.
     */
    private static List<JTextField> readOnly(JDialog dialog) {
        return Ui.all(dialog, JTextField.class, f -> !f.isEditable());
    }

    @Test
    void choicesFromSystemStoresCarryHandshake() throws Exception {
        SSLConnectorPropertiesPanel listener = Ui.panel(new ConnectorSettingsPanel(), null, Mode.SOURCE, "HTTP Listener");
        JDialog server = open(listener, HTTPServerSSLSettingsDialog.class);
        assertEquals("Server SSL Settings", server.getTitle());
        Ui.press(Ui.wrench(server, "My Certificate:"));
        JDialog select = dialog("Select Certificate", SelectMyCertificateDialog.class);
        onEdt(Ui.button(select, "From System")::doClick);
        Ui.choose(select, PICK, keystore.getUid());
        // Of the combos that start with the placeholder, index 1 receives the alias server, after
        // the keystore has been chosen on the line above.
        onEdt(() -> Ui.all(select, javax.swing.JComboBox.class, c -> PICK.equals(c.getItemAt(0))).get(1).setSelectedItem("server"));
        assertEquals(List.of("localhost", "localhost", DateUtils.simpleFormatDate(certificate.getNotAfter())),
                readOnly(select).stream().map(JTextField::getText).toList());
        save(select);
        save(server);
        SSLSettingsProperties listenerSettings = (SSLSettingsProperties) listener.getProperties();
        assertEquals(keystore.getUid(), listenerSettings.getKeystoreUid());
        assertEquals("server", listenerSettings.getMyCertificateAlias());

        SSLConnectorPropertiesPanel sender = Ui.panel(new ConnectorSettingsPanel(), null, Mode.DESTINATION, "HTTP Sender");
        JDialog client = open(sender, HTTPClientSSLSettingsDialog.class);
        Ui.press(Ui.wrench(client, "Truststore:"));
        JDialog trust = dialog("Select Truststore", SelectTrustedCertificateDialog.class);
        onEdt(Ui.button(trust, "From System")::doClick);
        Ui.choose(trust, PICK, truststore);
        save(trust);
        // Switching to pinned-leaf validation fills the pin list from the chosen truststore, and
        // its single entry shows the certificate's subject and expiry.
        Ui.choose(client, ValidationMode.PKIX_CHAIN, ValidationMode.PINNED_LEAF);
        JList<?> pins = find(client, JList.class, l -> true);
        assertEquals(1, pins.getModel().getSize());
        assertTrue(String.valueOf(pins.getModel().getElementAt(0)).startsWith("CN=localhost, O=Test | Expires: "));
        // The pin is chosen with a synthetic MOUSE_CLICKED a few pixels inside the first cell, so
        // the list's own click handling is what records it, as the saved pins below confirm.
        onEdt(() -> {
            Rectangle cell = pins.getCellBounds(0, 0);
            pins.dispatchEvent(new MouseEvent(pins, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, cell.x + 5, cell.y + 2, 1, false));
        });
        Ui.choose(client, RevocationMode.DISABLED, RevocationMode.OCSP_ONLY);
        Ui.choose(client, RevocationMode.DISABLED, RevocationMode.DISABLED);
        save(client);
        SSLSettingsProperties senderSettings = (SSLSettingsProperties) sender.getProperties();
        // The saved pin must be the hex form of the certificate's SPKI SHA-256 digest, computed
        // here with SpkiPinUtil for the comparison.
        assertEquals(List.of(SpkiPinUtil.bytesToHexString(SpkiPinUtil.computeSpkiSha256Pin(certificate))), senderSettings.getPinnedLeafPins());
        assertTrue(listenerSettings.validate(Mode.SOURCE) && senderSettings.validate(Mode.DESTINATION));

        // Port 0 lets the receiver bind any free port, which getLocalPort reads back. The
        // dispatcher then sends hello over HTTPS and must get the same text back.
        HttpReceiver receiver = new HttpReceiver("conn-e2e", new ConnectorProperties(listenerSettings), "127.0.0.1", 0);
        receiver.start();
        try {
            String url = "https://127.0.0.1:" + receiver.getLocalPort() + "/";
            assertEquals("hello", new HttpDispatcher("conn-e2e", new ConnectorProperties(senderSettings)).send(url, "hello"));
        } finally {
            receiver.stop();
        }
    }

    @Test
    void factoryPicksServerDialogsForListenersAndClientDialogsForSenders() throws Exception {
        // Each row gives the mode, the transport, the expected dialog class and whether a Verify
        // Hostname: label should appear. Only the HTTP and Web Service senders have that label.
        Object[][] cases = {
            {Mode.SOURCE, "HTTP Listener", HTTPServerSSLSettingsDialog.class, false},
            {Mode.SOURCE, "TCP Listener", TCPServerSSLSettingsDialog.class, false},
            {Mode.SOURCE, "Web Service Listener", WebServiceServerSSLSettingsDialog.class, false},
            {Mode.DESTINATION, "HTTP Sender", HTTPClientSSLSettingsDialog.class, true},
            {Mode.DESTINATION, "TCP Sender", TCPClientSSLSettingsDialog.class, false},
            {Mode.DESTINATION, "Web Service Sender", WebServiceClientSSLSettingsDialog.class, true}};
        for (Object[] c : cases) {
            JDialog shown = open(new SSLSettingsProperties(), (Mode) c[0], (String) c[1], (Class<?>) c[2]);
            assertEquals(c[0] == Mode.SOURCE ? "Server SSL Settings" : "Client SSL Settings", shown.getTitle());
            assertEquals(c[3], Ui.all(shown, javax.swing.JLabel.class, l -> "Verify Hostname:".equals(l.getText())).size() == 1, (String) c[1]);
            // Server dialogs carry a text area and client dialogs carry none, whatever the
            // transport.
            assertEquals(c[0] == Mode.SOURCE, find(shown, JTextArea.class, a -> true) != null, "Subject/SAN filter only for listeners");
            Ui.press(shown, "Cancel");
            Ui.closed(shown);
        }
        // A transport that does not match the mode, such as HTTP Sender as a source, is refused
        // with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> SSLSettingsDialogFactory.createSSLSettingsDialog(frame, new SSLSettingsProperties(), Mode.SOURCE, "HTTP Sender"));
        assertThrows(IllegalArgumentException.class, () -> SSLSettingsDialogFactory.createSSLSettingsDialog(frame, new SSLSettingsProperties(), Mode.DESTINATION, "TCP Listener"));
    }

    @Test
    void manualStoresAreValidatedByServer() throws Exception {
        // The store bytes are written to temporary .jks files so that Manual mode can point at
        // real paths, and the passwords typed below must match the ones these stores were created
        // with.
        Path keys = Files.write(Files.createTempFile("conn-keys", ".jks"), keystore.getData());
        Path trusted = Files.write(Files.createTempFile("conn-trust", ".jks"), SSLManagerService.getInstance().getTruststoreByUid(truststore).getData());
        SSLSettingsProperties props = new SSLSettingsProperties();
        // Turning client certificate validation on makes a truststore required for this listener
        // as well as a certificate.
        props.setClientCertValidationEnabled(true);
        JDialog server = open(props, Mode.SOURCE, "TCP Listener", TCPServerSSLSettingsDialog.class);

        Ui.press(Ui.wrench(server, "My Certificate:"));
        JDialog select = dialog("Select Certificate", SelectMyCertificateDialog.class);
        onEdt(() -> {
            Ui.button(select, "Manual").doClick();
            // The editable fields are filled by position as path, store password, alias and key
            // password, matching the getters checked at the end.
            List<JTextField> fields = Ui.all(select, JTextField.class, JTextField::isEditable);
            fields.get(0).setText(keys.toString());
            fields.get(1).setText("storepass");
            fields.get(2).setText("nokey");
            fields.get(3).setText("keypass");
        });
        Ui.press(select, "Validate");
        // Validate catches an alias that has no private key and reports it in an alert. Retyping
        // the alias as server makes the same store pass.
        assertEquals("No private key found for alias: nokey", Ui.alert().trim());
        onEdt(() -> Ui.all(select, JTextField.class, JTextField::isEditable).get(2).setText("server"));
        Ui.press(select, "Validate");
        assertEquals("Keystore is valid.", Ui.alert().trim());
        save(select);

        Ui.press(Ui.wrench(server, "Truststore:"));
        JDialog trust = dialog("Select Truststore", SelectTrustedCertificateDialog.class);
        onEdt(() -> {
            Ui.button(trust, "Manual").doClick();
            List<JTextField> fields = Ui.all(trust, JTextField.class, JTextField::isEditable);
            fields.get(0).setText(trusted.toString());
            fields.get(1).setText("trustpass");
        });
        Ui.press(trust, "Validate");
        assertEquals("Truststore is valid.", Ui.alert().trim());
        save(trust);
        save(server);

        // Manual choices clear both from-system flags and put the paths, alias and passwords
        // directly into props.
        assertFalse(props.isKeystoreSettingFromSystem() || props.isTruststoreSettingFromSystem());
        assertEquals(List.of(keys.toString(), "server", "keypass", trusted.toString(), "trustpass"),
                List.of(props.getKeystorePath(), props.getCertAlias(), props.getCertPassword(), props.getTruststorePath(), props.getTruststorePassword()));
        assertTrue(props.validate(Mode.SOURCE));
    }

    @Test
    void optionsAreSavedAndCancelKeepsProperties() throws Exception {
        SSLSettingsProperties props = new SSLSettingsProperties();
        props.setClientCertValidationEnabled(true);
        props.setKeystoreUid(keystore.getUid());
        props.setMyCertificateAlias("server");
        props.setTruststoreUid(truststore);
        JDialog server = open(props, Mode.SOURCE, "HTTP Listener", HTTPServerSSLSettingsDialog.class);
        Ui.choose(server, ValidationMode.PKIX_CHAIN, ValidationMode.TRUST_ALL);
        // The Trust All warning label must be showing as soon as that mode is chosen.
        assertNotNull(find(server, javax.swing.JLabel.class, l -> l.isShowing() && l.getText().contains("Trust All mode disables")));
        Ui.choose(server, RevocationMode.DISABLED, RevocationMode.OCSP_ONLY);
        onEdt(() -> {
            Ui.button(server, "Soft-fail if responder unavailable").doClick();
            // The TLS boxes toggle from their defaults of 1.1 off and 1.2 and 1.3 on, so clicking
            // 1.3 and 1.1 gives 1.1 and 1.2 on and 1.3 off, as asserted below.
            Ui.button(server, "TLS 1.3").doClick();
            Ui.button(server, "TLS 1.1").doClick();
            // Each line of the text area becomes one filter pattern, in order, with its
            // backslashes kept.
            find(server, JTextArea.class, a -> true).setText("CN=localhost\n.*\\.example\\.org");
        });
        save(server);
        // Validation and revocation choices are stored as lower-case names, trust_all and
        // ocsp_only.
        assertEquals(List.of("trust_all", "ocsp_only", "CN=localhost", ".*\\.example\\.org"),
                List.of(props.getValidationMode(), props.getRevocationMode(), props.getSubjectSanFilterPatterns().get(0), props.getSubjectSanFilterPatterns().get(1)));
        assertTrue(props.isSoftFailIfResponderUnavailable() && props.isTls11() && props.isTls12() && !props.isTls13());

        SSLSettingsProperties sender = new SSLSettingsProperties();
        sender.setTruststoreUid(truststore);
        JDialog client = open(sender, Mode.DESTINATION, "Web Service Sender", WebServiceClientSSLSettingsDialog.class);
        // No here is the Verify Hostname choice, and saving with it leaves server certificate
        // validation on.
        onEdt(() -> Ui.button(client, "No").doClick());
        save(client);
        assertFalse(sender.isVerifyHostname());
        assertTrue(sender.isServerCertValidationEnabled());

        // The second opening changes hostname verification, the first Disabled button and TLS 1.2,
        // then cancels, so none of these changes may reach sender.
        JDialog again = open(sender, Mode.DESTINATION, "Web Service Sender", WebServiceClientSSLSettingsDialog.class);
        onEdt(() -> {
            Ui.button(again, "Yes").doClick();
            Ui.all(again, javax.swing.AbstractButton.class, b -> "Disabled".equals(b.getText())).get(0).doClick();
            Ui.button(again, "TLS 1.2").doClick();
        });
        Ui.press(again, "Cancel");
        Ui.closed(again);
        assertFalse(sender.isVerifyHostname());
        assertTrue(sender.isServerCertValidationEnabled() && sender.isTls12());
    }

    @Test
    void missingChoicesAreRefused() throws Exception {
        // With client validation on, a listener needs both a certificate and a truststore, so a
        // save with nothing chosen collects every missing choice.
        SSLSettingsProperties props = new SSLSettingsProperties();
        props.setClientCertValidationEnabled(true);
        JDialog server = open(props, Mode.SOURCE, "HTTP Listener", HTTPServerSSLSettingsDialog.class);

        Ui.press(Ui.wrench(server, "My Certificate:"));
        JDialog select = dialog("Select Certificate", SelectMyCertificateDialog.class);
        Ui.press(select, "Save");
        // System mode asks for the keystore and the alias, while Manual mode asks for path, store
        // password and alias, each message ending with a line break. Line separators are
        // normalised so the check holds on any platform.
        assertEquals("You must select a keystore.\nYou must select a certificate alias.\n", Ui.alert().replace(System.lineSeparator(), "\n"));
        onEdt(Ui.button(select, "Manual")::doClick);
        Ui.press(select, "Save");
        assertEquals("You must enter a keystore path.\nYou must enter a keystore password.\nYou must enter a certificate alias.\n",
                Ui.alert().replace(System.lineSeparator(), "\n"));
        Ui.press(select, "Cancel");
        Ui.closed(select);

        Ui.press(Ui.wrench(server, "Truststore:"));
        JDialog trust = dialog("Select Truststore", SelectTrustedCertificateDialog.class);
        onEdt(Ui.button(trust, "From System")::doClick);
        Ui.press(trust, "Save");
        assertEquals("You must select a truststore.", Ui.alert().trim());
        onEdt(Ui.button(trust, "Manual")::doClick);
        Ui.press(trust, "Save");
        assertEquals("You must enter a truststore path.\nYou must enter a truststore password.\n", Ui.alert().replace(System.lineSeparator(), "\n"));
        Ui.press(trust, "Cancel");
        Ui.closed(trust);

        Ui.choose(server, ValidationMode.PKIX_CHAIN, ValidationMode.PINNED_LEAF);
        onEdt(() -> {
            // Clicking TLS 1.2 and 1.3 clears the only protocols that are on by default, and ( is
            // an unclosed group, so one alert must carry all five errors listed below.
            Ui.button(server, "TLS 1.2").doClick();
            Ui.button(server, "TLS 1.3").doClick();
            find(server, JTextArea.class, a -> true).setText("(");
        });
        Ui.press(server, "Save");
        String refused = Ui.alert();
        for (String message : new String[] {"You must select at least one TLS Protocol.", "You must select a certificate for My Certificate.",
                "You must select a truststore for Truststore (required for Client Certificate Validation).",
                "Pinned Leaf mode requires selecting at least one pin.", "Invalid regex pattern in Subject/SAN filter: ("}) {
            assertTrue(refused.contains(message), message);
        }
        // A refused save keeps the dialog open, and Cancel then leaves props as they were, still
        // using system stores with TLS 1.2 and 1.3 on.
        assertTrue(server.isShowing());
        Ui.press(server, "Cancel");
        Ui.closed(server);
        assertNull(props.getKeystorePath());
        assertTrue(props.isTls12() && props.isTls13() && props.isKeystoreSettingFromSystem());

        SSLSettingsProperties sender = new SSLSettingsProperties();
        JDialog client = open(sender, Mode.DESTINATION, "TCP Sender", TCPClientSSLSettingsDialog.class);
        // Index 1 of the Enabled buttons turns client certificates on, so the refusal must ask for
        // a certificate as well as the truststore that server validation needs.
        onEdt(Ui.all(client, javax.swing.AbstractButton.class, b -> "Enabled".equals(b.getText())).get(1)::doClick);
        Ui.press(client, "Save");
        refused = Ui.alert();
        assertTrue(refused.contains("You must select a truststore for Truststore (required for Server Certificate Validation)."));
        assertTrue(refused.contains("You must select a certificate for My Certificate (required when Client Certificate is enabled)."));
    }
}
