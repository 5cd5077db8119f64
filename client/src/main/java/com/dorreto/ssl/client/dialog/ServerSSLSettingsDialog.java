/*
 * Builds the source-mode SSL settings dialog from components inherited from SSLSettingsDialog. The
 * constructor fixes the connector mode to SOURCE. initLayout places the inherited components into
 * one main grid and a nested validation options panel. enableValidationControls turns the whole
 * client-validation group on or off from a single flag.
 */
package com.dorreto.ssl.client.dialog;

import com.mirth.connect.client.ui.Frame;
import com.mirth.connect.model.Connector;
import com.mirth.connect.plugins.ssl.SSLSettingsProperties;

import javax.swing.BorderFactory;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

/**
 * Shared layout for listener-side (source mode) dialogs. It shows the certificate, whether client
 * certificates are validated, the validation options, TLS protocol choices and, only for
 * subclasses that opt in, hostname verification.
 */
public abstract class ServerSSLSettingsDialog extends SSLSettingsDialog {
    public ServerSSLSettingsDialog(Frame parent, SSLSettingsProperties props, String transportName) {
        // Only the transport name varies between subclasses. The mode passed to the base dialog is
        // always SOURCE.
        super(parent, props, Connector.Mode.SOURCE, transportName);
    }

    
    @Override
    protected void initLayout() {
        // hidemode 3 lets any row or sub-panel that is hidden collapse without leaving a gap.
        setLayout(new MigLayout("insets 12, novisualpadding, hidemode 3, fill, gap 6"));
        add(certificateLabel, "right");
        add(certificateBtn, "h 22!, w 22!, split 2");
        add(certificateNameLabel, "growx, wrap");
        add(validationLabel, "right");
        add(validationNoRadio, "split 2");
        add(validationYesRadio, "growx, wrap");
        
        // Client Certificate Validation Options group
        validationOptionsPanel.setBorder(BorderFactory.createTitledBorder("Client Certificate Validation Options"));
        // The three columns are a right-aligned label, a growing value column and a preferred-size
        // column. Rows that use "span 2" fill the last two columns.
        validationOptionsPanel.setLayout(new MigLayout("insets 10, fillx, hidemode 3", "[right]rel[grow,fill]rel[pref]", "[]"));
        validationOptionsPanel.add(truststoreLabel, "right");
        validationOptionsPanel.add(truststoreBtn, "h 22!, w 22!, split 2");
        validationOptionsPanel.add(truststoreNameLabel, "growx, wrap");
        validationOptionsPanel.add(validationModeLabel, "right");
        // "w 240!" fixes the combo width, so long entries do not widen the panel.
        validationOptionsPanel.add(validationModeCombo, "growx, w 240!, span 2, wrap");
        // Trust All warning panel
        validationOptionsPanel.add(trustAllWarningPanel, "skip 1, span 2, growx, wrap");
        // Pinned leaves panel
        pinnedLeafPanel.setLayout(new MigLayout("insets 10, fill, hidemode 3", "[grow]", "[][][grow]"));
        pinnedLeafPanel.add(pinnedLeafHeaderLabel, "growx, wrap");
        pinnedLeafPanel.add(pinnedLeafWarningPanel, "growx, wrap");
        pinnedLeafPanel.add(pinnedLeafScrollPane, "grow, wrap");
        // "skip 1, span 2" puts each sub-panel under the value columns and leaves the label column
        // empty.
        validationOptionsPanel.add(pinnedLeafPanel, "skip 1, span 2, grow, wrap");
        // Subject DN / SAN filter panel
        validationOptionsPanel.add(subjectSanFilterPanel, "skip 1, span 2, growx, wrap");
        validationOptionsPanel.add(revocationLabel, "right");
        validationOptionsPanel.add(revocationCombo, "growx, w 240!, span 2, wrap");
        // Revocation options panel (soft-fail)
        revocationOptionsPanel.setLayout(new MigLayout("insets 10, fillx, hidemode 3", "[grow]", "[]"));
        revocationOptionsPanel.add(softFailCheckBox, "growx, wrap");
        validationOptionsPanel.add(revocationOptionsPanel, "skip 1, span 2, growx, wrap");
        add(validationOptionsPanel, "span, growx, wrap");
        
        // TLS Protocols section
        add(protocolsLabel, "right");
        // "split 3" puts all three TLS checkboxes into the single value cell of this row.
        add(tls13CheckBox, "split 3");
        add(tls12CheckBox);
        add(tls11CheckBox, "growx, wrap");
        // "skip 1" leaves the label column empty, so the warning lines up under the checkboxes.
        add(tlsWarningLabel, "skip 1, span 2, growx, wrap");
        
		// The hostname verification rows are added only when the subclass returns true. Otherwise
		// those components are never placed in the dialog.
		if (isHostnameVerificationApplicable() == true) {
			add(verifyHostNameLabel, "right");
			add(verifyHostNameYesRadio, "split 2");
			add(verifyHostNameNoRadio, "growx, wrap");
		}
        
        // "sx" spans every column. The separator and the button row below it therefore stretch
        // across the full dialog.
        add(new JSeparator(), "sx, growx, newline");
        add(saveButton, "newline, sx, right, split 2");
        add(cancelButton);
    }
    
    @Override
    protected void enableValidationControls(boolean isValidationEnabled) {
        // Only the client-validation group follows the flag. The certificate row and the TLS
        // checkboxes are left as they are.
        truststoreLabel.setEnabled(isValidationEnabled);
        truststoreBtn.setEnabled(isValidationEnabled);
        truststoreNameLabel.setEnabled(isValidationEnabled);
        validationModeLabel.setEnabled(isValidationEnabled);
        validationModeCombo.setEnabled(isValidationEnabled);
        revocationLabel.setEnabled(isValidationEnabled);
        revocationCombo.setEnabled(isValidationEnabled);
        subjectSanFilterPanel.setEnabled(isValidationEnabled);
        // The subject filter label, text area and info panel are each checked for null before use,
        // so this method runs even when they do not exist.
        if (subjectSanFilterPatternsLabel != null) {
            subjectSanFilterPatternsLabel.setEnabled(isValidationEnabled);
        }
        if (subjectSanFilterTextArea != null) {
            subjectSanFilterTextArea.setEnabled(isValidationEnabled);
        }
        if (subjectSanFilterInfoPanel != null) {
            subjectSanFilterInfoPanel.setEnabled(isValidationEnabled);
            // In Swing, disabling a container does not disable its children. Each child is
            // therefore set one by one here, and again for the trust-all warning panel below.
            for (java.awt.Component comp : subjectSanFilterInfoPanel.getComponents()) {
                comp.setEnabled(isValidationEnabled);
            }
        }
        pinnedLeafPanel.setEnabled(isValidationEnabled);
        trustAllWarningPanel.setEnabled(isValidationEnabled);
        if (trustAllWarningPanel != null) {
            for (java.awt.Component comp : trustAllWarningPanel.getComponents()) {
                comp.setEnabled(isValidationEnabled);
            }
        }
        revocationOptionsPanel.setEnabled(isValidationEnabled);
        // The soft-fail checkbox follows the validation flag directly, whatever revocation option
        // is selected.
        softFailCheckBox.setEnabled(isValidationEnabled);
    }
}
