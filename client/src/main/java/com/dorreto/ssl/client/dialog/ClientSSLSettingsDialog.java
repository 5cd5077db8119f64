/*
 * Lays out and toggles the client-side TLS settings form, reusing widgets the SSLSettingsDialog
 * base class builds. initLayout places them in a MigLayout grid in this order: a validation yes/no
 * pair, a titled panel of server-validation options with nested pinned-leaf and revocation
 * sub-panels, a titled client-certificate panel, TLS version checkboxes, and the save/cancel row.
 * enableValidationControls greys out the server-validation widgets as one group when validation is
 * off, then refreshes the client-certificate widgets through updateOptionalClientCertState. Both
 * methods consult isHostnameVerificationApplicable for the same hostname widgets. The class is
 * abstract, so a transport-specific subclass is what gets shown.
 */
package com.dorreto.ssl.client.dialog;

import com.mirth.connect.client.ui.Frame;
import com.mirth.connect.model.Connector;
import com.mirth.connect.plugins.ssl.SSLSettingsProperties;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public abstract class ClientSSLSettingsDialog extends SSLSettingsDialog {

    /**
     * Fixes the connector mode to DESTINATION for this client form; props and transportName pass
     * straight to the base class.
     */
    public ClientSSLSettingsDialog(Frame parent, SSLSettingsProperties props, String transportName) {
        super(parent, props, Connector.Mode.DESTINATION, transportName);
    }

    @Override
    protected void initLayout()
    {
        // hidemode 3 makes invisible components take no space, so hidden rows collapse instead of
        // leaving gaps; fill lets the grid stretch with the dialog.
        setLayout(new net.miginfocom.swing.MigLayout("insets 12, novisualpadding, hidemode 3, fill, gap 6"));

        add(validationLabel, "right");
        // split 2 puts both radios into one cell, so the No/Yes pair sits together to the right of
        // the label.
        add(validationNoRadio, "split 2");
        add(validationYesRadio, "growx, wrap");

        validationOptionsPanel.setBorder(BorderFactory.createTitledBorder("Server Certificate Validation Options"));
        // Two columns: right-aligned labels and a growing field column. Later rows use skip 1 to
        // place a sub-panel in the field column with no label beside it.
        validationOptionsPanel.setLayout(new net.miginfocom.swing.MigLayout("insets 10, fillx, hidemode 3", "[right]rel[grow,fill]", "[]"));
        
        validationOptionsPanel.add(truststoreLabel, "right");
        // The browse button is pinned at 22 by 22 pixels and shares its cell with the label
        // showing the chosen truststore name.
        validationOptionsPanel.add(truststoreBtn, "h 22!, w 22!, split 2");
        validationOptionsPanel.add(truststoreNameLabel, "growx, wrap");

        validationOptionsPanel.add(validationModeLabel, "right");
        validationOptionsPanel.add(validationModeCombo, "growx, w 260!, wrap");

        // skip 1 leaves the label column empty, so the trust-all warning lines up under the mode
        // combo.
        validationOptionsPanel.add(trustAllWarningPanel, "skip 1, growx, wrap");

        // --- Pinned Leaf Summary panel ---

        pinnedLeafPanel.setLayout(new net.miginfocom.swing.MigLayout(
            "insets 10, fill, hidemode 3",
            "[grow]",
            "[][][grow]"
        ));

        // Header row (spans full width)
        pinnedLeafPanel.add(pinnedLeafHeaderLabel, "growx, wrap");

        // Warning row (spans full width)
        pinnedLeafPanel.add(pinnedLeafWarningPanel, "growx, wrap");

        // Scroll pane row (fills remaining space)
        pinnedLeafPanel.add(pinnedLeafScrollPane, "grow, wrap");

        // skip 1 to align it under the field column, and grow so it fills available space
        validationOptionsPanel.add(pinnedLeafPanel, "skip 1, grow, wrap");

        // The revocation check row
        validationOptionsPanel.add(revocationLabel, "right");
        validationOptionsPanel.add(revocationCombo, "growx, w 260!, wrap");

        // ===== Revocation options sub-panel =====
        revocationOptionsPanel.setLayout(new net.miginfocom.swing.MigLayout(
            "insets 10, fillx, hidemode 3",
            "[grow]",
            "[]"
        ));

        // Only the soft-fail checkbox
        revocationOptionsPanel.add(softFailCheckBox, "growx, wrap");

        // Add sub-panel under the validation options, aligned with the field column
        validationOptionsPanel.add(revocationOptionsPanel, "skip 1, growx, wrap");

        // A borderless nested panel lets both hostname radios occupy the single field cell. Its
        // background copies the options panel so it does not stand out as a patch.
        JPanel hostVerifyPanel = new JPanel(new net.miginfocom.swing.MigLayout("insets 0, flowx"));
        hostVerifyPanel.setBackground(validationOptionsPanel.getBackground());
        hostVerifyPanel.add(verifyHostNameYesRadio, "gapright 5");
        hostVerifyPanel.add(verifyHostNameNoRadio);
        // Only add when applicable
        if (isHostnameVerificationApplicable()) {
            // The same isHostnameVerificationApplicable() check guards these widgets in enableValidationControls,
            // so the two checks must stay in step.
            validationOptionsPanel.add(verifyHostNameLabel, "right");
            validationOptionsPanel.add(hostVerifyPanel, "wrap");
        }

        // Let the options panel span the dialog
        add(validationOptionsPanel, "span, growx, wrap");

        // Client certificate panel
        JPanel clientCertPanel = new JPanel(new net.miginfocom.swing.MigLayout("insets 10, fillx, hidemode 3",
                "[right]rel[grow,fill]rel[pref]", "[]"));
        clientCertPanel.setBackground(getBackground());
        clientCertPanel.setBorder(BorderFactory.createTitledBorder("Client Certificate (Optional)"));
        
        clientCertPanel.add(optionalClientCertLabel, "right");
        clientCertPanel.add(optionalClientCertNoRadio, "split 2");
        clientCertPanel.add(optionalClientCertYesRadio, "growx, wrap");

        clientCertPanel.add(certificateLabel, "right");
        clientCertPanel.add(certificateBtn, "h 22!, w 22!, split 2");
        clientCertPanel.add(certificateNameLabel, "growx, wrap");

        add(clientCertPanel, "span, growx, wrap");

        // Protocols & buttons
        add(protocolsLabel, "right");
        // split 3 places the three TLS version checkboxes side by side in one cell, newest first.
        add(tls13CheckBox, "split 3");
        add(tls12CheckBox);
        add(tls11CheckBox, "growx, wrap");

        // span 2 stretches the TLS warning across the cells to the right of the label column,
        // beneath the checkboxes.
        add(tlsWarningLabel, "skip 1, span 2, growx, wrap");

        // sx spans all columns, so the separator and the right-aligned Save/Cancel pair run the
        // full width of the dialog.
        add(new JSeparator(), "sx, growx, newline");
        add(saveButton, "newline, sx, right, split 2");
        add(cancelButton);
    }



    /**
     * Flips the enabled state only, so values the user already chose are kept while the widgets
     * are greyed out.
     */
    @Override
    protected void enableValidationControls(boolean isValidationEnabled) {
        // Enable or disable truststore-related fields
        truststoreLabel.setEnabled(isValidationEnabled);
        truststoreBtn.setEnabled(isValidationEnabled);
        truststoreNameLabel.setEnabled(isValidationEnabled);
        validationModeLabel.setEnabled(isValidationEnabled);
        validationModeCombo.setEnabled(isValidationEnabled);

        revocationLabel.setEnabled(isValidationEnabled);
        revocationCombo.setEnabled(isValidationEnabled);

        if (isHostnameVerificationApplicable()) {
            verifyHostNameLabel.setEnabled(isValidationEnabled);
            verifyHostNameYesRadio.setEnabled(isValidationEnabled);
            verifyHostNameNoRadio.setEnabled(isValidationEnabled);
        }
        
        pinnedLeafPanel.setEnabled(isValidationEnabled);
        trustAllWarningPanel.setEnabled(isValidationEnabled);
        // Swing's setEnabled on a container does not reach its children, so the warning panel's
        // own components are set one by one.
        if(trustAllWarningPanel != null){
            for (java.awt.Component comp : trustAllWarningPanel.getComponents()) {
                comp.setEnabled(isValidationEnabled);
            }
        }
        revocationOptionsPanel.setEnabled(isValidationEnabled);
        softFailCheckBox.setEnabled(isValidationEnabled);
        // The client-certificate widgets are refreshed here too, after the validation widgets,
        // each time validation is toggled.
        updateOptionalClientCertState();
    }
}
