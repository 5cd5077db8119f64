package com.dorreto.ssl.client.certificate;

import static com.dorreto.ssl.client.ClientBehindLicence.chooseFile;
import static com.dorreto.ssl.client.ClientBehindLicence.clickLater;
import static com.dorreto.ssl.client.ClientBehindLicence.closeAlert;
import static com.dorreto.ssl.client.ClientBehindLicence.closeMessage;
import static com.dorreto.ssl.client.ClientBehindLicence.dialog;
import static com.dorreto.ssl.client.ClientBehindLicence.find;
import static com.dorreto.ssl.client.ClientBehindLicence.labelled;
import static com.dorreto.ssl.client.ClientBehindLicence.onEdt;
import static com.dorreto.ssl.client.ClientBehindLicence.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorreto.ssl.client.util.PKCS8Util;
import com.dorreto.ssl.client.util.PasswordLockoutManager;
import com.dorreto.ssl.server.BehindLicence;
import com.dorreto.ssl.shared.crypto.x509.X509CertUtil;
import com.dorreto.ssl.shared.model.KeyStoreInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Exports from the selected certificate, and the wrong-password lockout. */
class ExportTest extends OnManagerPanel {
    private static final String CERTIFICATE = "Export Certificate";
    private static final String PRIVATE_KEY = "Export Private Key";
    private static final String PKCS12 = "PKCS12 (Certificate + Private Key)";
    private KeyStoreInfo keystore;
    private X509Certificate certificate;
    @TempDir
    Path dir;

    @BeforeEach
    void selectCertificate() throws Exception {
        keystore = BehindLicence.keystoreWithCertificate("export-" + System.nanoTime(), "server", "keypass", 30);
        certificate = BehindLicence.certificate(keystore, "server");
        select(mine, keystore.getUid(), "server");
    }

    @AfterEach
    void unlock() {
        for (String key : new String[] {PasswordLockoutManager.KEY_EXPORT_CERTIFICATE, PasswordLockoutManager.KEY_EXPORT_PRIVATE_KEY}) {
            PasswordLockoutManager.setLockoutForSeconds(key, 0);
            PasswordLockoutManager.resetWrongAttempts(key);
        }
    }

    @Test
    void certificateExportsAsPemAndAsPkcs12WithItsKey() throws Exception {
        Path pem = dir.resolve("server.pem");
        export(open(CERTIFICATE, "PEM (Certificate only)", pem), null);
        assertEquals(certificate, X509CertUtil.loadCertificates(Files.readAllBytes(pem))[0]);

        Path p12 = dir.resolve("server.p12");
        export(open(CERTIFICATE, PKCS12, p12), "storepass");
        KeyStore exported = KeyStore.getInstance("PKCS12");
        exported.load(Files.newInputStream(p12), "keypass".toCharArray());
        assertEquals(certificate, exported.getCertificate("server"));
        assertEquals(((RSAPublicKey) certificate.getPublicKey()).getModulus(),
                ((RSAPrivateKey) exported.getKey("server", "keypass".toCharArray())).getModulus());
    }

    @Test
    void privateKeyExportsAsPem() throws Exception {
        Path pem = dir.resolve("server-key.pem");
        export(open(PRIVATE_KEY, "PEM (PKCS8)", pem), "storepass");
        String text = Files.readString(pem);
        assertTrue(text.startsWith("-----BEGIN PRIVATE KEY-----"), text);
        assertEquals(((RSAPublicKey) certificate.getPublicKey()).getModulus(),
                ((RSAPrivateKey) PKCS8Util.loadPem(text, new char[0])).getModulus());
    }

    @Test
    void threeWrongPasswordsLockBothExports() throws Exception {
        for (String button : new String[] {CERTIFICATE, PRIVATE_KEY}) {
            JDialog dialog = open(button, CERTIFICATE.equals(button) ? PKCS12 : "DER (PKCS8)", null);
            clickLater(dialog, "Export");
            assertEquals("Please choose a file location.", closeAlert());
            clickLater(dialog, "Browse");
            chooseFile(dir.resolve("out").toFile());
            clickLater(dialog, "Export");
            assertTrue(closeAlert().startsWith("Password is required"));
            for (int attempt = 1; attempt <= 3; attempt++) {
                onEdt(() -> labelled(dialog, "Keystore Password:", JPasswordField.class).setText("wrong"));
                clickLater(dialog, "Export");
                if (attempt < 3) {
                    assertEquals("Invalid password. Please try again. Attempt " + attempt + " of 3", closeMessage("Invalid Password"));
                }
            }
            JButton export = find(dialog, JButton.class, b -> "Export".equals(b.getText()));
            waitFor(() -> !export.isEnabled());
            onEdt(dialog::dispose);

            JDialog reopened = open(button, null, null);
            assertFalse(find(reopened, JButton.class, b -> "Export".equals(b.getText())).isEnabled());
            assertNotNull(find(reopened, JLabel.class, l -> l.getText().startsWith("Too many failed attempts. Wait ")));
            onEdt(reopened::dispose);
            assertEquals(0, dir.toFile().list().length);
        }
    }

    /** Opens the export dialog of the selected certificate, picks the format and (when given) the file through Browse. */
    private static JDialog open(String button, String format, Path file) throws Exception {
        clickLater(mine, button);
        JDialog dialog = dialog(button, null);
        if (format != null) {
            onEdt(() -> labelled(dialog, CERTIFICATE.equals(button) ? "Certificate Format:" : "Key Format:", JComboBox.class).setSelectedItem(format));
        }
        if (file != null) {
            clickLater(dialog, "Browse");
            chooseFile(file.toFile());
            waitFor(() -> labelled(dialog, "Export Location:", JTextField.class).getText().equals(file.toString()));
        }
        return dialog;
    }

    private static void export(JDialog dialog, String password) throws Exception {
        if (password != null) {
            onEdt(() -> labelled(dialog, "Keystore Password:", JPasswordField.class).setText(password));
        }
        clickLater(dialog, "Export");
        assertTrue(closeMessage("Success").endsWith("exported successfully."));
    }
}
