/*
 * Collects the fields for a new certificate in a keystore, checks them, and asks the server to
 * create it. The constructor builds, lays out and shows the modal dialog itself, so it returns
 * only after the dialog is disposed, and the caller then reads getCertificateAdded(). Save runs
 * validateCertificate(), which gathers every problem into one alert, then builds a CertificateInfo
 * from the inputs and sends it with the keystore's uid through SSLManagerServiceClient. Subject
 * and issuer are edited through DistinguishedNameDialog, and the alias is forced to lower case as
 * it is typed.
 */
package com.dorreto.ssl.client.dialog;

import com.dorreto.ssl.client.service.SSLManagerServiceClient;
import com.dorreto.ssl.client.table.SanTable;
import com.dorreto.ssl.shared.model.CertificateInfo;
import com.dorreto.ssl.shared.model.KeyStoreInfo;
import com.mirth.connect.client.ui.Frame;
import com.mirth.connect.client.ui.MirthDialog;
import com.mirth.connect.client.ui.PlatformUI;
import com.mirth.connect.client.ui.UIConstants;
import com.mirth.connect.client.ui.components.MirthDatePicker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class CertificateDialog extends MirthDialog {
    /**
     * Target keystore: its uid addresses the create call, and its isExistedCertificate answers the
     * duplicate-alias check.
     */
    KeyStoreInfo keystoreInfo;

    /**
     * Carries every entered value, the password included, exactly as it was sent to the server.
     */
    private CertificateInfo certificateSaved;

    // Alias
    private JLabel aliasLabel;
    private JTextField aliasField;

    // Subject
    private JLabel subjectLabel;
    private JTextField subjectField;
    private JButton subjectBtn;

    // Issuer
    private JLabel issuerLabel;
    private JTextField issuerField;
    private JButton issuerBtn;

    // Date
    private JLabel validDateLabel;
    private MirthDatePicker validDatePicker;
    private JLabel expirationDateLabel;
    private MirthDatePicker expirationDatePicker;

    // SAN
    private SanTable sanTable;
    private JScrollPane sanScrollPane;
    private JButton sanNewBtn;
    private JButton sanDeleteBtn;

    private JLabel keyAlgorithmLabel;
    private JComboBox<String> keyAlgorithmComboBox;
    private JLabel keySizeLabel;
    private JComboBox<String> keySizeComboBox;
    private JLabel signatureAlgorithmLabel;
    private JComboBox<String> signatureAlgorithmComboBox;
    private JLabel passwordLabel;
    private JPasswordField passwordField;
    private JLabel confirmPasswordLabel;
    private JPasswordField confirmPasswordField;

    private JButton saveButton;
    private JButton cancelButton;

    /**
     * Kept as the owner for the distinguished-name dialogs opened by the wrench buttons.
     */
    private final Frame parent;

    // ===========================================================
    // Constructor
    // ===========================================================
    public CertificateDialog(Frame parent, KeyStoreInfo keystoreInfo) {
        super(parent, true);

        this.parent = parent;
        this.keystoreInfo = keystoreInfo;

        initComponents();
        initLayout();
        // Runs after layout so the SAN table is set up before the dialog is shown.
        resetComponents();

        setDefaultCloseOperation(MirthDialog.DISPOSE_ON_CLOSE);
        setTitle("Add Certificate");
        pack();
        setLocationRelativeTo(parent);
        // The dialog is modal, so this call blocks until save() or Cancel disposes it, and the
        // constructor returns only then.
        setVisible(true);
    }

    // ===========================================================
    // Init Components
    // ===========================================================
    private void initComponents() {
        setBackground(UIConstants.BACKGROUND_COLOR);
        getContentPane().setBackground(getBackground());

        // Alias
        aliasLabel = new JLabel("Alias:");
        // The filter installed below lowercases all typed or pasted alias text, so the alias is
        // saved and checked for duplicates in lower case.
        aliasField = new JTextField();
        ((AbstractDocument) aliasField.getDocument()).setDocumentFilter(new LowerCaseDocumentFilter());

        // Subject
        subjectLabel = new JLabel("Subject:");
        subjectField = new JTextField();
        // Read-only, so the wrench button is the only way to set a subject; validation therefore
        // highlights the button rather than the field.
        subjectField.setEditable(false);
        subjectBtn = new JButton(new ImageIcon(Frame.class.getResource("images/wrench.png")));
        subjectBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // The current subject goes in as a StringBuilder; whatever the builder holds after
                // the DistinguishedNameDialog constructor returns replaces the field text.
                String name = StringUtils.trim(subjectField.getText());
                StringBuilder builder = new StringBuilder(name);
                new DistinguishedNameDialog(parent, builder);
                subjectField.setText(builder.toString());
            }
        });

        // Issuer
        issuerLabel = new JLabel("Issuer:");
        issuerField = new JTextField();
        issuerField.setEditable(false);
        issuerBtn = new JButton(new ImageIcon(Frame.class.getResource("images/wrench.png")));
        issuerBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Same round trip as the subject: the builder's contents after the dialog returns
                // become the issuer text.
                String name = StringUtils.trim(issuerField.getText());
                StringBuilder builder = new StringBuilder(name);
                new DistinguishedNameDialog(parent, builder);
                issuerField.setText(builder.toString());
            }
        });

        // Date
        validDateLabel = new JLabel("Valid Date:");
        validDatePicker = new MirthDatePicker();

        expirationDateLabel = new JLabel("Expiration Date:");
        expirationDatePicker = new MirthDatePicker();

        // Key Algorithm
        keyAlgorithmLabel = new JLabel("Key Algorithm:");
        keyAlgorithmComboBox = new JComboBox<String>();
        keyAlgorithmComboBox.addItem("RSA");
        // RSA is the only key algorithm offered, matching the signature choices below, which all
        // end in withRSA.
        keyAlgorithmComboBox.getModel().setSelectedItem("RSA");

        // Key Size
        keySizeLabel = new JLabel("Key Size:");
        keySizeComboBox = new JComboBox<String>();
        // Sizes are kept as strings and passed to CertificateInfo as strings; 2048 is preselected.
        keySizeComboBox.addItem("1024");
        keySizeComboBox.addItem("2048");
        keySizeComboBox.addItem("3072");
        keySizeComboBox.addItem("4096");
        keySizeComboBox.getModel().setSelectedItem("2048");

        // Signature Algorithm
        signatureAlgorithmLabel = new JLabel("Signature Algorithm:");
        signatureAlgorithmComboBox = new JComboBox<String>();
        signatureAlgorithmComboBox.addItem("SHA1withRSA");
        signatureAlgorithmComboBox.addItem("SHA224withRSA");
        signatureAlgorithmComboBox.addItem("SHA256withRSA");
        signatureAlgorithmComboBox.addItem("SHA384withRSA");
        signatureAlgorithmComboBox.addItem("SHA512withRSA");
        signatureAlgorithmComboBox.getModel().setSelectedItem("SHA512withRSA");

        // Password
        passwordLabel = new JLabel("New Password:");
        passwordField = new JPasswordField();

        // Confirm New Password
        confirmPasswordLabel = new JLabel("Confirm New Password:");
        confirmPasswordField = new JPasswordField();

        // Subject Alternative Name
        sanScrollPane = new JScrollPane();
        sanTable = new SanTable();
        sanNewBtn = new JButton();
        sanNewBtn.setText("New");
        sanNewBtn.setToolTipText("<html>Adds a new row to end of the list.<br>Double click the cell to enter value.</html>");
        sanDeleteBtn = new JButton();
        sanDeleteBtn.setText("Delete");
        sanDeleteBtn.setToolTipText("Deletes the currently selected row from the list.");

        sanTable.setNewButton(sanNewBtn);
        sanTable.setDeleteButton(sanDeleteBtn);
        sanScrollPane.setViewportView(sanTable);

        // Save Button
        saveButton = new JButton("Save");
        // The Save button never closes the dialog directly; save() disposes it only after the
        // server reports success.
        saveButton.addActionListener(evt -> save());

        // Cancel Button
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(evt -> close());
    }

    // ===========================================================
    // Layout
    // ===========================================================
    private void initLayout() {
        setLayout(new MigLayout("insets 12, novisualpadding, hidemode 3, fill"));

        // Columns are a 25-pixel indent, right-aligned labels, a filling field column and a
        // 125-pixel third column; "w 200!" and "w 100!" below fix field widths, and "split 2" puts
        // a field and its wrench button in one cell.
        JPanel addPanel = new JPanel(new MigLayout("novisualpadding, hidemode 0, align center, insets 0 0 0 0, fill",
                "25[right][fill][125]"));
        addPanel.setBackground(UIConstants.BACKGROUND_COLOR);
        addPanel.setBorder(BorderFactory.createEmptyBorder());
        addPanel.setMinimumSize(getMinimumSize());
        addPanel.setMaximumSize(getMaximumSize());

        // Alias
        addPanel.add(aliasLabel, "right");
        addPanel.add(aliasField, "w 200!");

        // Subject
        addPanel.add(subjectLabel, "newline, right");
        addPanel.add(subjectField, "w 200!, split 2");
        addPanel.add(subjectBtn, "h 22!, w 22!");

        // Issuer
        addPanel.add(issuerLabel, "newline, right");
        addPanel.add(issuerField, "w 200!, split 2");
        addPanel.add(issuerBtn, "h 22!, w 22!");

        // Date
        addPanel.add(validDateLabel, "newline, right");
        addPanel.add(validDatePicker, "w 200!");

        // Expiration Date
        addPanel.add(expirationDateLabel, "newline, right");
        addPanel.add(expirationDatePicker, "w 200!");

        // Key Algorithm
        addPanel.add(keyAlgorithmLabel, "newline, right");
        addPanel.add(keyAlgorithmComboBox, "w 100!");

        // Key Size
        addPanel.add(keySizeLabel, "newline, right");
        addPanel.add(keySizeComboBox, "w 100!");

        // Signature Algorithm
        addPanel.add(signatureAlgorithmLabel, "newline, right");
        addPanel.add(signatureAlgorithmComboBox, "w 100!");

        // New Password
        addPanel.add(passwordLabel, "newline, right");
        addPanel.add(passwordField, "w 200!");

        // Confirm Password
        addPanel.add(confirmPasswordLabel, "newline, right");
        addPanel.add(confirmPasswordField, "w 200!");

        // Subject Alternative Name
        JPanel sanPanel = new JPanel();
        sanPanel.setBackground(UIConstants.BACKGROUND_COLOR);
        sanPanel.setBorder(BorderFactory.createTitledBorder("Subject Alternative Names"));
        // flowy stacks the SAN table above the New and Delete buttons; the table's height is fixed
        // at 100 pixels.
        sanPanel.setLayout(new MigLayout("fill, flowy, insets 0", "[grow][]", "[grow]"));

        sanPanel.add(sanScrollPane, "growx, h 100!, wrap");
        sanPanel.add(sanNewBtn, "growx, aligny top, split");
        sanPanel.add(sanDeleteBtn, "growx, aligny top");

        add(addPanel, "growx");
        add(sanPanel, "newline, growx, aligny top");
        add(new JSeparator(), "newline, sx, growx");
        add(saveButton, "newline, sx, right, split 2");
        add(cancelButton);
    }

    // ===========================================================
    // Reset UI State
    // ===========================================================
    private void resetComponents() {
        sanTable.setProperties(null);
    }

    // ===========================================================
    // Save Logic
    // ===========================================================
    private void save() {
        // Nothing is sent unless every check passes; validateCertificate has already shown the
        // errors.
        if (!validateCertificate()) {
            return;
        }

        String alias = aliasField.getText();
        String subject = subjectField.getText();
        String issuer = issuerField.getText();
        Date validDate = validDatePicker.getDate();
        Date expirationDate = expirationDatePicker.getDate();
        String keyAlgorithm = (String) keyAlgorithmComboBox.getSelectedItem();
        String keySize = (String) keySizeComboBox.getSelectedItem();
        String signatureAlgorithm = (String) signatureAlgorithmComboBox.getSelectedItem();
        // getPassword() returns a char array; String.valueOf turns it into the text stored in
        // CertificateInfo.
        String password = String.valueOf(passwordField.getPassword());
        // SAN entries as the table reports them at save time.
        String[] sans = sanTable.getProperties();

        try {
            CertificateInfo certificateInfo = new CertificateInfo(alias, subject, issuer, validDate, expirationDate, keyAlgorithm, keySize,
                    signatureAlgorithm, password, sans);
            // The certificate is created under the keystore's uid. On false or an exception the
            // dialog stays open with its entries kept, so the user can retry; only a created
            // certificate is reported as added.
            boolean ret = SSLManagerServiceClient.getInstance().createCertificate(keystoreInfo.getUid(), certificateInfo);
            if (ret) {
                certificateSaved = certificateInfo;
                close();
            } else {
                showError("Failed to added certificate");
            }
        } catch (Exception e) {
            // The exception's toString, its class name plus its message, is appended to the alert.
            showError("Failed to added certificate. Error: " + e);
        }
    }

    // ===========================================================
    // Cancel / Close
    // ===========================================================
    private void close() {
        // Ends the modal setVisible call in the constructor; with DISPOSE_ON_CLOSE the window's
        // close button ends it the same way.
        dispose();
    }

    // ===========================================================
    // Validation
    // ===========================================================
    private boolean validateCertificate() {
        // Highlights from an earlier attempt are cleared first, then every check runs even after
        // one fails, so a single alert lists each problem on its own line; e.g. a blank alias and
        // a blank subject give two lines.
        boolean valid = true;
        String errorMessage = "";

        // Reset invalid fields (background colors)
        resetInvalidComponents();

        // 1. Certificate Alias
        if (StringUtils.isBlank(aliasField.getText())) {
            valid = false;
            aliasField.setBackground(UIConstants.INVALID_COLOR);
            errorMessage += "You must enter an alias." + System.lineSeparator();
        }

        // 2. Subject
        if (StringUtils.isBlank(subjectField.getText())) {
            valid = false;
            subjectBtn.setBackground(UIConstants.INVALID_COLOR);
            errorMessage += "You must enter a subject." + System.lineSeparator();
        }

        // 3. Issuer
        if (StringUtils.isBlank(issuerField.getText())) {
            valid = false;
            issuerBtn.setBackground(UIConstants.INVALID_COLOR);
            errorMessage += "You must enter an issuer." + System.lineSeparator();
        }

        // 4. Expiration Date
        if (expirationDatePicker.getDate() == null) {
            valid = false;
            errorMessage += "You must enter an expiration date." + System.lineSeparator();
        }

        // 5. New Password
        if (StringUtils.isBlank(String.valueOf(passwordField.getPassword()))) {
            valid = false;
            passwordField.setBackground(UIConstants.INVALID_COLOR);
            errorMessage += "You must enter a password." + System.lineSeparator();
        }

        // 6. Confirm New Password
        if (StringUtils.isBlank(String.valueOf(confirmPasswordField.getPassword()))) {
            valid = false;
            confirmPasswordField.setBackground(UIConstants.INVALID_COLOR);
            errorMessage += "You must confirm the password." + System.lineSeparator();
        }

        // 7. Password verification failed
        if (!String.valueOf(passwordField.getPassword())
                .equals(String.valueOf(confirmPasswordField.getPassword()))) {
            // When both fields are blank they compare equal and pass here; "abc" against "abd"
            // fails, and "" against "x" fails both this and the blank-password check.
            valid = false;
            passwordField.setBackground(UIConstants.INVALID_COLOR);
            confirmPasswordField.setBackground(UIConstants.INVALID_COLOR);
            errorMessage += "Passwords must be the same." + System.lineSeparator();
        }

        // 8. Duplicate alias
        if (keystoreInfo.isExistedCertificate(aliasField.getText())) {
            // The field is already lower case from the document filter, so the lookup uses the
            // lowercased alias.
            valid = false;
            aliasField.setBackground(UIConstants.INVALID_COLOR);
            errorMessage += "The alias '" + aliasField.getText() + "' is already taken." + System.lineSeparator();
        }

        if (!valid) {
            showError(errorMessage);
        }

        return valid;
    }

    /**
     * Setting null restores the inherited background, undoing any INVALID_COLOR left by the last
     * validation.
     */
    public void resetInvalidComponents() {
        aliasField.setBackground(null);
        subjectBtn.setBackground(null);
        issuerBtn.setBackground(null);
        passwordField.setBackground(null);
        confirmPasswordField.setBackground(null);
    }

    private void showError(String err) {
        // The alert is parented to this dialog so it appears over it.
        PlatformUI.MIRTH_FRAME.alertError(this, err);
    }

    // ===========================================================
    // LowerCaseDocumentFilter
    // ===========================================================
    static class LowerCaseDocumentFilter extends DocumentFilter {
        @Override
        public void insertString(DocumentFilter.FilterBypass fb, int offset, String text, AttributeSet attr)
                throws BadLocationException {

            if (text != null) {
                super.insertString(fb, offset, text.toLowerCase(), attr);
            }
        }

        @Override
        public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
                throws BadLocationException {

            if (text != null) {
                super.replace(fb, offset, length, text.toLowerCase(), attrs);
            }
        }
    }

    /**
     * Null until the server has created the certificate, so it stays null when that call returns
     * false or throws.
     */
    public CertificateInfo getCertificateAdded() {
        return certificateSaved;
    }
}
