/*
 * Modal editor for an X.500 distinguished name held in a StringBuilder that the caller owns. The
 * constructor builds six labelled fields, fills them from the builder's current text via
 * setComponents, and shows the dialog as its last step. Save checks that a common name is present,
 * rewrites the same builder in place from the trimmed fields, and closes. Cancel and the window
 * close button dispose without touching the builder, so the caller reads the result from the
 * object it passed in.
 */
package com.dorreto.ssl.client.dialog;

import com.mirth.connect.client.ui.Frame;
import com.mirth.connect.client.ui.MirthDialog;
import com.mirth.connect.client.ui.PlatformUI;
import com.mirth.connect.client.ui.UIConstants;

import java.util.List;
import java.util.Objects;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;

public class DistinguishedNameDialog extends MirthDialog {
    /**
     * Kept as the caller's own object rather than a copy. Save clears and refills it, so its text
     * is the dialog's only output.
     */
    private StringBuilder distinguishedName;
    
    private JLabel commonNameLabel;
    private JTextField commonNameField;

    private JLabel organizationUnitLabel;
    private JTextField organizationUnitField;

    private JLabel organizationNameLabel;
    private JTextField organizationNameField;

    private JLabel localityNameLabel;
    private JTextField localityNameField;

    private JLabel stateNameLabel;
    private JTextField stateNameField;

    private JLabel countryLabel;
    private JTextField countryField;

    private JButton saveButton;
    private JButton cancelButton;

    private final Frame parent;

    /**
     * Order matters: setComponents writes to fields that initComponents creates, and the layout
     * must exist before pack sizes the window.
     */
    public DistinguishedNameDialog(Frame parent, StringBuilder dn) {
        super(parent, true);
        this.parent = parent;
        this.distinguishedName = dn;

        initComponents();
        initLayout();
        setComponents(dn);

        // Closing the window only disposes, the same as Cancel, leaving the builder unchanged.
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.setTitle("Name");
        this.pack();
        this.setLocationRelativeTo(parent);
        this.setVisible(true);
    }

    private void initComponents() {
        this.setBackground(UIConstants.BACKGROUND_COLOR);
        this.getContentPane().setBackground(this.getBackground());

        commonNameLabel = new JLabel("Common Name:");
        commonNameField = new JTextField();

        organizationUnitLabel = new JLabel("Organization Unit:");
        organizationUnitField = new JTextField();

        organizationNameLabel = new JLabel("Organization Name:");
        organizationNameField = new JTextField();

        localityNameLabel = new JLabel("Locality:");
        localityNameField = new JTextField();

        stateNameLabel = new JLabel("State:");
        stateNameField = new JTextField();

        countryLabel = new JLabel("Country:");
        countryField = new JTextField();

        saveButton = new JButton("Save");
        saveButton.addActionListener(evt -> save());

        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(evt -> close());
    }

    private void initLayout() {
        this.setLayout(new net.miginfocom.swing.MigLayout("insets 12, novisualpadding, hidemode 3, fill"));

        // Three columns: right-aligned labels after a 25-pixel indent, the fields, then a
        // 125-pixel spacer column that widens the form beyond the fields alone.
        JPanel addPanel = new JPanel(new net.miginfocom.swing.MigLayout("insets 0 10 10 10, novisualpadding, hidemode 0, align center, fill", "25[right][fill][125]"));
        addPanel.setBackground(UIConstants.BACKGROUND_COLOR);
        addPanel.setBorder(BorderFactory.createEmptyBorder());
        addPanel.setMinimumSize(this.getMinimumSize());
        addPanel.setMaximumSize(this.getMaximumSize());

        addPanel.add(commonNameLabel, "right");
        // w 200! fixes each field's width, so long values scroll inside the field rather than
        // widen the dialog.
        addPanel.add(commonNameField, "w 200!");

        addPanel.add(organizationUnitLabel, "newline, right");
        addPanel.add(organizationUnitField, "w 200!");

        addPanel.add(organizationNameLabel, "newline, right");
        addPanel.add(organizationNameField, "w 200!");

        addPanel.add(localityNameLabel, "newline, right");
        addPanel.add(localityNameField, "w 200!");

        addPanel.add(stateNameLabel, "newline, right");
        addPanel.add(stateNameField, "w 200!");

        addPanel.add(countryLabel, "newline, right");
        addPanel.add(countryField, "w 200!");

        this.add(addPanel, "growx");

        this.add(new JSeparator(), "newline, sx, growx");
        this.add(saveButton, "newline, sx, right, split 2");
        this.add(cancelButton);
    }

    private void setComponents(StringBuilder dn) {
        // The name is read as RFC 2253, so escaped commas, equals and plus signs stay in their
        // value. For example, "CN=a\=b" fills the common name with "a=b". A name that cannot be
        // read leaves the fields blank.
        List<Rdn> rdns;
        try {
            rdns = new LdapName(dn.toString()).getRdns();
        } catch (InvalidNameException e) {
            return;
        }
        for(Rdn rdn : rdns) {
            // Keys are matched case-sensitively, so "cn" is ignored. Unknown keys are dropped,
            // and for a repeated key the leftmost value wins.
            String key = rdn.getType();
            // getValue returns an Object holding the unescaped value; it is turned into text and
            // trimmed before it is shown.
            String val = StringUtils.trim(String.valueOf(rdn.getValue()));

            if (Objects.equals(key, "CN")) {
                this.commonNameField.setText(val);
            } else if (Objects.equals(key, "OU")) {
                this.organizationUnitField.setText(val);
            } else if (Objects.equals(key, "O")) {
                this.organizationNameField.setText(val);
            } else if (Objects.equals(key, "L")) {
                this.localityNameField.setText(val);
            } else if (Objects.equals(key, "ST")) {
                this.stateNameField.setText(val);
            } else if (Objects.equals(key, "C")) {
                this.countryField.setText(val);
            }
        }
    }

    /**
     * Only the common name is required; the other five fields may stay empty. An empty or
     * whitespace-only common name turns its field red, shows the message and returns false, so
     * save stops before it touches the builder.
     */
    private boolean validateComponents() {
        boolean valid = true;
        String errorMessage = "";

        // Clears the red mark left by an earlier failed attempt first, so a corrected field
        // returns to normal.
        resetInvalidComponents();

        String commonName = this.commonNameField.getText();

        commonName = StringUtils.trim(commonName);

        if (StringUtils.isBlank(commonName)) {
            valid = false;
            commonNameField.setBackground(UIConstants.INVALID_COLOR);
            errorMessage += "You must enter a common name." + System.lineSeparator();
        }

        if (!valid) {
            showError(errorMessage);
        }

        return valid;
    }

    /**
     * Trims every field, rebuilds the distinguished name into the shared builder, then closes the
     * dialog. If validation fails, both the builder and the dialog stay as they were.
     */
    private void save() {
        if (!validateComponents()) { return; }

        try {
            String commonName = this.commonNameField.getText();
            String organizationUnit = this.organizationUnitField.getText();
            String organizationName = this.organizationNameField.getText();
            String localityName = this.localityNameField.getText();
            String stateName = this.stateNameField.getText();
            String country = this.countryField.getText();

            commonName = StringUtils.trim(commonName);
            organizationUnit = StringUtils.trim(organizationUnit);
            organizationName = StringUtils.trim(organizationName);
            localityName = StringUtils.trim(localityName);
            stateName = StringUtils.trim(stateName);
            country = StringUtils.trim(country);
            

            // The builder is emptied in place rather than replaced, so the caller's reference sees
            // the new text.
            this.distinguishedName.delete(0, distinguishedName.length());

            // Validation guarantees a common name, so the result always starts with "CN=" and
            // every later part takes a leading comma. Order is fixed as CN, OU, O, L, ST, C
            // whatever the input order. For example, CN "host" with C "US" gives "CN=host,C=US".
            // Values are escaped as RFC 2253 asks, so "Acme, Inc." gives "O=Acme\, Inc.".
            if (!commonName.isEmpty()) {
                this.distinguishedName.append("CN=").append(Rdn.escapeValue(commonName));
            }
            if (!organizationUnit.isEmpty()) {
                this.distinguishedName.append(",").append("OU=").append(Rdn.escapeValue(organizationUnit));
            }
            if (!organizationName.isEmpty()) {
                this.distinguishedName.append(",").append("O=").append(Rdn.escapeValue(organizationName));
            }
            if (!localityName.isEmpty()) {
                this.distinguishedName.append(",").append("L=").append(Rdn.escapeValue(localityName));
            }
            if (!stateName.isEmpty()) {
                this.distinguishedName.append(",").append("ST=").append(Rdn.escapeValue(stateName));
            }
            if (!country.isEmpty()) {
                this.distinguishedName.append(",").append("C=").append(Rdn.escapeValue(country));
            }
        } catch (Exception e) {
            // The error is reported and the dialog still closes below. By then the builder may
            // already hold a cleared or partly built name.
            this.showError("Failed to save Distinguished Name. Error: " + e);
        }
        this.close();
    }

    private void close() {
        this.dispose();
    }

    /**
     * Public so callers can clear the highlight; setting the background to null removes the
     * INVALID_COLOR mark.
     */
    public void resetInvalidComponents() {
        this.commonNameField.setBackground(null);
    }

    /**
     * The alert is owned by this dialog, so it appears over it rather than over the main window.
     */
    private void showError(String err) {
        PlatformUI.MIRTH_FRAME.alertError(this, err);
    }
}
