/*
 * Saves one certificate, identified by uid and alias, to a local file either as PEM or as a JKS,
 * JCEKS or PKCS12 keystore that also carries the private key. The format combo drives the rest:
 * changing it clears the chosen file and shows the password row only for keystore formats. Export
 * fetches the data from SSLManagerServiceClient and writes it with commons-io. For keystores the
 * password goes to the service, and an INVALID_KEYSTORE_PASSWORD error counts toward a lockout
 * that PasswordLockoutManager tracks under KEY_EXPORT_CERTIFICATE; reaching it hands off to the
 * base class's lock handling.
 */
package com.dorreto.ssl.client.dialog;

import com.dorreto.ssl.client.exception.SSLManagerApiClientException;
import com.dorreto.ssl.client.service.SSLManagerServiceClient;
import com.dorreto.ssl.client.util.FileChooser;
import com.dorreto.ssl.client.util.FileNameUtil;
import com.dorreto.ssl.client.util.PasswordLockoutManager;
import com.mirth.connect.client.ui.Frame;
import com.mirth.connect.client.ui.PlatformUI;
import com.mirth.connect.client.ui.UIConstants;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.commons.io.FileUtils;

public class ExportCertificateDialog extends AbstractExportLockoutDialog {

    private final Frame parent;
    private final String alias;
    /**
     * Sent with alias in every service call to name the certificate to export.
     */
    private final String uid;

    // Form components
    private JLabel formatLabel;
    private JComboBox<String> formatCombo;
    private JLabel passwordLabel;
    private JPasswordField passwordField;

    private JLabel locationLabel;
    private JTextField fileField;
    private JButton browseButton;

    private JLabel lockLabel;

    private JButton exportButton;
    private JButton cancelButton;

    // File to export to
    private File selectedFile;

    public ExportCertificateDialog(Frame parent, String alias, String uid) {
        super(parent, true);
        this.parent = parent;
        this.alias = alias;
        this.uid = uid;

        initComponents();
        initLayout();

        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                ExportCertificateDialog.this.dispose();
            }
        });

        this.setTitle("Export Certificate");
        this.pack();
        this.setLocationRelativeTo(parent);
    }
    
    /**
     * The same key is used to count, reset and check wrong attempts, so every export dialog shares
     * one counter.
     */
    @Override
    protected String getLockKey() {
        return PasswordLockoutManager.KEY_EXPORT_CERTIFICATE;
    }

    /**
     * These two accessors give the base class the export button and the label for the lock
     * message.
     */
    @Override
    protected JButton getExportButton() { return exportButton; }

    @Override
    protected JLabel getLockLabel() { return lockLabel; }

    private void initComponents() {

        this.setBackground(UIConstants.BACKGROUND_COLOR);
        this.getContentPane().setBackground(this.getBackground());

        formatLabel = new JLabel("Certificate Format:");
        formatCombo = new JComboBox<>();
        formatCombo.addItem("PEM (Certificate only)");
        formatCombo.addItem("JKS (Certificate + Private Key)");
        formatCombo.addItem("JCEKS (Certificate + Private Key)");
        formatCombo.addItem("PKCS12 (Certificate + Private Key)");
        // The listener is attached after the items are added, so filling the combo does not
        // trigger onFormatChanged. updatePasswordState is called directly at the end instead.
        formatCombo.addActionListener(e -> onFormatChanged());

        passwordLabel = new JLabel("Keystore Password:");
        passwordField = new JPasswordField(20);

        locationLabel = new JLabel("Export Location:");
        fileField = new JTextField();
        // Read-only, so the path can only come from the Browse chooser, which keeps selectedFile
        // and the shown text in step.
        fileField.setEditable(false);

        browseButton = new JButton("Browse");
        browseButton.addActionListener(e -> browseExportFile());

        // A single space keeps the label's height, so the layout does not shift when a lock
        // message appears.
        lockLabel = new JLabel(" ");
        lockLabel.setForeground(java.awt.Color.RED);

        exportButton = new JButton("Export");
        exportButton.addActionListener(e -> onExport());

        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> dispose());

        updatePasswordState();
    }

    private void initLayout() {
        // Let the dialog size to preferred size of internal panels
        this.setLayout(new net.miginfocom.swing.MigLayout("insets 12, novisualpadding, hidemode 3, fill", "[grow]", ""));

        // Content panel (pref width)
        JPanel formPanel = new JPanel(new net.miginfocom.swing.MigLayout(
            "insets 0, novisualpadding, hidemode 0, fillx",
            "[right]rel[grow,fill]rel[pref]"
        ));
        formPanel.setBackground(UIConstants.BACKGROUND_COLOR);

        // Row 1: Format
        formPanel.add(formatLabel, "right");
        formPanel.add(formatCombo, "w 240!, growx, wrap");

        // Row 2: Location + Browse
        formPanel.add(locationLabel, "right");
        formPanel.add(fileField, "growx, w 240!");
        formPanel.add(browseButton, "wrap");

        // Row 3: Password
        formPanel.add(passwordLabel, "right");
        formPanel.add(passwordField, "w 240!, growx, wrap");

        // Row 4: Lock message, under the field column
        formPanel.add(lockLabel, "skip 1, span 2, wrap");

        this.add(formPanel, "growx");

        // Footer buttons
        this.add(new javax.swing.JSeparator(), "newline, sx, growx");
        this.add(exportButton, "newline, sx, right, split 2");
        this.add(cancelButton);
    }

    private void onFormatChanged() {
        // A file chosen for one format would carry the wrong extension, so the choice is dropped
        // and must be made again.
        selectedFile = null;
        fileField.setText("");
        updatePasswordState();
    }

    private void onExport() {

        // Returns without any message while the lockout is active.
        if (isLocked()) return;

        if (selectedFile == null) {
            alertError("Please choose a file location.");
            return;
        }

        String selectedFormat = (String) formatCombo.getSelectedItem();

        // password required only for keystore formats
        if (needsPassword(selectedFormat) && passwordField.getPassword().length == 0) {
            alertError("Password is required to export certificate with private key.");
            return;
        }

        // PEM carries only the certificate chain, so no password is involved.
        if (!needsPassword(selectedFormat)) {
            exportPem();
        } else {
            exportKeystore(selectedFormat);
        }
    }

    private void exportPem() {
        try {
            String pemChain = SSLManagerServiceClient.getInstance()
                .exportCertificateChain(uid, alias);

            // Null or blank text counts as a failure, and no file is written.
            if (pemChain == null || pemChain.trim().isEmpty()) {
                alertError("Failed to export certificate. No data returned.");
                return;
            }

            // Written trimmed as UTF-8, replacing any existing file at that path.
            FileUtils.writeStringToFile(selectedFile, pemChain.trim(), StandardCharsets.UTF_8);
            // A successful export resets the wrong-password count for this key.
            PasswordLockoutManager.resetWrongAttempts(getLockKey());
            // The dialog is disposed first, so the success message is shown over the parent frame.
            dispose();
            JOptionPane.showMessageDialog(parent, "Certificate exported successfully.", "Success", JOptionPane.INFORMATION_MESSAGE);

        } catch (Exception e) {
            alertError("Failed to export certificate: " + e.getMessage());
        }
    }

    private void exportKeystore(String selectedFormat) {
        // Copied into a String for the service call; the field itself is cleared in finally on
        // every path.
        String keystorePassword = new String(passwordField.getPassword());
        try {
       
            byte[] keystoreBytes = SSLManagerServiceClient.getInstance()
                .exportCertificateWithPrivateKey(uid, alias, keystorePassword, selectedFormat);

            if (keystoreBytes == null || keystoreBytes.length == 0) {
                alertError("Failed to export certificate. No data returned.");
                return;
            }

            FileUtils.writeByteArrayToFile(selectedFile, keystoreBytes);
            PasswordLockoutManager.resetWrongAttempts(getLockKey());
            dispose();
            JOptionPane.showMessageDialog(parent, "Certificate exported successfully.", "Success", JOptionPane.INFORMATION_MESSAGE);

        } catch (SSLManagerApiClientException e) {
            // Wrong passwords count toward the shared lockout
            if(isIncorrectPasswordError(e)) {
               handleWrongPassword();
               return;
            }

            alertError("Failed to export certificate: " + e.getMessage());
        } catch (Exception e) {
            alertError("Failed to export certificate: " + e.getMessage());
        } finally {
            // Runs after success, a wrong password and any other failure alike, so each attempt
            // needs the password typed again.
            this.clearPassword();
        }
    }

    /**
    * Increments wrong-attempt count on shared lock key.
    * Locks dialog if limit reached.
    */
    private void handleWrongPassword() {

        // The count is incremented first; the returned flag says whether this attempt reached the
        // lock.
        boolean locked = PasswordLockoutManager.incrementAndCheck(getLockKey());

        if (locked) {
            // Lock immediately via centralized guard
            applyGlobalLockStateIfNeeded();
        } else {
            // Not locked yet, so the message shows the count after the increment. For example, a
            // second miss with a maximum of 5 reads "Attempt 2 of 5".
            int attempts = PasswordLockoutManager.getWrongAttempts(getLockKey());
            JOptionPane.showMessageDialog(
                this,
                "Invalid password. Please try again. Attempt "
                + attempts + " of " + PasswordLockoutManager.getMaxAttempts(),
                "Invalid Password",
                JOptionPane.ERROR_MESSAGE
            );
        }
    }

    /**
    * Detects wrong-password failures from backend.
    */
    private boolean isIncorrectPasswordError(SSLManagerApiClientException e) {
        // Only the INVALID_KEYSTORE_PASSWORD code counts. A missing error body or any other code
        // falls through to a plain error alert.
        return e.getError() != null
            && "INVALID_KEYSTORE_PASSWORD".equals(e.getError().getCode());
    }

    private void browseExportFile() {
        String fmt = (String) formatCombo.getSelectedItem();
        String ext = extensionForFormat(fmt);

        // The default name is the cleaned alias followed by .cer and the format extension; with
        // PKCS12 it ends in ".cer.p12".
        String defaultFileName = FileNameUtil.cleanFileName(alias) + ".cer" + ext;
        FileChooser fileChooser = new FileChooser();
        // ext.substring(1) drops the dot, so the chooser gets "p12" rather than ".p12".
        File f = fileChooser.createFileForExport(parent, defaultFileName, ext.substring(1));

        // On null, the previous selection and its shown path stay as they were.
        if (f != null) {
            selectedFile = f;
            fileField.setText(f.getAbsolutePath());
        }
    }

    private void updatePasswordState() {
        String fmt = (String) formatCombo.getSelectedItem();
        boolean needs = needsPassword(fmt);

        passwordLabel.setVisible(needs);
        passwordField.setVisible(needs);
        // The field is disabled as well as hidden for PEM, and switching to PEM wipes any typed
        // password.
        passwordField.setEnabled(needs);

        if (!needs) clearPassword();
    }

    private void clearPassword() {
        // getPassword returns a fresh array, so zeroing it wipes only that copy; setText then
        // empties the field itself.
        char[] pw = passwordField.getPassword();
        if (pw != null) java.util.Arrays.fill(pw, '\0');
        passwordField.setText("");
    }

    private static boolean needsPassword(String fmt) {
        // Matches substrings of the combo's display text. "PEM (Certificate only)" contains none
        // of them, so it is the only entry that needs no password.
        return fmt != null && (fmt.contains("JKS") || fmt.contains("JCEKS") || fmt.contains("PKCS12"));
    }

    private static String extensionForFormat(String fmt) {
        if (fmt == null) return ".pem";
        // Checked in order. "JCEKS" does not contain "JKS", so the JCEKS entry reaches its own
        // branch and gets .jceks; null and PEM fall back to .pem.
        if (fmt.contains("JKS")) return ".jks";
        if (fmt.contains("JCEKS")) return ".jceks";
        if (fmt.contains("PKCS12")) return ".p12";
        return ".pem";
    }

    private void alertError(String msg) {
        PlatformUI.MIRTH_FRAME.alertError(this, msg);
    }

}
