/*
 * Collects a name, a store type and a matching password pair in a modal dialog, then asks the SSL
 * manager service to create either a truststore or a keystore, depending on the constructor flag.
 * Input is validated first, including a clash check against the caller's map of existing stores
 * keyed as name plus "." plus type. The constructor shows the dialog and blocks until it is
 * disposed. The caller then reads getKeyStoreSaved, which is null if the user cancelled or
 * creation failed.
 */
package com.dorreto.ssl.client.dialog;

import com.dorreto.ssl.client.service.SSLManagerServiceClient;
import com.dorreto.ssl.shared.model.KeyStoreInfo;
import com.mirth.connect.client.ui.Frame;
import com.mirth.connect.client.ui.MirthDialog;
import com.mirth.connect.client.ui.PlatformUI;
import com.mirth.connect.client.ui.UIConstants;

import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class KeyStoreDialog extends MirthDialog {

    /**
     * Existing stores keyed as name.type, for example "clients.JKS". Only the keys are read, to
     * reject duplicates.
     */
    private final Map<String, Object> keyStoreMap;
    /**
     * Set only when the service call succeeds.
     */
    KeyStoreInfo keyStoreInfoSaved;

    public KeyStoreDialog(Frame parent, Map<String, Object> map, boolean isTruststore) {
        super(parent, true);
        this.parent = parent;
        this.keyStoreMap = map;
        this.isTruststore = isTruststore;

        initComponents();
        initLayout();

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle(isTruststore ? "Add Trusted Store" : "Add Key Store");
        this.pack();
        setLocationRelativeTo(parent);
        // The dialog is modal, so this blocks until a successful save, Cancel, or closing the
        // window disposes it.
        this.setVisible(true);
    }

    private void initComponents() {
        setBackground(UIConstants.BACKGROUND_COLOR);
        getContentPane().setBackground(getBackground());

        filenameLabel = new JLabel("Name:");
        filename = new JTextField();

        typeComboBox = new JComboBox<>();
        typeComboBox.addItem("JKS");
        typeComboBox.addItem("JCEKS");
        typeComboBox.addItem("PKCS12");
        typeComboBox.getModel().setSelectedItem("JKS");

        passwordLabel = new JLabel("New Password:");
        passwordField = new JPasswordField();

        confirmPasswordLabel = new JLabel("Confirm New Password:");
        confirmPasswordField = new JPasswordField();

        saveButton = new JButton("Save");
        saveButton.addActionListener(evt -> save());

        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(evt -> close());
    }

    private void initLayout() {
        // 12 px insets, let components fill
        setLayout(new MigLayout("insets 12, novisualpadding, hidemode 3, fill"));

        // Center the form; columns:
        // col0: right-aligned labels
        // col1: fills its cell
        // col2: 125 px for extra control (like type combo)
        JPanel addPanel = new JPanel(new MigLayout("insets 0 10 10 10, novisualpadding, hidemode 0, align center, fill",
            "25[right][fill][125]"));
        addPanel.setBackground(UIConstants.BACKGROUND_COLOR);
        addPanel.setBorder(BorderFactory.createEmptyBorder());
        addPanel.setMinimumSize(getMinimumSize());
        addPanel.setMaximumSize(getMaximumSize());

        addPanel.add(filenameLabel, "right");
        addPanel.add(filename, "w 200!"); // fixed width 200 px
        addPanel.add(typeComboBox);       // sits in col2
        addPanel.add(passwordLabel, "newline, right");
        addPanel.add(passwordField, "w 200!");
        addPanel.add(confirmPasswordLabel, "newline, right");
        addPanel.add(confirmPasswordField, "w 200!");

        add(addPanel, "growx");
        add(new JSeparator(), "newline, sx, growx");
        add(saveButton, "newline, sx, right, split 2");
        add(cancelButton);
    }

    private void save() {
        // A failed validation leaves the dialog open, with all problems shown in one alert.
        if (!validateKeyStore()) return;

        try {
            String name = filename.getText();
            String type = (String) typeComboBox.getSelectedItem();
            // The char array from the password field is turned into a String for the service call.
            String password = String.valueOf(passwordField.getPassword());

            if (isTruststore) {
                keyStoreInfoSaved = SSLManagerServiceClient.getInstance().createTruststore(name, type, password);
            } else {
                keyStoreInfoSaved = SSLManagerServiceClient.getInstance().createKeystore(name, type, password);
            }

            // Closes only on success; after an exception the dialog stays open so the user can
            // retry.
            close();
        } catch (Exception e) {
            // The exception's toString, which is its class name plus its message, is appended to
            // the alert.
            showError((isTruststore ? "Failed to add trusted store. Error: " : "Failed to add key store. Error: ") + e);
        }
    }

    private void close() {
        this.dispose();
    }

    private boolean validateKeyStore() {
        boolean valid = true;
        String errorMessage = "";

        resetInvalidComponents();

        // All checks run, so every problem is listed. Blank passwords trip the blank checks but
        // not the mismatch check, since two blank strings are equal.
        if (StringUtils.isBlank(filename.getText())) {
            valid = false;
            filename.setBackground(UIConstants.INVALID_COLOR);
            errorMessage += "You must enter a keystore name." + System.lineSeparator();
        }
        if (StringUtils.isBlank(String.valueOf(passwordField.getPassword()))) {
            valid = false;
            passwordField.setBackground(UIConstants.INVALID_COLOR);
            errorMessage += "You must enter a password." + System.lineSeparator();
        }
        if (StringUtils.isBlank(String.valueOf(confirmPasswordField.getPassword()))) {
            valid = false;
            confirmPasswordField.setBackground(UIConstants.INVALID_COLOR);
            errorMessage += "You must enter a confirm password." + System.lineSeparator();
        }
        // A mismatch marks both password fields; for example, "abc" and "abd" fail here even
        // though neither is blank.
        if (!String.valueOf(passwordField.getPassword()).equals(String.valueOf(confirmPasswordField.getPassword()))) {
            valid = false;
            passwordField.setBackground(UIConstants.INVALID_COLOR);
            confirmPasswordField.setBackground(UIConstants.INVALID_COLOR);
            errorMessage += "Passwords must be the same." + System.lineSeparator();
        }

        // Builds the same name.type key the map uses. For example, name "clients" with type PKCS12
        // gives "clients.PKCS12", which is rejected if that key exists, while "clients.JKS" stays
        // available.
        String uid = filename.getText() + "." + typeComboBox.getSelectedItem();
        if (keyStoreMap.containsKey(uid)) {
            valid = false;
            filename.setBackground(UIConstants.INVALID_COLOR);
            typeComboBox.setBackground(UIConstants.INVALID_COLOR);
            errorMessage += uid + " is taken." + System.lineSeparator();
        }

        if (!valid) showError(errorMessage);
        return valid;
    }

    public void resetInvalidComponents() {
        filename.setBackground(null);
        // The combo is reset to the UI's combo color rather than null, unlike the text and
        // password fields.
        typeComboBox.setBackground(UIConstants.COMBO_BOX_BACKGROUND);
        passwordField.setBackground(null);
        confirmPasswordField.setBackground(null);
    }

    private void showError(String err) {
        PlatformUI.MIRTH_FRAME.alertError(this, err);
    }

    public KeyStoreInfo getKeyStoreSaved() {
        return keyStoreInfoSaved;
    }

    /**
     * Field initializers run before the constructor body, so the value passed to the constructor
     * overrides this default.
     */
    private boolean isTruststore = false;

    private JTextField filename;
    private JLabel filenameLabel;

    private JComboBox<String> typeComboBox;

    private JPasswordField passwordField;
    private JLabel passwordLabel;

    private JPasswordField confirmPasswordField;
    private JLabel confirmPasswordLabel;

    private JButton saveButton;
    private JButton cancelButton;

    private final Frame parent;
}
