/*
 * Lets the user pick one X.509 certificate chain from one of three sources (a keystore file, a PEM
 * file or a live TLS endpoint) and holds it for the caller. The constructor builds the controls,
 * lays them out and shows the modal dialog, so it returns only after the dialog is disposed. The
 * caller then reads getCertificates, which is null if the user cancelled or the import failed. The
 * source combo drives toggleMode so that only one field section is shown at a time. Next runs
 * validateImportInfo, dispatches to the import method matching the combo's label text, stores the
 * result in certs and closes the dialog.
 */
package com.dorreto.ssl.client.dialog;

import com.dorreto.ssl.shared.crypto.x509.X509CertUtil;
import com.dorreto.ssl.shared.utilities.other.KeyStoreUtil;
import com.dorreto.ssl.shared.utilities.ssl.SslConnectionInfos;
import com.dorreto.ssl.shared.utilities.ssl.SslUtils;
import com.mirth.connect.client.ui.Frame;
import com.mirth.connect.client.ui.MirthDialog;
import com.mirth.connect.client.ui.PlatformUI;
import com.mirth.connect.client.ui.UIConstants;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.crypto.CryptoException;

public class ImportTrustedCertificateDialog extends MirthDialog  {

    /* ================= UI components ================= */

    private X509Certificate[] certs;

    // Sections (panels)
    private JPanel formPanel;
    /**
     * Components of each source section, grouped so that setSectionVisible can show or hide a
     * whole section at once. They are built in initLayout, so they are null before it runs.
     */
    private JComponent[] ksFields, pemFields, urlFields;

    // Source selection
    private JLabel fromLabel;
    private JComboBox<String> fromComboBox;
    private ActionListener fromActionListener;

    // Keystore fields
    private JLabel ksFileLabel;
    private JTextField ksFileField;
    private JButton ksBrowse;
    private JLabel ksTypeLabel;
    private JComboBox<String> ksTypeCombo;
    private JLabel ksPwdLabel;
    private JPasswordField ksPwdField;

    // PEM fields
    private JLabel pemCertLabel;
    private JTextField pemCertField;
    private JButton pemCertBrowse;

    // URL fields
    private JLabel sslHostLabel;
    private JTextField sslHostField;
    private JLabel sslPortLabel;
    private JTextField sslPortField;

    // Buttons
    private JButton nextButton;
    private JButton cancelButton;
    private final Frame parent;

    /**
     * Shows the dialog at the end. Because the dialog is modal, the constructor blocks until the
     * dialog is disposed, so getCertificates is meaningful only after construction returns.
     */
    public ImportTrustedCertificateDialog(Frame parent) {
        super(parent, true);
        this.parent = parent;

        // initComponents must run first, because initLayout adds the created components and calls
        // toggleMode, which reads them.
        initComponents();
        initLayout();

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("Import Trusted Certificate");
        this.pack();
        setLocationRelativeTo(parent);
        this.setVisible(true);
    }

    private void initComponents() {
        setBackground(UIConstants.BACKGROUND_COLOR);
        getContentPane().setBackground(getBackground());

        // From
        fromLabel = new JLabel("From:");
        fromComboBox = new JComboBox<>();
        fromComboBox.addItem("Keystore (JKS/JCEKS/PKCS12)");
        fromComboBox.addItem("Certificate (PEM)");
        fromComboBox.addItem("URL");
        // Selecting a source re-runs toggleMode. The three label strings added here are also
        // compared literally in toggleMode, onNext and validateImportInfo, so renaming one means
        // changing all four places.
        fromComboBox.addActionListener(e -> toggleMode());

        // Keystore
        ksFileLabel = new JLabel("Keystore File:");
        ksFileField = new JTextField();
        ksBrowse = new JButton("Browse");
        ksBrowse.addActionListener(e -> browseKeystore());

        ksTypeLabel = new JLabel("Keystore Type:");
        ksTypeCombo = new JComboBox<>();
        ksTypeCombo.addItem("JKS");
        ksTypeCombo.addItem("JCEKS");
        ksTypeCombo.addItem("PKCS12");

        ksPwdLabel = new JLabel("Store Password:");
        ksPwdField = new JPasswordField(20);

        // PEM (may contain multiple certificates)
        pemCertLabel = new JLabel("Certificate(s) File:");
        pemCertField = new JTextField();
        pemCertBrowse = new JButton("Browse");
        pemCertBrowse.addActionListener(e -> browsePemCert());

        // URL
        sslHostLabel = new JLabel("SSL Host:");
        sslHostField = new JTextField();
        sslPortLabel = new JLabel("SSL Port:");
        sslPortField = new JTextField();

        // Buttons
        nextButton = new JButton("Next");
        nextButton.addActionListener(evt -> onNext());
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(evt -> close());
    }

    private void initLayout() {
        // Root layout
        setLayout(new MigLayout("insets 12, novisualpadding, hidemode 3, fill", "[grow]", ""));

        // Form panel (dynamic section visibility)
        formPanel = new JPanel(new MigLayout("insets 0, novisualpadding, hidemode 3, fillx", "[right]rel[grow,fill]rel[pref]"));
        formPanel.setBackground(UIConstants.BACKGROUND_COLOR);

        // From row
        formPanel.add(fromLabel, "right");
        formPanel.add(fromComboBox, "w 240!, growx, wrap");

        // Keystore section
        formPanel.add(ksFileLabel, "right");
        formPanel.add(ksFileField, "growx, w 240!");
        formPanel.add(ksBrowse, "wrap");

        formPanel.add(ksTypeLabel, "right");
        formPanel.add(ksTypeCombo, "w 240!, growx, wrap");

        formPanel.add(ksPwdLabel, "right");
        formPanel.add(ksPwdField, "w 240!, growx, wrap");

        // PEM section
        formPanel.add(pemCertLabel, "right");
        formPanel.add(pemCertField, "growx, w 240!");
        formPanel.add(pemCertBrowse, "wrap");

        // URL section
        formPanel.add(sslHostLabel, "right");
        formPanel.add(sslHostField, "w 240!, growx, span 2, wrap");

        formPanel.add(sslPortLabel, "right");
        formPanel.add(sslPortField, "w 240!, growx, span 2, wrap");

        // Group fields by section for visibility toggling
        ksFields = new JComponent[] {ksFileLabel, ksFileField, ksBrowse, ksTypeLabel, ksTypeCombo, ksPwdLabel, ksPwdField};
        pemFields = new JComponent[] {pemCertLabel, pemCertField, pemCertBrowse};
        urlFields = new JComponent[] {sslHostLabel, sslHostField, sslPortLabel, sslPortField};

        // Assemble root
        add(formPanel, "growx");
        add(new JSeparator(), "newline, sx, growx");
        add(nextButton, "newline, sx, right, split 2");
        add(cancelButton);

        // Selects the keystore source and applies its visibility explicitly, so the dialog opens
        // showing only the keystore fields before pack sizes it.
        fromComboBox.setSelectedIndex(0);
        toggleMode();
        
    }

    /* ================= Browsers ================= */

    private void browseKeystore() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("Keystore Files (JKS, JCEKS, PKCS12)", "jks", "jceks", "p12", "pfx"));
        // The last directory used by either browser is shared through the user preferences. When
        // the stored path does not exist, the chooser keeps its default directory.
        File currentDir = new File(Frame.userPreferences.get("currentDirectory", ""));
        if (currentDir.exists()) chooser.setCurrentDirectory(currentDir);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // Saves the directory the user ended in, so the next browse, in this chooser or the
            // PEM one, starts there.
            Frame.userPreferences.put("currentDirectory", chooser.getCurrentDirectory().getPath());
            File file = chooser.getSelectedFile();
            if (file != null) ksFileField.setText(file.getAbsolutePath());
        }
    }

    private void browsePemCert() {
        // Same flow as browseKeystore, sharing the same remembered directory; only the file filter
        // and the target field differ.
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("PEM Certificate Files", "pem", "crt", "cer"));
        File currentDir = new File(Frame.userPreferences.get("currentDirectory", ""));
        if (currentDir.exists()) chooser.setCurrentDirectory(currentDir);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            Frame.userPreferences.put("currentDirectory", chooser.getCurrentDirectory().getPath());
            File file = chooser.getSelectedFile();
            if (file != null) pemCertField.setText(file.getAbsolutePath());
        }
    }

    /* ================= Mode switching ================= */

    private void toggleMode() {
        // For a known label exactly one of the three flags is true, and each section's visibility
        // follows its flag.
        String selected = (String) fromComboBox.getSelectedItem();
        boolean ks = "Keystore (JKS/JCEKS/PKCS12)".equals(selected);
        boolean pem = "Certificate (PEM)".equals(selected);
        boolean url = "URL".equals(selected);

        setSectionVisible(ksFields, ks);
        setSectionVisible(pemFields, pem);
        setSectionVisible(urlFields, url);

        // Clears red markings left by a failed validation, which may belong to a section that is
        // now hidden.
        resetInvalidComponents();
        formPanel.revalidate();
        formPanel.repaint();
        // pack resizes the dialog to the rows now visible, so switching sources shrinks or grows
        // the window.
        pack();
    }
    private void setSectionVisible(JComponent[] section, boolean visible) {
        // The null guard tolerates calls made before initLayout has built the section arrays.
        if (section == null) return;
        for (JComponent c : section) {
            c.setVisible(visible);
        }
    }

    /* ================= Actions ================= */

    private void onNext() {
        // Invalid input shows one combined error and keeps the dialog open so the user can correct
        // it.
        if (!validateImportInfo()) return;

        String from = (String) fromComboBox.getSelectedItem();
        if ("Keystore (JKS/JCEKS/PKCS12)".equals(from)) {
            certs = importFromKeystoreFile();
        } else if ("Certificate (PEM)".equals(from)) {
            certs = importFromCertificateFile();
        } else  if ("URL".equals(from)) {
            certs = importFromUrl();
        } else {
            // Reached only if the combo holds a label other than the three added in
            // initComponents.
            showError("Unknown import source: " + from);
            return;
        }

        // Closes after any import attempt. When the import reported an error or the user cancelled
        // alias selection, certs is null and the caller receives null.
        close();
    }

    private X509Certificate[] importFromKeystoreFile() {
        File ksFile = new File(ksFileField.getText().trim());
        String ksType = (String) ksTypeCombo.getSelectedItem(); // "JKS" | "JCEKS" | "PKCS12"
        // getPassword returns a fresh char array, which the finally block zeroes whether loading
        // succeeds or fails.
        char[] storePwd = ksPwdField.getPassword();

        try {
            // Load KeyStore
            KeyStore ks = KeyStoreUtil.loadKeyStore(ksFile, ksType, storePwd);

            // Enumerate aliases and collect candidates
            List<String> aliases = new ArrayList<>();
            List<X509Certificate[]> chains = new ArrayList<>();

            Enumeration<String> e = ks.aliases();
            while (e.hasMoreElements()) {
                String alias = e.nextElement();

                // Get chain; fallback to single leaf if chain is null
                Certificate[] raw = ks.getCertificateChain(alias);
                Certificate leaf = ks.getCertificate(alias);
                if ((raw == null || raw.length == 0) && leaf == null) {
                    continue; // no cert content
                }
                if (raw == null || raw.length == 0) {
                    raw = new Certificate[]{ leaf };
                }

                // Entries whose conversion yields no X.509 certificates are dropped, so every
                // listed alias has a non-empty chain.
                X509Certificate[] chain = X509CertUtil.convertCertificates(raw);
                if (chain.length == 0) continue;

                aliases.add(alias);
                chains.add(chain);
            }

            if (aliases.isEmpty()) {
                showError("No certificates were found in the keystore.");
                return null;
            }

            // Always show selection UI (even with a single candidate)
            String chosen = pickAlias(aliases);
            if (chosen == null) {
                return null; // user cancelled
            }
            // Aliases come from the keystore's enumeration and are unique, so indexOf finds the
            // chain collected for the chosen alias.
            int idx = aliases.indexOf(chosen);
            return (idx >= 0) ? chains.get(idx) : null;

        } catch (Exception ex) {
            showError("Failed to open keystore: " + ex.getMessage());
            return null;
        } finally {
            if (storePwd != null) Arrays.fill(storePwd, '\0');
        }
    }

    /**
     * Shows a nested modal dialog listing the aliases in enumeration order. It returns the
     * selected alias, or null on Cancel, on closing the window, or for an empty list.
     */
    private String pickAlias(List<String> aliases) {
        if (aliases == null || aliases.isEmpty()) {
            showError("No aliases to choose from.");
            return null;
        }

        // The dialog is owned by this one and modal, so setVisible below blocks until a button or
        // the window's close control disposes it.
        final JDialog dialog = new JDialog(this, "Select Alias", true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Model + combo
        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
        for (String a : aliases) model.addElement(a);
        final JComboBox<String> combo = new JComboBox<>(model);
        combo.setSelectedIndex(0); // default selected

        // Buttons
        final JButton ok = new JButton("OK");
        final JButton cancel = new JButton("Cancel");

        // Layout (MigLayout)
        JPanel content = new JPanel(new MigLayout("insets 12, fillx", "[grow]"));
        content.setBackground(UIConstants.BACKGROUND_COLOR);

        content.add(new JLabel("Choose alias:"), "wrap");
        content.add(combo, "growx, wrap");

        // Button row (right aligned)
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        actions.add(ok);
        actions.add(cancel);
        content.add(actions, "growx");

        dialog.setContentPane(content);

        // Width: fit comfortably
        dialog.pack();
        // Keeps the width at least 420 px; for example, a packed width of 300 becomes 420, while
        // 500 stays 500.
        dialog.setSize(Math.max(dialog.getWidth(), 420), dialog.getHeight());
        dialog.setLocationRelativeTo(this);

        // Choice holder
        final String[] selected = new String[1];

        ok.addActionListener(e -> {
            selected[0] = (String) combo.getSelectedItem();
            dialog.dispose();
        });
        cancel.addActionListener(e -> {
            selected[0] = null;
            dialog.dispose();
        });

        // Enter = OK
        dialog.getRootPane().setDefaultButton(ok);

        dialog.setVisible(true);
        // Read only after setVisible returns, that is, after the dialog has been disposed.
        return selected[0];
    }

    /**
     * Reads the whole file and hands the bytes to X509CertUtil, so a file holding several
     * certificates returns all of them in the array.
     */
    private X509Certificate[] importFromCertificateFile() {
        String path = StringUtils.trim(pemCertField.getText());
        File file = new File(path);
        try {
            byte[] content = FileUtils.readFileToByteArray(file);
            return X509CertUtil.loadCertificates(content);
        } catch (IOException e) {
            showError("Unable to read certificate file (" + path + "): " + e.getMessage());
        } catch (CryptoException ex) {
            showError("Failed to parse certificate(s) from file (" + path + "): " + ex.getMessage());
        }
        // Reached only after a read or parse error, which has already been shown to the user.
        return null;
    }

    private X509Certificate[] importFromUrl() {
        String sslHost = StringUtils.trim(sslHostField.getText());
        // Parsing cannot fail here, because validateImportInfo has already required a digits-only
        // port between 1 and 65535.
        int sslPort = Integer.parseInt(StringUtils.trim(sslPortField.getText()));
        try {
            // Connects to the host and port and returns the certificates the server presented.
            // Connection or parse errors are reported and yield null.
            SslConnectionInfos sslInfo = SslUtils.readSSLConnectionInfos(sslHost, sslPort, null, null);
            return sslInfo.getServerCertificates();
        } catch (IOException | CryptoException e) {
            showError("Could not get SSL Certificate for (" + sslHost + ":" + sslPort + "). Error: " + e.getMessage());
            return null;
        }
    }

    private void close() { this.dispose(); }

    /* ================= Validation ================= */

    private boolean validateImportInfo() {
        // Checks every field of the selected source rather than stopping at the first problem.
        // Each bad field is marked red and gets one line in the message, so a single alert lists
        // all problems.
        boolean valid = true;
        StringBuilder error = new StringBuilder();
        resetInvalidComponents();

        String from = (String) fromComboBox.getSelectedItem();

        if ("Keystore (JKS/JCEKS/PKCS12)".equals(from)) {
            String ksPath = StringUtils.trim(ksFileField.getText());
            if (StringUtils.isBlank(ksPath)) {
                valid = false;
                ksFileField.setBackground(UIConstants.INVALID_COLOR);
                error.append("You must choose a keystore file.").append(System.lineSeparator());
            } else if (!new File(ksPath).isFile()) {
                valid = false;
                ksFileField.setBackground(UIConstants.INVALID_COLOR);
                error.append("Keystore file does not exist or is not a file.").append(System.lineSeparator());
            }

            if (ksTypeCombo.getSelectedItem() == null) {
                valid = false;
                ksTypeCombo.setBackground(UIConstants.INVALID_COLOR);
                error.append("You must select a keystore type.").append(System.lineSeparator());
            }
            // Only the length is checked: an empty password is rejected and any non-empty one is
            // accepted.
            if (ksPwdField.getPassword().length == 0) {
                valid = false;
                ksPwdField.setBackground(UIConstants.INVALID_COLOR);
                error.append("You must enter the keystore password.").append(System.lineSeparator());
            }

        } else if ("Certificate (PEM)".equals(from)) {
            String pemPath = StringUtils.trim(pemCertField.getText());
            if (StringUtils.isBlank(pemPath)) {
                valid = false;
                pemCertField.setBackground(UIConstants.INVALID_COLOR);
                error.append("You must choose a PEM certificate file.").append(System.lineSeparator());
            } else if (!new File(pemPath).isFile()) {
                valid = false;
                pemCertField.setBackground(UIConstants.INVALID_COLOR);
                error.append("PEM certificate file does not exist or is not a file.").append(System.lineSeparator());
            }

        } else if ("URL".equals(from)) {
            String sslHost = StringUtils.trim(sslHostField.getText());
            String sslPort = StringUtils.trim(sslPortField.getText());

            if (StringUtils.isBlank(sslHost)) {
                valid = false;
                sslHostField.setBackground(UIConstants.INVALID_COLOR);
                error.append("You must enter an SSL host.").append(System.lineSeparator());
            }
            if (StringUtils.isBlank(sslPort)) {
                valid = false;
                sslPortField.setBackground(UIConstants.INVALID_COLOR);
                error.append("You must enter an SSL port.").append(System.lineSeparator());
            } else if (!StringUtils.isNumeric(sslPort)) {
                valid = false;
                sslPortField.setBackground(UIConstants.INVALID_COLOR);
                error.append("SSL port should be numeric.").append(System.lineSeparator());
            } else {
                // A digits-only string can still overflow int; for example, "99999999999" makes
                // parseInt throw the exception caught below. By contrast, "70000" parses but fails
                // the range check.
                try {
                    int port = Integer.parseInt(sslPort);
                    if (port < 1 || port > 65535) {
                        valid = false;
                        sslPortField.setBackground(UIConstants.INVALID_COLOR);
                        error.append("SSL port must be between 1 and 65535.").append(System.lineSeparator());
                    }
                } catch (NumberFormatException nfe) {
                    valid = false;
                    sslPortField.setBackground(UIConstants.INVALID_COLOR);
                    error.append("SSL port is not a valid number.").append(System.lineSeparator());
                }
            }
        }

        if (!valid) showError(error.toString());
        return valid;
    }

    /**
     * Setting a background to null restores the look-and-feel default. The null guards allow this
     * to be called before initComponents has created the fields.
     */
    public void resetInvalidComponents() {
        if (ksFileField != null) ksFileField.setBackground(null);
        if (ksTypeCombo != null) ksTypeCombo.setBackground(null);
        if (ksPwdField != null) ksPwdField.setBackground(null);
        if (pemCertField != null) pemCertField.setBackground(null);
        if (sslHostField != null) sslHostField.setBackground(null);
        if (sslPortField != null) sslPortField.setBackground(null);
    }

    /**
     * Shows the message in an error alert through the main frame, parented on this dialog.
     */
    private void showError(String err) {
        PlatformUI.MIRTH_FRAME.alertError(this, err);
    }

    /**
     * Returns null until an import succeeds; callers read it after the constructor returns.
     */
    public X509Certificate[] getCertificates() {
        return certs;
    }
}
