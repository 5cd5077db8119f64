/*
 * Modal dialog that lets a user pick the keystore and certificate for an SSL connector, either
 * typed in by hand or chosen from keystores held in CertificateManagerProperties. The constructor
 * builds the widgets, lays them out, loads the given SSLSettingsProperties through setProperties
 * and then shows itself. Choosing a keystore refills the alias combo box, and choosing an alias
 * fills the read-only subject, issuer and expiration fields. Both reactions run through listeners
 * that are detached while the combos are rebuilt. Save checks the active mode's fields and writes
 * every field back into the same SSLSettingsProperties object, while Validate sends the manual
 * settings to the server for checking.
 */
package com.dorreto.ssl.client.dialog;

import com.dorreto.ssl.shared.crypto.x509.X500NameUtils;
import com.dorreto.ssl.shared.interfaces.SSLSettingsServletInterface;
import com.dorreto.ssl.shared.model.CertificateInfo;
import com.dorreto.ssl.shared.model.CertificateManagerProperties;
import com.dorreto.ssl.shared.model.KeyStoreInfo;
import com.dorreto.ssl.shared.utilities.DateUtils;
import com.mirth.connect.client.core.Client;
import com.mirth.connect.client.ui.Frame;
import com.mirth.connect.client.ui.MirthDialog;
import com.mirth.connect.client.ui.PlatformUI;
import com.mirth.connect.client.ui.UIConstants;
import com.mirth.connect.client.ui.components.MirthComboBox;
import com.mirth.connect.client.ui.components.MirthRadioButton;
import com.mirth.connect.plugins.ssl.SSLSettingsProperties;
import com.mirth.connect.util.ConnectionTestResponse;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class SelectMyCertificateDialog extends MirthDialog {

    /**
     * Shared with the caller: setProperties reads it, save writes into it, and
     * keyStoreActionPerformed reads the saved certificate alias from it to preselect that alias.
     */
    private SSLSettingsProperties sslSettingsProperties;
    /**
     * Source of the From System choices: its keystore map keys fill the keystore combo, and each
     * KeyStoreInfo value supplies the certificates offered as aliases.
     */
    private CertificateManagerProperties certificateManagerProperties;
  
    /**   type components */
    private JLabel typeLabel;
    private ButtonGroup typeButtonGroup;
    private MirthRadioButton typeManualRadio;
    private MirthRadioButton typeFromSystemRadio;
    
    /** components for manual settings. */
    private JPanel manualSettingPanel;
    private JLabel keystoreLabel;
    private JTextField keystoreField;
    private MirthComboBox keystoreTypeComboBox;
    private JLabel keystorePasswordLabel;
    private JPasswordField keystorePasswordField;
    private JLabel certAliasLabel;
    private JTextField certAliasField;
    private JLabel certPasswordLabel;
    private JPasswordField certPasswordField;
    
    /** components for from system settings */
    private JPanel fromSystemSettingPanel;
    private JLabel keystoreComboLabel;
    private MirthComboBox keyStoreComboBox;
    /**
     * Held in a field so resetComponents can detach this exact instance before repopulating the
     * combo and setProperties can reattach it afterwards.
     */
    private ActionListener keyStoreActionListener; // The Keystore action listener
    private JLabel certAliasComboLabel;
    private MirthComboBox certAliasComboBox;
    /**
     * Detached by resetFromSystemCertificateComponents and reattached only by
     * keyStoreActionPerformed, so alias changes react only after a keystore has been loaded.
     */
    private ActionListener certAliasActionListener; // The Cert Alias action listener
    private JLabel subjectLabel; 
    private JTextField subjectField;
    private JLabel issuerLabel;
    private JTextField issuerField;
    private JLabel expirationDateLabel;
    private JTextField expirationDateField;
    
    /** action buttons components */
    private JButton saveButton;
    private JButton cancelButton;
    private JButton validateButton;
    
    /**
     * Used to centre the dialog and to reach mirthClient when validating the keystore.
     */
    private final Frame parent;
    
    /**
     * Creates and shows a new SelectMyCertificate Dialog.
     */
    public SelectMyCertificateDialog(Frame parent, SSLSettingsProperties props, CertificateManagerProperties certificateManagerProperties) {
        super(parent, true);
        
        this.parent = parent;
        this.sslSettingsProperties = props;
        this.certificateManagerProperties = certificateManagerProperties;

        // The order matters: components must exist before layout and tooltips use them, and
        // setProperties needs the combo boxes and listeners that initComponents creates.
        initComponents();
        initLayout();
        initToolTips();
        setProperties(props);
        
        setPreferredSize(new Dimension(460, 300));
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Select Certificate");
        pack();
        setLocationRelativeTo(parent);
        // The dialog is created modal, so this call blocks until Save or Cancel disposes it. When
        // the constructor returns, the caller's props object already holds any saved values.
        setVisible(true);  
    }
    
    /**
     * Initialize the components.
     */
    private void initComponents() {
        setBackground(UIConstants.BACKGROUND_COLOR);
        this.getContentPane().setBackground(getBackground());
        
        this.manualSettingPanel = new JPanel();
        this.manualSettingPanel.setBackground(getBackground());
        this.manualSettingPanel.setBorder(BorderFactory.createTitledBorder("Manual Settings"));
        
        this.fromSystemSettingPanel = new JPanel();
        this.fromSystemSettingPanel.setBackground(getBackground());
        this.fromSystemSettingPanel.setBorder(BorderFactory.createTitledBorder("From System Settings"));
        
        // Build a new button group for 'type'
        typeLabel = new JLabel("Type:");
        typeButtonGroup = new ButtonGroup();
        
        typeManualRadio = new MirthRadioButton("Manual");
        typeManualRadio.setBackground(getBackground());
        typeManualRadio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                typeManualRadioActionPerformed(evt);
            }
        });
        // The shared group lets only one of the two radios be selected after a user click; each
        // radio's listener only switches which panel is visible.
        typeButtonGroup.add(typeManualRadio);
        
        typeFromSystemRadio = new MirthRadioButton("From System");
        typeFromSystemRadio.setBackground(getBackground());
        typeFromSystemRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                typeFromSystemRadioActionPerformed(evt);
            }
        });
        typeButtonGroup.add(typeFromSystemRadio);
        
        // Build a new panel for manual setting
        keystoreLabel = new JLabel("Keystore:");   
        keystoreField = new JTextField();
        
        keystorePasswordLabel = new JLabel("Keystore Password:");
        keystorePasswordField = new JPasswordField(); 
        
        keystoreTypeComboBox = new MirthComboBox();
    	// resetComponents selects JKS before setProperties applies the saved keystore type.
    	keystoreTypeComboBox.addItem("JKS");
    	keystoreTypeComboBox.addItem("JCEKS");
    	keystoreTypeComboBox.addItem("PKCS12");
    	
        certAliasLabel = new JLabel("Cert Alias:");
        certAliasField = new JTextField();
        
        certPasswordLabel = new JLabel("Cert Password:");
        certPasswordField = new JPasswordField();
        
        // Build a new panel for 'from system' type
        keystoreComboLabel = new JLabel("Keystore:");
        keyStoreComboBox = new MirthComboBox();
        // Not attached here: setProperties attaches it after resetComponents has filled the combo,
        // so the initial population does not trigger alias loading.
        keyStoreActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                keyStoreActionPerformed();
            }
        }; 
        
        certAliasComboLabel = new JLabel("Cert Alias:");
        certAliasComboBox = new MirthComboBox();
        certAliasActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                certAliasPerformed();
            }
        };
        
        subjectLabel = new JLabel("Subject CN:");
        subjectField = new JTextField();
        // Read-only fields; only certAliasPerformed fills them, from the selected certificate.
        subjectField.setEditable(false);
        
        issuerLabel = new JLabel("Issuer CN:");
        issuerField = new JTextField();
        issuerField.setEditable(false);
        
        expirationDateLabel = new JLabel("Expiration Date:");
        expirationDateField = new JTextField();
        expirationDateField.setEditable(false);
        
        // Build action buttons
        saveButton = new JButton("Save");
        saveButton.addActionListener(evt -> save());
        
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(evt -> close());   
        
        validateButton = new JButton("Validate");
        validateButton.addActionListener(evt -> validateKeystore());
    }
    
    /**
     * Init the layout.
     */
    private void initLayout() {
        // hidemode 3 lets a hidden panel take no space, so only the manual panel or the From
        // System panel occupies room at a time.
        setLayout(new MigLayout("insets 12, novisualpadding, hidemode 3, fill"));
        
        // Build a basic panel
        JPanel addPanel = new JPanel(new MigLayout("insets 0 10 10 10, novisualpadding, hidemode 3, fill, gap 6", "[]12[][grow]", ""));
        addPanel.setBackground(UIConstants.BACKGROUND_COLOR);
        addPanel.setBorder(BorderFactory.createEmptyBorder());
        addPanel.setMinimumSize(getMinimumSize());
        addPanel.setMaximumSize(getMaximumSize());
        
        addPanel.add(typeLabel, "right");
        addPanel.add(typeManualRadio, "split 2");
        addPanel.add(typeFromSystemRadio);
        
        manualSettingPanel.setLayout(new MigLayout("insets 0 10 10 10, novisualpadding, hidemode 3, fill, gap 6", "[]12[]12[][grow]"));
        manualSettingPanel.add(keystoreLabel, "right");
        // "w 200!" fixes the field width at 200 pixels, so the inputs line up in one column.
        manualSettingPanel.add(keystoreField, "w 200!");
        manualSettingPanel.add(keystoreTypeComboBox);
        
        manualSettingPanel.add(keystorePasswordLabel, "newline, right");
        manualSettingPanel.add(keystorePasswordField, "w 200!");

        manualSettingPanel.add(certAliasLabel, "newline, right");
        manualSettingPanel.add(certAliasField, "w 200!");
        
        manualSettingPanel.add(certPasswordLabel, "newline, right");
        manualSettingPanel.add(certPasswordField, "w 200!");
        
        manualSettingPanel.add(certPasswordLabel, "newline, right");
        manualSettingPanel.add(certPasswordField, "w 200!");
             
        fromSystemSettingPanel.setLayout(new MigLayout("insets 0 10 10 10, novisualpadding, hidemode 3, fill, gap 6", "[]12[]12[][grow]"));
        fromSystemSettingPanel.add(keystoreComboLabel, "right");
        fromSystemSettingPanel.add(keyStoreComboBox, "w 200!");
        
        fromSystemSettingPanel.add(certAliasComboLabel, "newline, right");
        fromSystemSettingPanel.add(certAliasComboBox, "w 200!");
        
        fromSystemSettingPanel.add(subjectLabel, "newline, right");
        fromSystemSettingPanel.add(subjectField, "w 200!");
        
        fromSystemSettingPanel.add(issuerLabel, "newline, right");
        fromSystemSettingPanel.add(issuerField, "w 200!");
        
        fromSystemSettingPanel.add(expirationDateLabel, "newline, right");
        fromSystemSettingPanel.add(expirationDateField, "w 200!");
        
        // Adding the basic panel and all the other sub-panels
        add(addPanel, "growx");
        add(manualSettingPanel, "newline, growx");
        add(fromSystemSettingPanel, "newline, growx");
        
        // sx spans all columns so the separator runs under both panels.
        add(new JSeparator(), "newline, sx, growx");
        
        // adding buttons
        add(saveButton, "newline, sx, right, split 3");
        add(cancelButton);
        add(validateButton);
    }
    
    private void initToolTips() {
        String keystoreToolTip = "<html>Specify the relative or absolute path to the keystore."
                + "<br>The keystore can be read from the Mirth server file system, or S3. "
                + "To read from S3, use format s3://region.bucketname/objectKey"
                + "<br>Examples: <br>appdata/keystore.jceks<br>c:/mycerts/keystore.jks<br>s://us-east-2.mybucketname/keystores/mykeystore.jceks<br></html>";
       
        keystoreField.setToolTipText(keystoreToolTip);
        keystorePasswordField.setToolTipText("Enter the password for the keystore");
        certAliasField.setToolTipText("Enter the certificate alias that you want to use");
        certPasswordField.setToolTipText("Enter the certificate password");
        keyStoreComboBox.setToolTipText("Select the keystore from system.");
        certAliasComboBox.setToolTipText("Select the certificate from system.");
    }
    
    
    /**
     * Check and validates if there is no invalid properties (i.e. empty fields).
     */
    public boolean validateProperties() {
        // Checks only the fields of the selected mode and gathers every failure into one message.
        // For example, manual mode with an empty path and an empty alias marks both fields and
        // shows two lines in a single alert. The cert password is not required.
        boolean valid = true;
        String errorMessage = "";
        if (typeManualRadio.isSelected()) {            
            if (StringUtils.isEmpty(keystoreField.getText())) {
                valid = false;
                keystoreField.setBackground(UIConstants.INVALID_COLOR);
                errorMessage += "You must enter a keystore path." + System.lineSeparator();
            }
            
            // The password arrives as a char array and is turned into a String only to test for
            // emptiness.
            if (StringUtils.isEmpty(new String(keystorePasswordField.getPassword()))) {
                valid = false;
                keystorePasswordField.setBackground(UIConstants.INVALID_COLOR);
                errorMessage += "You must enter a keystore password." + System.lineSeparator();
            }
      
            if (StringUtils.isEmpty(certAliasField.getText())) {
                valid = false;
                certAliasField.setBackground(UIConstants.INVALID_COLOR);
                errorMessage += "You must enter a certificate alias." + System.lineSeparator();
            }    
        }
        else { // from system setting 
            // Detects the "Please Select One" placeholder that resetComponents puts first in the
            // list, meaning no keystore was chosen.
            if (keyStoreComboBox.getSelectedItem() == "Please Select One") {
                valid = false;
                keyStoreComboBox.setBackground(UIConstants.INVALID_COLOR);
                errorMessage += "You must select a keystore." + System.lineSeparator();
            }
            
            if (certAliasComboBox.getSelectedItem() == "Please Select One") {
                valid = false;
                certAliasComboBox.setBackground(UIConstants.INVALID_COLOR);
                errorMessage += "You must select a certificate alias." + System.lineSeparator();
            }
        }
        
        // One alert lists all problems rather than one alert per field.
        if (!valid) {
            showError(errorMessage);
        }
  
        return valid;         
    }
    
    /**
     * Reset invalid properties.
     */
    public void resetInvalidProperties() {
        // Clears the marks set by validateProperties; within this class it is called from
        // resetComponents, so marks stay until setProperties runs again.
        keystoreField.setBackground(null);
        keystorePasswordField.setBackground(null);
        certAliasField.setBackground(null);  
        keyStoreComboBox.setBackground(UIConstants.COMBO_BOX_BACKGROUND);
        certAliasComboBox.setBackground(UIConstants.COMBO_BOX_BACKGROUND);
    }
    
    /**
     * Type Manual Option.
     */
    private void typeManualRadioActionPerformed(java.awt.event.ActionEvent evt) {
        enableSelectFromSystem(false);
    }
    
    /**
     * Type 'From System' Option
     */
    private void typeFromSystemRadioActionPerformed(java.awt.event.ActionEvent evt) {
        enableSelectFromSystem(true);
    } 
    
    /**
     * Set the properties into the UI Components.
     */
    public void setProperties(SSLSettingsProperties props) {
        // Clears selections, rebuilds the keystore list and removes old marks before any saved
        // value is applied.
        resetComponents();
        
        keystoreField.setText(props.getKeystorePath());
        keystoreTypeComboBox.setSelectedItem(props.getKeystoreType());       
        keystorePasswordField.setText(props.getKeystorePassword());
        certAliasField.setText(props.getCertAlias());
        certPasswordField.setText(props.getCertPassword());
        
        boolean isFromSystem = props.isKeystoreSettingFromSystem();
        // Both radios are set explicitly because resetComponents cleared them.
        typeManualRadio.setSelected(!isFromSystem);   
        typeFromSystemRadio.setSelected(isFromSystem);
        
        // Shows the panel that matches the saved mode and enables Validate only in manual mode.
        enableSelectFromSystem(isFromSystem);
        
        // Attached before the saved UID is selected so that the selection triggers
        // keyStoreActionPerformed. That call fills the alias list and preselects the saved alias,
        // which in turn fills the certificate details.
        keyStoreComboBox.addActionListener(keyStoreActionListener);
        
        // With a blank saved UID the placeholder stays selected and the alias combo holds only its
        // placeholder.
        if (!StringUtils.isBlank(props.getKeystoreUid())) {
            keyStoreComboBox.setSelectedItem(props.getKeystoreUid());
        }
    }
    
    /**
     * Reset all the UI components.
     */
    private void resetComponents() {
        typeManualRadio.setSelected(false);
        typeFromSystemRadio.setSelected(false);
        
        // Set through the model so the default keystore type is restored before the saved type is
        // applied.
        keystoreTypeComboBox.getModel().setSelectedItem("JKS");
        
        // Detached so that clearing and refilling the combo does not fire alias loading for the
        // placeholder.
        keyStoreComboBox.removeActionListener(keyStoreActionListener);
        keyStoreComboBox.removeAllItems();
        
        // The placeholder comes first; keystore keys follow in the map's iteration order.
        keyStoreComboBox.addItem("Please Select One"); 
        certificateManagerProperties.getKeyStoreMap().forEach((k, v) -> {
            keyStoreComboBox.addItem(k);
        });

        resetFromSystemCertificateComponents();
        
        resetInvalidProperties();
    }
    
    /**
     * Reset the certificate components.
     */
    private void resetFromSystemCertificateComponents() {
        // Detached before clearing so that emptying the list does not run certAliasPerformed.
        certAliasComboBox.removeActionListener(certAliasActionListener);
        certAliasComboBox.removeAllItems();
        certAliasComboBox.addItem("Please Select One");
        
        subjectField.setText("");
        issuerField.setText("");
        expirationDateField.setText("");
        // Also drops the expired-date colouring left by a previously shown certificate.
        expirationDateField.setBackground(UIConstants.COMBO_BOX_BACKGROUND);
    }
    
    /**
     * Method to enable or disable the option to get the settings from the Certificate Manager UID in the system.
     */
    private void enableSelectFromSystem(boolean enable) {       
        // Validate is disabled in From System mode because validateKeystore sends only the manual
        // fields.
        manualSettingPanel.setVisible(!enable);
        fromSystemSettingPanel.setVisible(enable);
        validateButton.setEnabled(!enable);
    }
    
    /**
     * KeyStore (UID) combobox action.
     */
    private void keyStoreActionPerformed() {
        // Every keystore change starts from an empty alias list and blank details, so aliases from
        // the previous keystore never remain.
        resetFromSystemCertificateComponents();   
        certAliasComboBox.addActionListener(certAliasActionListener);
        
        String uid = (String) keyStoreComboBox.getSelectedItem();  
        // When the selection has no map entry, such as the placeholder, keyStore is null and only
        // the placeholder stays in the alias list.
        KeyStoreInfo keyStore = (KeyStoreInfo) certificateManagerProperties.getKeyStoreMap().get(uid);
        
        if (keyStore != null) {
            Map<String, CertificateInfo> certificates = keyStore.getCertificates();
            
            // Aliases are listed in the iteration order of the keystore's certificate map.
            for (CertificateInfo item: certificates.values()) {
                certAliasComboBox.addItem(item.getAlias());
            }
            
            // Because the alias listener is attached again, this preselection also fills the
            // subject, issuer and expiration fields.
            if (!StringUtils.isBlank(sslSettingsProperties.getMyCertificateAlias())) { // preselect the saved alias
                certAliasComboBox.setSelectedItem(sslSettingsProperties.getMyCertificateAlias());
            }
        }
    }
    
    /**
     * Cert Alias combobox action.
     */
    private void certAliasPerformed() {
        // Cleared first so that an unknown keystore or alias leaves the details blank instead of
        // showing stale values.
        subjectField.setText("");
        issuerField.setText("");
        expirationDateField.setText("");
        expirationDateField.setBackground(UIConstants.COMBO_BOX_BACKGROUND);
        
        String uid = (String) keyStoreComboBox.getSelectedItem();
        KeyStoreInfo keyStore = (KeyStoreInfo) certificateManagerProperties.getKeyStoreMap().get(uid);  
        
        if (keyStore != null) {
            // A null result, for example when the placeholder alias is selected, skips all detail
            // fields.
            CertificateInfo certificate = keyStore.getCertificate((String) certAliasComboBox.getSelectedItem());
            
            if (certificate != null) {
                // Only the CN part of each X.500 name is shown.
                subjectField.setText(X500NameUtils.extractCN(certificate.getSubject()));
                issuerField.setText(X500NameUtils.extractCN(certificate.getIssuer()));              
                
                Date expiredDate = certificate.getExpiredDate();
                
                if (expiredDate != null) {     
                    expirationDateField.setText(DateUtils.simpleFormatDate(expiredDate));
                    // Compares against the current time: a date one day in the past gives a
                    // negative result and turns the field red, while a date equal to now gives
                    // zero and is not marked.
                    int comparison = expiredDate.compareTo(new Date());
                    
                    if (comparison < 0) { // expired date
                        expirationDateField.setBackground(UIConstants.INVALID_COLOR);
                    } 
                }
            }
        }
    }
    
    /**
     * Validate Keystore value
     */
    private void validateKeystore() {
        // Runs the same checks as Save; any failure is alerted there and nothing is sent.
        if (!validateProperties()) {
            return;
        }
        
        try {
            Client client = parent.mirthClient;
            
            SSLSettingsServletInterface servlet = client.getServlet(SSLSettingsServletInterface.class);
           
            Properties properties = new Properties();
            // The manual fields go to the server as string properties, and the cert password is
            // sent even when it is empty.
            properties.setProperty("keystorePath", keystoreField.getText());
            properties.setProperty("keyStorePassword", new String(keystorePasswordField.getPassword()));
            properties.setProperty("keystoreType", (String) keystoreTypeComboBox.getSelectedItem());
            properties.setProperty("certAlias", certAliasField.getText());
            properties.setProperty("certPassword", new String(certPasswordField.getPassword()));
                        
            // The response message is shown as information whatever its outcome; only a thrown
            // exception, for example a connection failure, produces an error alert.
            ConnectionTestResponse response = servlet.validateKeystore(properties, false);
            showInformation(response.getMessage() + System.lineSeparator());
        }
        catch (Exception e) {
            showError("Exception: " + e.getMessage());
        }   
    }

    /**
     * Save the settings into the properties and close the dialog.
     */
    private void save() {
        if (validateProperties()) {
            // Manual fields and From System selections are all written regardless of mode; the
            // from-system flag set below records which set applies.
            sslSettingsProperties.setKeystorePath(keystoreField.getText());
            sslSettingsProperties.setKeystoreType((String) keystoreTypeComboBox.getSelectedItem());
            sslSettingsProperties.setKeystorePassword(new String(keystorePasswordField.getPassword()));
            sslSettingsProperties.setCertAlias(certAliasField.getText());
            sslSettingsProperties.setCertPassword(new String(certPasswordField.getPassword()));
            
            // In manual mode these may still hold the "Please Select One" placeholder.
            sslSettingsProperties.setKeystoreUid((String) keyStoreComboBox.getSelectedItem());
            sslSettingsProperties.setMyCertificateAlias((String) certAliasComboBox.getSelectedItem());
            sslSettingsProperties.setKeystoreSettingFromSystem(typeFromSystemRadio.isSelected());           
            // The dialog closes only after a successful save; a failed check keeps it open with
            // the bad fields marked.
            close();
        }
    }
    
    /**
     * Close the dialog.
     */
    private void close() {
        // Cancel takes this path too and leaves the shared properties unchanged.
        dispose();
    }
    
    /**
     * Display error message.
     */
    private void showError(String err) {
        // Alerts go through the main frame with this dialog as owner, so they appear over the
        // dialog.
        PlatformUI.MIRTH_FRAME.alertError(this, err);
    }
    
    /**
     * Display information.
     */
    private void showInformation(String message) {
        PlatformUI.MIRTH_FRAME.alertInformation(this, message);
    }
}
