/*
 * Shows a modal dialog that exports one private key, identified by uid and alias, to a local file.
 * The user picks a format in the combo, chooses a target file through browseExportFile and enters
 * the keystore password. onExport then asks SSLManagerServiceClient for the key in the matching
 * server format and writes it, decoding Base64 to raw bytes for DER and writing UTF-8 text
 * otherwise. Changing the format discards the chosen file, so a file must be chosen again after
 * each format change. Wrong-password failures are counted by PasswordLockoutManager under the
 * private-key export key, and a successful export resets that count.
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

import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;

public class ExportPrivateKeyDialog extends AbstractExportLockoutDialog {
    private final Frame parent;
    private final String alias;
    private final String uid;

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

    /**
     * Set only by browseExportFile and cleared on any format change; null means no target is
     * chosen, which onExport rejects.
     */
    private File selectedFile;

    public ExportPrivateKeyDialog(Frame parent, String alias, String uid) {
        super(parent, true);
        this.parent = parent;
        this.alias = alias;
        this.uid = uid;

        initComponents();
        initLayout();

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });
        setTitle("Export Private Key");
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * These three overrides give the base class the lockout key and the widgets it uses for
     * lockout state; onExport and handleWrongPassword count attempts under the same key.
     */
    @Override
    protected String getLockKey() {
        return PasswordLockoutManager.KEY_EXPORT_PRIVATE_KEY;
    }

    @Override
    protected JButton getExportButton() {
        return exportButton;
    }

    @Override
    protected JLabel getLockLabel() {
        return lockLabel;
    }

    private void initComponents() {
        setBackground(UIConstants.BACKGROUND_COLOR);
        getContentPane().setBackground(getBackground());

        formatLabel = new JLabel("Key Format:");
        formatCombo = new JComboBox<>();
        formatCombo.addItem("PEM (PKCS1)");
        formatCombo.addItem("PEM (PKCS8)");
        formatCombo.addItem("PEM (PKCS8 Encrypted)");
        formatCombo.addItem("DER (PKCS8)");
        // Any selection change clears the chosen file, because its default name and extension came
        // from the previous format.
        formatCombo.addActionListener(e -> onFormatChanged());

        passwordLabel = new JLabel("Keystore Password:");
        passwordField = new JPasswordField(20);

        locationLabel = new JLabel("Export Location:");
        fileField = new JTextField();
        // Read-only, so the path can only come from the Browse chooser, which keeps selectedFile
        // and this text in step.
        fileField.setEditable(false);
        browseButton = new JButton("Browse");
        browseButton.addActionListener(e -> browseExportFile());

        // A single space rather than empty text keeps the label's height in the layout before any
        // lockout message appears.
        lockLabel = new JLabel(" ");
        lockLabel.setForeground(Color.RED);

        exportButton = new JButton("Export");
        exportButton.addActionListener(e -> onExport());

        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> dispose());
    }

    private void initLayout() {
        setLayout(new MigLayout("insets 12, novisualpadding, hidemode 3, fill", "[grow]", ""));

        JPanel formPanel = new JPanel(
            new MigLayout("insets 0, novisualpadding, hidemode 3, fillx", "[right]rel[grow,fill]rel[pref]"));
        formPanel.setBackground(UIConstants.BACKGROUND_COLOR);

        formPanel.add(formatLabel, "right");
        formPanel.add(formatCombo, "w 240!, growx, wrap");

        formPanel.add(locationLabel, "right");
        formPanel.add(fileField, "growx, w 240!");
        formPanel.add(browseButton, "wrap");

        formPanel.add(passwordLabel, "right");
        formPanel.add(passwordField, "w 240!, growx, wrap");

        // skip 1 places the lockout message under the input column, spanning the field and Browse
        // columns.
        formPanel.add(lockLabel, "skip 1, span 2, wrap");

        add(formPanel, "growx");

        add(new JSeparator(), "newline, sx, growx");

        add(exportButton, "newline, sx, right, split 2");
        add(cancelButton);
    }

    private void onFormatChanged() {
        selectedFile = null;
        fileField.setText("");
    }

    private void onExport() {
        // Checks run as lockout, then file, then password, so a locked dialog never calls the
        // server; these early returns come before the try, so the typed password is kept for
        // another attempt.
        if (isLocked()) {
            return;
        }
        if (selectedFile == null) {
            alertError("Please choose a file location.");
            return;
        }

        // Always require password for private key export
        if (passwordField.getPassword().length == 0) {
            alertError("Password is required to export private keys.");
            return;
        }

        String selectedFormat = (String) formatCombo.getSelectedItem();
        String keystorePassword = new String(passwordField.getPassword());
        String serverFormat = toServerFormat(selectedFormat);

        try {
            String result = SSLManagerServiceClient.getInstance().exportPrivateKey(uid, alias, keystorePassword,
                serverFormat);
            if (result == null) {
                alertError("Failed to export private key. No data returned.");
                return;
            }

            // DER results arrive as Base64 text and are decoded to raw bytes. For example, 'DER
            // (PKCS8)' gives serverFormat DER and a binary file, while every PEM variant is
            // written as the UTF-8 text received.
            if ("DER".equals(serverFormat) || "PKCS12".equals(serverFormat)) {
                byte[] bytes = java.util.Base64.getDecoder().decode(result);
                FileUtils.writeByteArrayToFile(selectedFile, bytes);
            } else {
                FileUtils.writeStringToFile(selectedFile, result, StandardCharsets.UTF_8);
            }

            // reset wrong attempts after successful export
            PasswordLockoutManager.resetWrongAttempts(getLockKey());
            // The dialog is disposed before the success message, so that message is parented to
            // the main frame.
            dispose();
            javax.swing.JOptionPane.showMessageDialog(parent, "Private key exported successfully.", "Success",
                javax.swing.JOptionPane.INFORMATION_MESSAGE);
        } catch (SSLManagerApiClientException e) {
            // Only a server error coded INVALID_KEYSTORE_PASSWORD counts toward lockout; any other
            // API or I/O failure just shows its message and leaves the attempt count unchanged.
            if (isIncorrectPasswordError(e)) {
                // Wrong password case
                handleWrongPassword();
                return;
            }
            // Other errors
            alertError("Failed to export private key: " + e.getMessage());
        } catch (Exception e) {
            alertError("Failed to export private key: " + e.getMessage());
        } finally {
            // Runs on every path that reached the try, success or failure, so the user must retype
            // the password after any export attempt.
            clearPassword();
        }
    }

    private void handleWrongPassword() {
        // increment attempts and check if we need to lock
        boolean locked = PasswordLockoutManager.incrementAndCheck(getLockKey());
        if (locked) {
            applyGlobalLockStateIfNeeded();
        } else {
            // Show error dialog with the current attempt count
            int attempts = PasswordLockoutManager.getWrongAttempts(getLockKey());
            javax.swing.JOptionPane.showMessageDialog(this,
                "Invalid password. Please try again. Attempt " + attempts + " of " + PasswordLockoutManager.getMaxAttempts(),
                "Invalid Password", javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Checks whether the server rejected the keystore password.
     */
    private boolean isIncorrectPasswordError(SSLManagerApiClientException e) {
        // A null error object means the failure carries no code and is not treated as a password
        // error.
        return e.getError() != null &&
               "INVALID_KEYSTORE_PASSWORD".equals(e.getError().getCode());
    }

    private void browseExportFile() {
        String fmt = (String) formatCombo.getSelectedItem();
        String defaultFileName = getDefaultFileNameForFormat(fmt);
        String ext = extensionForFormat(fmt);
        // Unified chooser for export
        File f = new FileChooser().createFileForExport(parent, defaultFileName, ext.substring(1));
        if (f != null) {
            selectedFile = f;
            fileField.setText(f.getAbsolutePath());
        }
    }

    private void clearPassword() {
        // The char array returned here is zero-filled before the field text is emptied.
        char[] pw = passwordField.getPassword();
        if (pw != null) {
            java.util.Arrays.fill(pw, '\0');
        }
        passwordField.setText("");
    }

    private String getDefaultFileNameForFormat(String fmt) {
        String base = FileNameUtil.cleanFileName(alias);

        // The order matters because labels overlap: 'PEM (PKCS8 Encrypted)' contains PKCS8 too, so
        // the Encrypted test must come before the plain PEM/PKCS8 test to give
        // alias.private.pkcs8.encrypted.pem. A null format gets the PKCS1 name.
        if (fmt == null || fmt.contains("PKCS1")) {
            return base + ".private.pkcs1.pem";
        }
        if (fmt.contains("Encrypted")) {
            return base + ".private.pkcs8.encrypted.pem";
        }
        if (fmt.contains("PEM") && fmt.contains("PKCS8")) {
            return base + ".private.pkcs8.pem";
        }
        if (fmt.contains("DER")) {
            return base + ".private.pkcs8.der";
        }
        return base + ".private.pkcs8.pem";
    }

    private static String extensionForFormat(String fmt) {
        // Null or any label containing PEM maps to .pem; of the combo's four labels only 'DER
        // (PKCS8)' reaches the .der branch.
        if (fmt != null && !fmt.contains("PEM")) {
            if (fmt.contains("DER")) {
                return ".der";
            }
            return ".p12";
        }
        return ".pem";
    }

    private static String toServerFormat(String fmt) {
        // Maps the combo label to the format code sent to the server. 'PEM (PKCS8)' matches none
        // of the three tests and falls through to PEM_PKCS8.
        if (fmt == null) {
            return "PEM_PKCS8";
        }
        if (fmt.contains("PKCS1"))
            return "PEM_PKCS1";
        if (fmt.contains("Encrypted"))
            return "PEM_PKCS8_ENCRYPTED";
        if (fmt.contains("DER"))
            return "DER";
        return "PEM_PKCS8"; // defaults to PKCS8 PEM
    }

    private void alertError(String msg) {
        // Errors are shown through the main application frame, anchored on this dialog.
        PlatformUI.MIRTH_FRAME.alertError(this, msg);
    }
}
