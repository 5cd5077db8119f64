/*
 * Exercises the Certificate Manager tab against the in-process server. Fixtures come from
 * BehindLicence or SSLManagerService, the tab is driven through its buttons, dialogs and file
 * chooser, and each outcome is checked both in the Swing widgets and in the service's stored
 * state. A click that raises a dialog or chooser is issued with clickLater or later, and the
 * window is then taken with dialog, chooseFile or closeAlert. Plain click is used only on buttons
 * inside a dialog that is already open. openStoreDialog and answer hold the two dialog flows that
 * several tests share.
 */
package com.dorreto.ssl.client.certificate;

import static com.dorreto.ssl.client.ClientBehindLicence.chooseFile;
import static com.dorreto.ssl.client.ClientBehindLicence.click;
import static com.dorreto.ssl.client.ClientBehindLicence.clickLater;
import static com.dorreto.ssl.client.ClientBehindLicence.closeAlert;
import static com.dorreto.ssl.client.ClientBehindLicence.dialog;
import static com.dorreto.ssl.client.ClientBehindLicence.labelled;
import static com.dorreto.ssl.client.ClientBehindLicence.later;
import static com.dorreto.ssl.client.ClientBehindLicence.named;
import static com.dorreto.ssl.client.ClientBehindLicence.onEdt;
import static com.dorreto.ssl.client.ClientBehindLicence.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorreto.ssl.client.dialog.KeyStoreDialog;
import com.dorreto.ssl.server.BehindLicence;
import com.dorreto.ssl.shared.model.CertificateInfo;
import com.dorreto.ssl.shared.model.KeyStoreInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;
import java.util.zip.ZipFile;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Stores, certificate deletion and details, and backup and restore on the Certificate Manager tab. */
class StoresTest extends OnManagerPanel {

    @Test
    void tabListsTheStoresFromTheServer() throws Exception {
        // The truststore is seeded with the keystore's leaf certificate, yet the assertion below
        // expects it listed under the alias cert0, not leaf.
        KeyStoreInfo keystore = BehindLicence.keystoreWithCertificate("listed", "leaf", "keypass", 30);
        String truststore = BehindLicence.truststoreWith("listed", BehindLicence.certificate(keystore, "leaf"));
        // The fixtures were created on the server behind the panel's back, so the combos are
        // checked with waitFor after the refresh rather than read at once.
        onEdt(panel::doRefresh);
        waitFor(() -> stores(mine).contains(keystore.getUid()) && stores(trusted).contains(truststore));
        onEdt(() -> named(trusted, JComboBox.class, "storeComboBox").setSelectedItem(truststore));
        assertEquals(List.of("cert0"), aliases(trusted));
    }

    @Test
    void storeDialogsCreateAKeystoreAndATruststore() throws Exception {
        // The same Add dialog flow runs on both panels, and name created with type PKCS12 must
        // give the uid created.PKCS12 in each, which the panel then selects.
        for (AbstractStorePanel storePanel : List.of(mine, trusted)) {
            JDialog dialog = openStoreDialog(storePanel, "created", "PKCS12", "pw", "pw");
            clickLater(dialog, "Save");
            waitFor(() -> "created.PKCS12".equals(named(storePanel, JComboBox.class, "storeComboBox").getSelectedItem()));
        }
        // One uid may name both a keystore and a truststore, as the two lookups by created.PKCS12
        // show.
        assertEquals("PKCS12", service.getKeystoreByUid("created.PKCS12").getType());
        assertEquals("created", service.getTruststoreByUid("created.PKCS12").getName());
    }

    @Test
    void storeDialogRefusesATakenNameAndUnequalPasswords() throws Exception {
        // A JKS keystore named taken already exists, so the dialog's name and type below produce
        // the clashing uid taken.JKS.
        select(mine, service.createKeystore("taken", "JKS", "pw").getUid(), null);
        JDialog dialog = openStoreDialog(mine, "taken", "JKS", "a", "b");
        clickLater(dialog, "Save");
        // Both errors, the taken uid and the passwords a and b that differ, must arrive in one
        // alert, so the check collects every failure before it reports.
        String message = closeAlert();
        assertTrue(message.contains("taken.JKS is taken.") && message.contains("Passwords must be the same."), message);
        // The refused save leaves the dialog open, so it has to be cancelled before the test can
        // end.
        clickLater(dialog, "Cancel");
        waitFor(() -> !dialog.isShowing());
        // Exactly one keystore named taken must remain, which proves the refused save wrote
        // nothing.
        assertEquals(1, service.getAllKeystores().stream().filter(k -> k.getName().equals("taken")).count());
    }

    @Test
    void deleteAsksThenRemovesTheCertificateAndTheStore() throws Exception {
        KeyStoreInfo keystore = BehindLicence.keystoreWithCertificate("deleted", "leaf", "keypass", 30);
        String truststore = BehindLicence.truststoreWith("deleted", BehindLicence.certificate(keystore, "leaf"));
        select(mine, keystore.getUid(), "leaf");
        // Answering No first must leave the certificate in place before the Yes path is checked.
        answer(mine, "Delete Certificate", "No");
        assertEquals(List.of("leaf"), aliases(mine));
        answer(mine, "Delete Certificate", "Yes");
        waitFor(() -> aliases(mine).isEmpty());
        // Deleting the last certificate keeps the now empty store, and only Delete Key Store below
        // removes it, after which the lookup by uid returns null.
        assertTrue(service.getKeystoreByUid(keystore.getUid()).getCertificates().isEmpty());
        answer(mine, "Delete Key Store", "Yes");
        waitFor(() -> !stores(mine).contains(keystore.getUid()));
        assertNull(service.getKeystoreByUid(keystore.getUid()));

        // truststoreWith stores its certificate under cert0, as the listing test shows.
        select(trusted, truststore, "cert0");
        answer(trusted, "Delete Certificate", "Yes");
        waitFor(() -> aliases(trusted).isEmpty());
        answer(trusted, "Delete Trusted Store", "Yes");
        waitFor(() -> !stores(trusted).contains(truststore));
        assertNull(service.getTruststoreByUid(truststore));
    }

    @Test
    void detailsShowSubjectIssuerValidityAndSans() throws Exception {
        // The dates are parsed with the yyyy-MM-dd pattern, and the details fields must show the
        // same text, so 2024-01-02 has to come back unchanged.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String uid = service.createKeystore("details", "JKS", "storepass").getUid();
        service.createCertificate(uid, new CertificateInfo("leaf", "CN=leaf.example,O=Test", "CN=Test CA,O=Test",
                day.parse("2024-01-02"), day.parse("2034-03-04"), "RSA", "2048", "SHA256withRSA", "keypass",
                new String[] {"leaf.example", "127.0.0.1"}));
        select(mine, uid, "leaf");
        clickLater(mine, "Details");
        JDialog details = dialog("Certificate Details", null);
        Function<String, String> field = name -> named(details, JTextField.class, name).getText();
        assertEquals("CN=leaf.example,O=Test", field.apply("subject"));
        assertEquals("CN=Test CA,O=Test", field.apply("issuer"));
        assertEquals("2024-01-02 2034-03-04", field.apply("validFrom") + " " + field.apply("validTo"));
        // The SANs are shown joined by a comma and a space, in the order they were given, with the
        // DNS name before the IP address.
        assertEquals("leaf.example, 127.0.0.1", field.apply("sans"));
        click(details, "Close");
        assertFalse(details.isShowing());
    }

    @Test
    void backupWritesAndRestoreReadsTheBackupFile(@TempDir Path dir) throws Exception {
        String kept = service.createKeystore("backup-kept", "JKS", "storepass").getUid();
        File file = dir.resolve("certificates.bin").toFile();
        // The task raises a file chooser and then an alert that the test answers, so it is started
        // with later.
        later(() -> panel.runTask("backupCertificates"));
        chooseFile(file);
        assertEquals("Successfully backup certificates to certificates.bin", closeAlert());
        onEdt(() -> { }); // the task closes the file once its message is dismissed
        Properties written = new Properties();
        // The backup is a zip whose CertificateManagerProperties entry must equal what
        // backupCertificateManager returns.
        try (ZipFile zip = new ZipFile(file)) {
            written.load(zip.getInputStream(zip.getEntry("CertificateManagerProperties")));
        }
        assertEquals(service.backupCertificateManager(), written);

        // The server is changed both ways before the restore, one store removed and one added, so
        // the checks show that the restore replaces the whole set rather than merging into it.
        service.deleteKeystore(kept);
        String added = service.createKeystore("backup-added", "JKS", "storepass").getUid();
        // The added store is selected so that the tab must drop it from its combo once the restore
        // completes.
        select(mine, added, null);
        later(() -> panel.runTask("restoreCertificates"));
        chooseFile(file);
        assertEquals("Successfully imported certificates backup into the server.", closeAlert());
        assertNotNull(service.getKeystoreByUid(kept));
        assertNull(service.getKeystoreByUid(added));
        waitFor(() -> stores(mine).contains(kept) && !stores(mine).contains(added));

        // A plain text file with a .bin name is refused with a message that names the file, and
        // the kept store survives the failed restore.
        File notBackup = Files.writeString(dir.resolve("notes.bin"), "not a backup").toFile();
        later(() -> panel.runTask("restoreCertificates"));
        chooseFile(notBackup);
        assertEquals("Failed to import certificates. Error: notes.bin is not a certificates backup.", closeAlert());
        assertNotNull(service.getKeystoreByUid(kept));
    }

    /**
     * Opens the panel's Add Key Store or Add Trusted Store dialog and fills it without saving. The
     * type combo is looked up by the Name: label, the same label used for the name field.
     */
    private static JDialog openStoreDialog(AbstractStorePanel storePanel, String name, String type, String password, String confirm) throws Exception {
        clickLater(storePanel, storePanel == trusted ? "Add Trusted Store" : "Add Key Store");
        JDialog dialog = dialog(null, KeyStoreDialog.class);
        onEdt(() -> {
            labelled(dialog, "Name:", JTextField.class).setText(name);
            labelled(dialog, "Name:", JComboBox.class).setSelectedItem(type);
            labelled(dialog, "New Password:", JPasswordField.class).setText(password);
            labelled(dialog, "Confirm New Password:", JPasswordField.class).setText(confirm);
        });
        return dialog;
    }

    /** Clicks the button and answers its confirmation. */
    private static void answer(AbstractStorePanel storePanel, String button, String answer) throws Exception {
        clickLater(storePanel, button);
        JDialog confirm = dialog("Confirm", null);
        click(confirm, answer);
        // The confirmation must be gone before the caller reads the table or asks the server for
        // the result.
        waitFor(() -> !confirm.isShowing());
    }
}
