/*
 * Runs a dialog that lets the user choose where a truststore comes from: either a manual path,
 * store type and password, or an entry picked from the certificate manager's trusted store map.
 * The constructor builds the widgets, lays them out, sets tooltips, loads the given settings, and
 * then shows itself. The two radio buttons call enableSelectFromSystem, which decides which
 * settings panel is visible and whether Validate is enabled. Save writes the fields back into the
 * same SSLSettingsProperties object the caller passed in. Validate sends the manual fields to the
 * server's keystore check.
 */
package com.dorreto.ssl.client.dialog;

import com.dorreto.ssl.shared.interfaces.SSLSettingsServletInterface;
import com.dorreto.ssl.shared.model.CertificateManagerProperties;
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

public class SelectTrustedCertificateDialog extends MirthDialog {
    /**
     * The caller's own settings object; save() changes it in place, and cancelling leaves it
     * untouched.
     */
    private SSLSettingsProperties sslSettingsProperties;
    /**
     * Supplies the "from system" choices; resetComponents adds the keys of its trusted store map
     * to the combo box each time it runs.
     */
    private CertificateManagerProperties certificateManagerProperties;
    private JLabel typeLabel;
    private ButtonGroup typeButtonGroup;
    private MirthRadioButton typeManualRadio;
    private MirthRadioButton typeFromSystemRadio;
    private JPanel manualSettingPanel;
    private JLabel truststoreLabel;
    private JTextField truststoreField;
    private MirthComboBox truststoreTypeComboBox;
    private JLabel truststorePasswordLabel;
    private JPasswordField truststorePasswordField;
    private JPanel fromSystemSettingPanel;
    private JLabel truststoreComboLabel;
    private MirthComboBox truststoreComboBox;
    private JButton saveButton;
    private JButton cancelButton;
    private JButton validateButton;
    /**
     * The frame's mirthClient is how validateTruststore reaches the server.
     */
    private final Frame parent;
    
    public SelectTrustedCertificateDialog(Frame parent, SSLSettingsProperties props, CertificateManagerProperties certificateManagerProperties) {
        super(parent, true);

        this.parent = parent;
        sslSettingsProperties = props;
        this.certificateManagerProperties = certificateManagerProperties;

        // This order matters: the components must exist before the layout, tooltips and
        // setProperties use them.
        initComponents();
        initLayout();
        initToolTips();
        setProperties(props);

        setPreferredSize(new Dimension(460, 200));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle("Select Truststore");

        pack();
        setLocationRelativeTo(parent);
        setVisible(true);
    }
    
    private void initComponents() {
        setBackground(UIConstants.BACKGROUND_COLOR);
        getContentPane().setBackground(getBackground());
        manualSettingPanel = new JPanel();
        manualSettingPanel.setBackground(getBackground());
        manualSettingPanel.setBorder(BorderFactory.createTitledBorder("Manual Settings"));
        fromSystemSettingPanel = new JPanel();
        fromSystemSettingPanel.setBackground(getBackground());
        fromSystemSettingPanel.setBorder(BorderFactory.createTitledBorder("From System Settings"));
        
        typeLabel = new JLabel("Type:");
        typeButtonGroup = new ButtonGroup();
        typeManualRadio = new MirthRadioButton("Manual");
        typeManualRadio.setBackground(getBackground());
        typeManualRadio.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
            	typeManualRadioActionPerformed(evt);
            }
        });
        // The ButtonGroup makes the two type radios mutually exclusive.
        typeButtonGroup.add(typeManualRadio);
        typeFromSystemRadio = new MirthRadioButton("From System");
        typeFromSystemRadio.setBackground(getBackground());
        typeFromSystemRadio.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
            	typeFromSystemRadioActionPerformed(evt);
            }
        });
        typeButtonGroup.add(typeFromSystemRadio);

        truststoreLabel = new JLabel("Truststore:");
        truststoreField = new JTextField();
        truststoreTypeComboBox = new MirthComboBox();
        // These three are the store types offered; resetComponents selects JKS first, so a blank
        // saved type still leaves a choice shown.
        truststoreTypeComboBox.addItem("JKS");
        truststoreTypeComboBox.addItem("JCEKS");
        truststoreTypeComboBox.addItem("PKCS12");
        truststorePasswordLabel = new JLabel("Truststore Password:");
        truststorePasswordField = new JPasswordField();
        truststoreComboLabel = new JLabel("Truststore:");
        // The combo is left empty here and is filled later by resetComponents.
        truststoreComboBox = new MirthComboBox();
        

        saveButton = new JButton("Save");
        saveButton.addActionListener(evt -> save());
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(evt -> close());
        validateButton = new JButton("Validate");
        validateButton.addActionListener(evt -> validateTruststore());
    }
    
    private void initLayout() {
        // The hidemode 3 setting lets a hidden settings panel take no space, so switching type
        // collapses the unused panel.
        setLayout(new MigLayout("insets 12, novisualpadding, hidemode 3, fill"));
        
        JPanel addPanel = new JPanel(new MigLayout("insets 0 10 10 10, novisualpadding, hidemode 3, fill, gap 6", "[]12[][grow]", ""));
        addPanel.setBackground(UIConstants.BACKGROUND_COLOR);
        addPanel.setBorder(BorderFactory.createEmptyBorder());
        addPanel.setMinimumSize(getMinimumSize());
        addPanel.setMaximumSize(getMaximumSize());
        addPanel.add(typeLabel, "right");
        // split 2 puts both radios side by side in the cell after the label.
        addPanel.add(typeManualRadio, "split 2");
        addPanel.add(typeFromSystemRadio);
        
        manualSettingPanel.setLayout(new MigLayout("insets 0 10 10 10, novisualpadding, hidemode 3, fill, gap 6", "[]12[]12[][grow]"));
        manualSettingPanel.add(truststoreLabel, "right");
        manualSettingPanel.add(truststoreField, "w 200!");
        manualSettingPanel.add(truststoreTypeComboBox);
        manualSettingPanel.add(truststorePasswordLabel, "newline, right");
        manualSettingPanel.add(truststorePasswordField, "w 200!");
        
        fromSystemSettingPanel.setLayout(new MigLayout("insets 0 10 10 10, novisualpadding, hidemode 3, fill, gap 6", "[]12[]12[][grow]"));
        fromSystemSettingPanel.add(truststoreComboLabel, "right");
        fromSystemSettingPanel.add(truststoreComboBox, "w 200!");
        
        add(addPanel, "growx");
        add(manualSettingPanel, "newline, growx");
        add(fromSystemSettingPanel, "newline, growx");
        add(new JSeparator(), "newline, sx, growx");
        // sx spans the whole row, and split 3 keeps Save, Cancel and Validate together, aligned
        // right.
        add(saveButton, "newline, sx, right, split 3");
        add(cancelButton);
        add(validateButton);
    }
    
    private void initToolTips() {
    	String keystoreToolTip = "<html>Specify the relative or absolute path to the keystore.<br>"
    			+ "The keystore can be read from the Mirth server file system, or S3. To read from S3, use format s3://region.bucketname/objectKey<br>"
    			+ "Examples: <br>"
    			+ "appdata/keystore.jceks<br>"
    			+ "c:/mycerts/keystore.jks<br>"
    			+ "s://us-east-2.mybucketname/keystores/mykeystore.jceks<br>"
    			+ "</html>";
    	truststoreField.setToolTipText(keystoreToolTip);
        truststorePasswordField.setToolTipText("Enter the password for the truststore");
        truststoreComboBox.setToolTipText("Select the truststore from system.");
    }
    
    /**
     * Checks only the fields of the selected mode. Each empty field is coloured invalid and adds a
     * line to the message, and all problems appear in one alert. For example, manual mode with an
     * empty path and an empty password gives two lines and returns false. The invalid colours stay
     * until resetInvalidProperties runs.
     */
    public boolean validateProperties() {
        boolean valid = true;
        String errorMessage = "";
        
        if (typeManualRadio.isSelected()) {
        	if (StringUtils.isEmpty(truststoreField.getText())) {
                valid = false;
                truststoreField.setBackground(UIConstants.INVALID_COLOR);
                errorMessage += "You must enter a truststore path." + System.lineSeparator();
            }
            if (StringUtils.isEmpty(new String(truststorePasswordField.getPassword()))) {
                valid = false;
                truststorePasswordField.setBackground(UIConstants.INVALID_COLOR);
                errorMessage += "You must enter a truststore password." + System.lineSeparator();
            }
        } else {
            // Compares against the placeholder item that resetComponents adds first to the list.
            if (truststoreComboBox.getSelectedItem() == "Please Select One") {
                valid = false;
                truststoreComboBox.setBackground(UIConstants.INVALID_COLOR);
                errorMessage += "You must select a truststore." + System.lineSeparator();
            }
        }
        if (!valid) {
            showError(errorMessage);
        }

        return valid;
    }

    public void resetInvalidProperties() {
        truststoreField.setBackground(null);
        truststorePasswordField.setBackground(null);
        // The combo gets its own background constant back rather than null, unlike the text
        // fields.
        truststoreComboBox.setBackground(UIConstants.COMBO_BOX_BACKGROUND);
    }

    private void typeManualRadioActionPerformed(java.awt.event.ActionEvent evt) {
        enableSelectFromSystem(false);
    }

    private void typeFromSystemRadioActionPerformed(java.awt.event.ActionEvent evt) {
        enableSelectFromSystem(true);
    }
    
    /**
     * Rebuilds the component state and then copies in every stored value, whichever mode is
     * active, so switching modes later still shows the saved data for the other mode.
     */
    public void setProperties(SSLSettingsProperties props) {
        // Clearing first removes earlier selections, invalid colours and old combo entries, so
        // calling this again reloads the dialog from a clean state.
        resetComponents();
        truststoreField.setText(props.getTruststorePath());
        truststoreTypeComboBox.setSelectedItem(props.getTruststoreType());
        truststorePasswordField.setText(props.getTruststorePassword());
        // The stored UID is applied only when it is not blank; otherwise the rebuilt list keeps
        // its current selection.
        if (!StringUtils.isBlank(props.getTruststoreUid())) {
            truststoreComboBox.setSelectedItem(props.getTruststoreUid());
        }
        boolean isFromSystem = props.isTruststoreSettingFromSystem();
        typeManualRadio.setSelected(!isFromSystem);
        typeFromSystemRadio.setSelected(isFromSystem);
        
        // Calling setSelected on the radios does not fire their action listeners, so the panels
        // have to be synced to the mode here.
        enableSelectFromSystem(isFromSystem);
    }
    
    private void resetComponents() {
        typeManualRadio.setSelected(false);
        typeFromSystemRadio.setSelected(false);
        truststoreTypeComboBox.getModel().setSelectedItem("JKS");
        truststoreComboBox.removeAllItems();
        truststoreComboBox.addItem("Please Select One");
        // Only the map keys are shown, in the map's iteration order; the values are not used here.
        certificateManagerProperties.getTrustedStoreMap().forEach((k,v) -> truststoreComboBox.addItem(k));
        resetInvalidProperties();
        enableSelectFromSystem(false);
    }
    
    /**
     * Validate is off in from-system mode because validateTruststore sends only the manual fields.
     */
    private void enableSelectFromSystem(boolean enable) {
    	manualSettingPanel.setVisible(!enable);
    	fromSystemSettingPanel.setVisible(enable);
    	validateButton.setEnabled(!enable);
    }
    
    /**
     * Runs validateProperties first and stops if it fails. Because Validate is enabled only in
     * manual mode, that check covers the path and password. The fields are sent as Properties to
     * the server's validateKeystore.
     */
    private void validateTruststore() {
        if (!validateProperties()) {
            return;
        }
        
        try {
            Client client = parent.mirthClient;
            SSLSettingsServletInterface servlet = client.getServlet(SSLSettingsServletInterface.class);
            Properties properties = new Properties();
            properties.setProperty("keystorePath", truststoreField.getText());
	        properties.setProperty("keyStorePassword", new String(truststorePasswordField.getPassword()));
	        properties.setProperty("keystoreType", (String) truststoreTypeComboBox.getSelectedItem());
	        // The alias and certificate password are sent empty because this dialog has no fields
	        // for them.
	        properties.setProperty("certAlias", "");
	        properties.setProperty("certPassword", "");
	        
	        ConnectionTestResponse response = servlet.validateKeystore(properties, true);
	        
	        // The server's message is shown as information whatever the outcome; only thrown
	        // exceptions are shown as errors.
	        showInformation(response.getMessage() + System.lineSeparator());
        } catch (Exception e) {
            // Any failure, such as a server call error, ends up here as an error alert.
            showError("Exception: " + e.getMessage());
        }
    }

    /**
     * Writes the fields of both modes no matter which mode is selected; the from-system flag
     * decides which set applies. In manual mode the UID receives whatever the combo shows, which
     * can be the placeholder text.
     */
    private void save() {
        if (validateProperties()) {
            sslSettingsProperties.setTruststorePath(truststoreField.getText());
            sslSettingsProperties.setTruststoreType((String) truststoreTypeComboBox.getSelectedItem());
            sslSettingsProperties.setTruststorePassword(new String(truststorePasswordField.getPassword()));
            sslSettingsProperties.setTruststoreUid((String) truststoreComboBox.getSelectedItem());
            sslSettingsProperties.setTruststoreSettingFromSystem(typeFromSystemRadio.isSelected());
            close();
        }
    }

    private void close() {
        // Disposing without copying any fields is what lets Cancel discard the user's edits.
        dispose();
    }

    private void showError(String err) {
        // The alert is parented to this dialog so it appears over it.
        PlatformUI.MIRTH_FRAME.alertError(this, err);
    }
    
    private void showInformation(String message) {
        PlatformUI.MIRTH_FRAME.alertInformation(this, message);
    }
    

}
