/*
 * Fits the store panel to keystores: the constructor adds buttons to create, import and export
 * certificates, then the shared delete and details buttons. Import takes two steps. An option pane
 * holding an ImportSourcePanel collects file paths and passwords, readItems turns them into
 * ImportItem objects, and ImportMyCertificateSelectDialog receives them with reload as its
 * callback. ImportSourcePanel shows either the keystore fields or the key-plus-certificate fields,
 * switched by its source combo.
 */
package com.dorreto.ssl.client.certificate;

import com.dorreto.ssl.client.dialog.CertificateDialog;
import com.dorreto.ssl.client.dialog.DetailCertificateDialog;
import com.dorreto.ssl.client.dialog.ExportCertificateDialog;
import com.dorreto.ssl.client.dialog.ExportPrivateKeyDialog;
import com.dorreto.ssl.client.dialog.ImportMyCertificateSelectDialog;
import com.dorreto.ssl.client.importer.ImportItem;
import com.dorreto.ssl.client.util.PKCS8Util;
import com.dorreto.ssl.shared.crypto.x509.X509CertUtil;
import com.dorreto.ssl.shared.model.KeyStoreInfo;
import com.dorreto.ssl.shared.utilities.other.KeyStoreUtil;
import com.mirth.connect.client.ui.Frame;
import com.mirth.connect.client.ui.PlatformUI;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * The keystores and their certificates, with create, import, export, delete and details.
 */
public class MyCertificatePanel extends AbstractStorePanel {

    public MyCertificatePanel(DetailCertificateDialog detailCertificateDialog) {
        super(detailCertificateDialog, false);
        // Reloads only when the dialog reports an added certificate; a cancelled dialog leaves the
        // view as it is.
        addButton("Add Certificate", "addCertificateButton", STORE, () -> {
            if (new CertificateDialog(PlatformUI.MIRTH_FRAME, getSelectedStore()).getCertificateAdded() != null) reload();
        });
        addButton("Import", "importButton", STORE, this::importCertificate);
        // Both export buttons need a selected certificate and pass its alias and the store uid to
        // their dialog.
        addButton("Export Certificate", "exportCertificateButton", CERTIFICATE, () -> new ExportCertificateDialog(
                PlatformUI.MIRTH_FRAME, getSelectedAlias(), getSelectedStore().getUid()).setVisible(true));
        addButton("Export Private Key", "exportPrivateKeyButton", CERTIFICATE, () -> new ExportPrivateKeyDialog(
                PlatformUI.MIRTH_FRAME, getSelectedAlias(), getSelectedStore().getUid()).setVisible(true));
        // Called last so Delete Certificate and Details follow the keystore-specific buttons.
        addSharedCertificateButtons();
    }

    /** The source step: a keystore file, or a key file with a certificate file. */
    private void importCertificate() throws Exception {
        // Captured before the pane opens, so the destination is the store that was selected when
        // Import was pressed.
        KeyStoreInfo destination = getSelectedStore();
        ImportSourcePanel source = new ImportSourcePanel();
        if (JOptionPane.showConfirmDialog(this, source, "Import Certificate", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        // Read failures (blank path, wrong password, unreadable key) propagate to the button's
        // alert. Only the keystore path can return an empty list, because the PEM path returns one
        // item or throws; that is why the message speaks of the keystore.
        List<ImportItem> items = source.readItems();
        if (items.isEmpty()) {
            PlatformUI.MIRTH_FRAME.alertError(this, "No private key entries were found in the keystore.");
            return;
        }
        // reload is passed as the callback, so this method does not reload itself.
        new ImportMyCertificateSelectDialog(PlatformUI.MIRTH_FRAME, items, destination, this::reload);
    }

    /**
     * Both field sets sit in one MigLayout whose hidemode 3 lets hidden components take no space,
     * so toggle can swap the sets in place.
     */
    private static final class ImportSourcePanel extends JPanel {
        private static final String FROM_KEYSTORE = "Keystore (JKS/JCEKS/PKCS12)";

        /**
         * FROM_KEYSTORE is the first item, so the keystore fields show at first.
         */
        private final JComboBox<String> sourceCombo = new JComboBox<>(new String[] { FROM_KEYSTORE, "Private Key + Certificate" });
        private final JTextField keystoreField = new JTextField(24);
        private final JComboBox<String> typeCombo = new JComboBox<>(new String[] { "JKS", "JCEKS", "PKCS12" });
        private final JPasswordField storePasswordField = new JPasswordField(24);
        private final JTextField keyField = new JTextField(24);
        private final JPasswordField keyPasswordField = new JPasswordField(24);
        private final JTextField certificateField = new JTextField(24);
        /**
         * Each list collects the label, field and any Browse button of its rows, so toggle can
         * show or hide them together.
         */
        private final List<JComponent> keystoreRow = new ArrayList<>();
        private final List<JComponent> pemRow = new ArrayList<>();

        ImportSourcePanel() {
            // Columns hold right-aligned labels, growing fields and Browse buttons.
            super(new MigLayout("insets 0, novisualpadding, hidemode 3", "[right][grow,fill][]"));
            sourceCombo.setName("sourceCombo");
            keystoreField.setName("keystoreFileField");
            typeCombo.setName("keystoreTypeCombo");
            storePasswordField.setName("keystorePasswordField");
            keyField.setName("keyFileField");
            keyPasswordField.setName("keyPasswordField");
            certificateField.setName("certificateFileField");

            add(new JLabel("From:"));
            add(sourceCombo, "wrap");
            addRow(keystoreRow, "Keystore File:", keystoreField, true);
            addRow(keystoreRow, "Keystore Type:", typeCombo, false);
            addRow(keystoreRow, "Keystore Password:", storePasswordField, false);
            addRow(pemRow, "Private Key File:", keyField, true);
            addRow(pemRow, "Key Password (if encrypted):", keyPasswordField, false);
            addRow(pemRow, "Certificate File:", certificateField, true);
            sourceCombo.addActionListener(e -> toggle());
            // The first call sets visibility before the pane exists; with no window ancestor yet,
            // toggle skips the pack.
            toggle();
        }

        private void addRow(List<JComponent> row, String label, JComponent field, boolean browse) {
            JLabel jLabel = new JLabel(label);
            add(jLabel);
            // A row with a Browse button wraps after the button; any other row wraps after its
            // field.
            add(field, browse ? "" : "wrap");
            row.add(jLabel);
            row.add(field);
            if (browse) {
                JButton button = new JButton("Browse...");
                button.addActionListener(e -> browse((JTextField) field));
                add(button, "wrap");
                row.add(button);
            }
        }

        private void toggle() {
            boolean keystore = isKeystoreSource();
            keystoreRow.forEach(c -> c.setVisible(keystore));
            pemRow.forEach(c -> c.setVisible(!keystore));
            // Once shown, the enclosing window is repacked so its size fits the visible set of
            // rows.
            if (SwingUtilities.getWindowAncestor(this) != null) SwingUtilities.getWindowAncestor(this).pack();
        }

        private boolean isKeystoreSource() {
            return FROM_KEYSTORE.equals(sourceCombo.getSelectedItem());
        }

        private void browse(JTextField field) {
            JFileChooser chooser = new JFileChooser();
            // Shares the host frame's currentDirectory preference; an empty or nonexistent path
            // leaves the chooser at its default.
            File currentDir = new File(Frame.userPreferences.get("currentDirectory", ""));
            if (currentDir.exists()) chooser.setCurrentDirectory(currentDir);
            if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
            // Saves the directory the user ended in, for the next browse.
            Frame.userPreferences.put("currentDirectory", chooser.getCurrentDirectory().getPath());
            String path = chooser.getSelectedFile().getAbsolutePath();
            field.setText(path);
            // Only the keystore field guesses a type from the extension: .p12 or .pfx gives
            // PKCS12, .jceks gives JCEKS, and anything else JKS; for example "Store.PFX"
            // lowercases to end in ".pfx" and selects PKCS12.
            if (field == keystoreField) {
                String lower = path.toLowerCase();
                typeCombo.setSelectedItem(lower.endsWith(".p12") || lower.endsWith(".pfx") ? "PKCS12"
                        : lower.endsWith(".jceks") ? "JCEKS" : "JKS");
            }
        }

        /** One keystore item per key entry, or one PEM item for the key and its chain. */
        List<ImportItem> readItems() throws Exception {
            return isKeystoreSource() ? readKeystore() : readKeyAndCertificate();
        }

        private List<ImportItem> readKeystore() throws Exception {
            String type = (String) typeCombo.getSelectedItem();
            // The char array is zero-filled in finally once loading and item building end, on
            // success or failure.
            char[] password = storePasswordField.getPassword();
            try {
                KeyStore keyStore = KeyStoreUtil.loadKeyStore(file(keystoreField, "keystore file"), type, password);
                List<ImportItem> items = new ArrayList<>();
                // Only key entries with a non-empty chain become items; certificate-only entries
                // are skipped, so a file that holds only trusted certificates gives an empty list.
                for (String alias : Collections.list(keyStore.aliases())) {
                    X509Certificate[] chain = keyStore.isKeyEntry(alias)
                            ? X509CertUtil.convertCertificates(keyStore.getCertificateChain(alias)) : null;
                    if (chain != null && chain.length > 0) {
                        items.add(ImportItem.fromKeystore(keyStore, type, password, alias, chain));
                    }
                }
                return items;
            } finally {
                Arrays.fill(password, '\0');
            }
        }

        private List<ImportItem> readKeyAndCertificate() throws Exception {
            // file() throws for a blank path before any read.
            byte[] keyBytes = Files.readAllBytes(file(keyField, "private key file").toPath());
            char[] password = keyPasswordField.getPassword();
            PrivateKey key;
            try {
                // Decoded as ASCII only to look for a PEM header; binary DER still goes to the
                // byte-based loaders.
                String text = new String(keyBytes, StandardCharsets.US_ASCII);
                // PEM text goes to loadPem; otherwise a non-empty password selects the encrypted
                // DER loader and an empty one the unencrypted loader.
                key = text.contains("-----BEGIN") ? PKCS8Util.loadPem(text, password)
                        : password.length > 0 ? PKCS8Util.loadEncrypted(keyBytes, password) : PKCS8Util.loadUnencrypted(keyBytes);
            } finally {
                Arrays.fill(password, '\0');
            }
            // The certificate file is read after the key, so key errors are reported first.
            X509Certificate[] chain = X509CertUtil.loadCertificates(Files.readAllBytes(file(certificateField, "certificate file").toPath()));
            if (chain == null || chain.length == 0) {
                throw new IllegalArgumentException("No certificate was found in the certificate file.");
            }
            // After ordering, chain[0] supplies the alias and heads the chain sent on import.
            chain = X509CertUtil.orderX509CertChain(chain);
            // Falls back to "certificate" when the CN is blank; for example CN=Web Server gives
            // the alias "web server" after lowercasing.
            String alias = StringUtils.defaultIfBlank(cn(chain[0].getSubjectX500Principal().getName()), "certificate");
            return List.of(ImportItem.fromPem(alias.toLowerCase(), key, chain));
        }

        /**
         * The path is trimmed; a blank field throws with a message naming the missing file, which
         * the button's alert shows.
         */
        private static File file(JTextField field, String what) {
            if (StringUtils.isBlank(field.getText())) throw new IllegalArgumentException("Please choose the " + what + ".");
            return new File(field.getText().trim());
        }
    }
}
