/*
 * Builds the SSL settings dialog shared by source (server) and destination (client) connectors,
 * while subclasses supply the layout, whether hostname verification applies, and the reaction when
 * validation is switched on or off. The constructor creates the components, lets the subclass lay
 * them out, loads certificate manager data from the server and then fills the controls from the
 * passed properties. Keystore and truststore choices are made by sub-dialogs on a clone of the
 * properties. The passed object changes only when Save passes validation and copies the controls
 * and the clone back into it. updateDynamicPanels recomputes which option panels are visible after
 * each relevant change. For Pinned Leaf mode, the dialog lists end-entity certificates from the
 * chosen system truststore, each with a SHA-256 pin of its public key that the user can tick.
 */
package com.dorreto.ssl.client.dialog;

import com.dorreto.ssl.client.util.UIUtil;
import com.dorreto.ssl.shared.crypto.x509.X509CertUtil;
import com.dorreto.ssl.shared.model.CertificateManagerProperties;
import com.dorreto.ssl.shared.model.KeyStoreInfo;
import com.dorreto.ssl.shared.model.RevocationMode;
import com.dorreto.ssl.shared.model.ValidationMode;
import com.dorreto.ssl.shared.utilities.DateUtils;
import com.dorreto.ssl.shared.utilities.other.KeyStoreUtil;
import com.mirth.connect.client.core.Client;
import com.mirth.connect.client.core.ClientException;
import com.mirth.connect.client.ui.Frame;
import com.mirth.connect.client.ui.MirthDialog;
import com.mirth.connect.client.ui.PlatformUI;
import com.mirth.connect.client.ui.UIConstants;
import com.mirth.connect.client.ui.components.MirthCheckBox;
import com.mirth.connect.client.ui.components.MirthComboBox;
import com.mirth.connect.client.ui.components.MirthRadioButton;
import com.mirth.connect.model.Connector;
import com.mirth.connect.plugins.ssl.SSLSettingsProperties;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract base class for SSL Settings dialog.
 * Contains all shared logic between Source and Destination dialogs.
 * Subclasses implement layout differences via initLayout(), enableValidationControls()
 * and isHostnameVerificationApplicable().
 */
public abstract class SSLSettingsDialog extends MirthDialog {

    // ─── Core State ───────────────────────────────────────────────────────────

    protected Connector.Mode mode;
    /**
     * Object the dialog edits. Only save writes to it, so Cancel or closing the window leaves it
     * as it was passed in.
     */
    protected SSLSettingsProperties sslSettingsProperties;
    /**
     * Plugin properties fetched from the server by loadCertificateManagerProperties. They hold the
     * trusted store map used to find a system truststore by its UID.
     */
    protected CertificateManagerProperties certificateManagerProperties;
    /**
     * Working copy handed to the certificate and truststore sub-dialogs, which write their choices
     * into it. save copies the keystore and truststore fields from it into sslSettingsProperties.
     */
    protected SSLSettingsProperties cloneSslSettingsProperties;
    protected String transportName;

    // ─── UI Components ────────────────────────────────────────────────────────

    protected JLabel certificateLabel;
    protected JButton certificateBtn;
    protected JLabel certificateNameLabel;

    protected JLabel protocolsLabel;
    protected MirthCheckBox tls11CheckBox;
    protected MirthCheckBox tls12CheckBox;
    protected MirthCheckBox tls13CheckBox;
    protected JLabel tlsWarningLabel;

    protected JLabel validationLabel;
    protected ButtonGroup validationButtonGroup;
    protected MirthRadioButton validationYesRadio;
    protected MirthRadioButton validationNoRadio;
    protected JPanel validationOptionsPanel;  // Shown/hidden based on validation state

    protected JLabel truststoreLabel;
    protected JButton truststoreBtn;
    protected JLabel truststoreNameLabel;

    // Hostname Verification — show/hide in configurePanels
    protected JLabel verifyHostNameLabel;
    protected ButtonGroup verifyHostNameButtonGroup;
    protected MirthRadioButton verifyHostNameYesRadio;
    protected MirthRadioButton verifyHostNameNoRadio;

    // Destination-only
    protected JLabel optionalClientCertLabel;
    protected ButtonGroup optionalClientCertButtonGroup;
    protected MirthRadioButton optionalClientCertYesRadio;
    protected MirthRadioButton optionalClientCertNoRadio;

    protected JLabel validationModeLabel;
    protected MirthComboBox validationModeCombo;
    protected JPanel trustAllWarningPanel;  // Visible when Trust All Certificates selected

    // Pinned Leaf — inner panel shown/hidden by validation mode
    protected JPanel pinnedLeafPanel;
    protected JLabel pinnedLeafHeaderLabel;
    protected JPanel pinnedLeafWarningPanel;
    protected JLabel pinnedLeafWarningLabel;
    protected JScrollPane pinnedLeafScrollPane;
    protected JList pinnedLeafList;
    protected DefaultListModel pinnedLeafListModel;
    /**
     * Row indices in pinnedLeafListModel whose checkbox is ticked. The renderer paints ticks and
     * highlights from this set, not from the JList's own selection.
     */
    protected java.util.Set<Integer> pinnedLeafSelectedIndices;
    /**
     * Maps a row index to the colon-separated hex pin of that row's certificate. Rows added for
     * certificates that failed to read have no entry.
     */
    protected java.util.Map<Integer, String> pinnedLeafPinMap;

    // Subject/SAN filter panel
    protected JPanel subjectSanFilterPanel;
    protected JLabel subjectSanFilterPatternsLabel;
    protected JTextArea subjectSanFilterTextArea;
    protected JScrollPane subjectSanFilterScrollPane;
    protected JPanel subjectSanFilterInfoPanel;

    // Revocation
    protected JLabel revocationLabel;
    protected MirthComboBox revocationCombo;
    protected JPanel revocationOptionsPanel;
    protected MirthCheckBox softFailCheckBox;

    protected JButton saveButton;
    protected JButton cancelButton;
    /**
     * Owner window. It also supplies the server client used to load plugin properties and is the
     * anchor for centring after each repack.
     */
    protected final Frame parent;

    // ─── Abstract methods — must be implemented by subclasses ─────────────────

    /** Lays out the components. */
    protected abstract void initLayout();

    /** Returns true if the hostname verification option is applicable. */
    protected abstract boolean isHostnameVerificationApplicable();

    /** Called when certificate validation is toggled. */
    protected abstract void enableValidationControls(boolean enabled);

    // ─── Constructor ──────────────────────────────────────────────────────────

    public SSLSettingsDialog(Frame parent, SSLSettingsProperties props, Connector.Mode mode, String transportName) {
        super(parent, true);
        this.parent = parent;
        this.sslSettingsProperties = props;
        // The clone is taken before any control is built, so sub-dialog edits made later do not
        // reach props until save copies them.
        this.cloneSslSettingsProperties = props.clone();
        this.mode = mode;
        this.transportName = transportName;

        // Components must exist before the subclass lays them out and before configurePanels sets
        // the visibility of the hostname and filter controls.
        initComponents();
        initLayout();
        configurePanels();

        // Certificate manager data must be loaded before setProperties, because filling the
        // controls can show Pinned Leaf, which looks up the truststore in that data. If the data
        // were not yet loaded, getSelectedTrustStoreInfo would return null and the panel would
        // show the re-select warning.
        loadCertificateManagerProperties();
        setProperties(props, mode, transportName);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // The title depends only on the mode; any mode other than SOURCE is titled as client
        // settings.
        setTitle(mode == Connector.Mode.SOURCE ? "Server SSL Settings" : "Client SSL Settings");
        // Packs and centres again because setProperties may have changed which panels are visible.
        pack();
        setLocationRelativeTo(parent);
        setVisible(true);
    }

    // ─── Component Init ───────────────────────────────────────────────────────

    protected void initComponents() {
        setBackground(UIConstants.BACKGROUND_COLOR);
        getContentPane().setBackground(getBackground());

        // Certificate
        certificateLabel = new JLabel("My Certificate:");
        certificateBtn = new JButton(new ImageIcon(Frame.class.getResource("images/wrench.png")));
        // After the sub-dialog is constructed, the label is read back from the clone: the system
        // alias when the keystore comes from the system store, the file alias otherwise.
        // validateProperties later treats an empty label as no certificate chosen.
        certificateBtn.addActionListener(e -> {
            new SelectMyCertificateDialog(parent, cloneSslSettingsProperties, certificateManagerProperties);
            String label = cloneSslSettingsProperties.isKeystoreSettingFromSystem() ?
                    cloneSslSettingsProperties.getMyCertificateAlias() : cloneSslSettingsProperties.getCertAlias();
            certificateNameLabel.setText(label);
        });
        certificateNameLabel = new JLabel();

        // TLS Protocol
        protocolsLabel = new JLabel("Protocols:");
        tls13CheckBox = new MirthCheckBox("TLS 1.3");
        tls13CheckBox.setBackground(getBackground());

        tls12CheckBox = new MirthCheckBox("TLS 1.2");
        tls12CheckBox.setBackground(getBackground());

        tls11CheckBox = new MirthCheckBox("TLS 1.1");
        tls11CheckBox.setBackground(getBackground());

        tlsWarningLabel = new JLabel(
            "<html>" +
            "<span style='font-family:Segoe UI Symbol; color:#F5A623; font-weight:bold;'>&#9888;</span> " +
            "<span style='color:black;'>TLS 1.1 is deprecated and not recommended</span>" +
            "</html>"
        );
        tlsWarningLabel.setToolTipText(
            "<html>" +
            "<span style='font-family:Segoe UI Symbol; color:#F5A623; font-weight:bold;'>&#9888;</span> " +
            "<span style='color:black;'>TLS 1.1 is deprecated. Only enable for legacy system compatibility.</span>" +
            "</html>"
        );
        // Visible whether or not TLS 1.1 is ticked; nothing in the dialog toggles it.
        tlsWarningLabel.setVisible(true);

        // Certificate Validation
        validationLabel = new JLabel("");
        validationButtonGroup = new ButtonGroup();
        validationYesRadio = new MirthRadioButton("Enabled");
        validationYesRadio.setBackground(getBackground());
        // Both radios route through onValidationToggle, so the subclass enables or disables its
        // controls before panel visibility is recomputed.
        validationYesRadio.addActionListener(e -> onValidationToggle(true));
        validationButtonGroup.add(validationYesRadio);

        validationNoRadio = new MirthRadioButton("Disabled");
        validationNoRadio.setBackground(getBackground());
        validationNoRadio.addActionListener(e -> onValidationToggle(false));
        validationButtonGroup.add(validationNoRadio);

        // Defaults to enabled so the updateDynamicPanels call at the end of initComponents has a
        // defined validation state before any properties are loaded.
        validationYesRadio.setSelected(true);
        validationNoRadio.setSelected(false);

        // Validation options sub-panel
        validationOptionsPanel = new JPanel();
        validationOptionsPanel.setBackground(getBackground());
        validationOptionsPanel.setBorder(BorderFactory.createTitledBorder("Validation Options"));

        // Truststore
        truststoreLabel = new JLabel("Truststore:");
        truststoreBtn = new JButton(new ImageIcon(Frame.class.getResource("images/wrench.png")));
        truststoreBtn.addActionListener(e -> {
            new SelectTrustedCertificateDialog(parent, cloneSslSettingsProperties, certificateManagerProperties);
            // System truststores are labelled by UID, file truststores by path. The pin list is
            // rebuilt from the new truststore even when it is not on screen, since showing it
            // again keeps the list it has.
            String label = cloneSslSettingsProperties.isTruststoreSettingFromSystem() ?
                    cloneSslSettingsProperties.getTruststoreUid() : cloneSslSettingsProperties.getTruststorePath();
            truststoreNameLabel.setText(label);
            refreshPinnedLeafPins();
        });
        truststoreNameLabel = new JLabel("");

        // Hostname Verification
        verifyHostNameLabel = new JLabel("Verify Hostname:");
        verifyHostNameButtonGroup = new ButtonGroup();
        // The hostname radios start with neither selected; setProperties selects one of them from
        // the loaded properties.
        verifyHostNameYesRadio = new MirthRadioButton("Yes");
        verifyHostNameYesRadio.setBackground(getBackground());
        verifyHostNameButtonGroup.add(verifyHostNameYesRadio);
        verifyHostNameNoRadio = new MirthRadioButton("No");
        verifyHostNameNoRadio.setBackground(getBackground());
        verifyHostNameButtonGroup.add(verifyHostNameNoRadio);

        // Optional Client Certificate (destination only)
        optionalClientCertLabel = new JLabel("Client Certificate (Optional):");
        optionalClientCertButtonGroup = new ButtonGroup();
        // Both optional-certificate radios call updateOptionalClientCertState, which only acts in
        // DESTINATION mode.
        optionalClientCertNoRadio = new MirthRadioButton("Disabled");
        optionalClientCertNoRadio.setBackground(getBackground());
        optionalClientCertNoRadio.addActionListener(e -> updateOptionalClientCertState());
        optionalClientCertButtonGroup.add(optionalClientCertNoRadio);
        optionalClientCertYesRadio = new MirthRadioButton("Enabled");
        optionalClientCertYesRadio.setBackground(getBackground());
        optionalClientCertYesRadio.addActionListener(e -> updateOptionalClientCertState());
        optionalClientCertButtonGroup.add(optionalClientCertYesRadio);

        // Validation Mode combo
        validationModeLabel = new JLabel("Validation Mode:");
        validationModeCombo = new MirthComboBox();
        // The combo holds the enum constants themselves, which save casts back to ValidationMode.
        // isPinnedLeafSelected and isTrustAllSelected match on their display text.
        for (ValidationMode m : ValidationMode.values()) {
            validationModeCombo.addItem(m);
        }
        // Any change of validation mode recomputes the panels, including the Trust All warning and
        // the pinned leaf list.
        validationModeCombo.addActionListener(e -> updateDynamicPanels());

        // Trust All Warning Panel
        trustAllWarningPanel = new JPanel();
        trustAllWarningPanel.setBackground(new java.awt.Color(255, 245, 200));
        trustAllWarningPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new java.awt.Color(255, 200, 0), 2),
            BorderFactory.createEmptyBorder(8, 10, 8, 10)
        ));
        trustAllWarningPanel.setLayout(new MigLayout("insets 0", "[][grow]", "[]"));

        JLabel warningIcon = new JLabel("\u26a0");
        warningIcon.setFont(warningIcon.getFont().deriveFont(java.awt.Font.BOLD, 18f));
        warningIcon.setForeground(new java.awt.Color(255, 140, 0));
        trustAllWarningPanel.add(warningIcon, "");

        JLabel warningText = new JLabel(
            "<html><b>WARNING:</b> Trust All mode disables certificate security. Only use for development.</html>");
        warningText.setForeground(java.awt.Color.BLACK);
        trustAllWarningPanel.add(warningText, "growx");

        trustAllWarningPanel.setVisible(false);

        // Pinned Leaf Panel
        pinnedLeafPanel = new JPanel();
        pinnedLeafPanel.setBackground(getBackground());
        pinnedLeafPanel.setBorder(BorderFactory.createTitledBorder("Pinned Leaf Options"));
        pinnedLeafHeaderLabel = new JLabel("Selected Pins (SPKI SHA-256):");

        pinnedLeafWarningPanel = new JPanel(new MigLayout("insets 6, gap 6", "[][grow]", "[]"));
        pinnedLeafWarningPanel.setBackground(new java.awt.Color(255, 245, 200));
        pinnedLeafWarningPanel.setBorder(BorderFactory.createLineBorder(new java.awt.Color(255, 200, 0), 1));

        JLabel pinnedLeafWarningIcon = new JLabel("\u26a0");
        pinnedLeafWarningIcon.setForeground(new java.awt.Color(255, 140, 0));

        pinnedLeafWarningLabel = new JLabel();
        pinnedLeafWarningLabel.setForeground(java.awt.Color.BLACK);

        pinnedLeafWarningPanel.add(pinnedLeafWarningIcon, "");
        pinnedLeafWarningPanel.add(pinnedLeafWarningLabel, "growx");
        pinnedLeafWarningPanel.setVisible(false);

        // Rows are display strings only; the pin for each row is stored in pinnedLeafPinMap under
        // the same index.
        pinnedLeafListModel = new DefaultListModel<>();
        pinnedLeafList = new JList(pinnedLeafListModel);
        pinnedLeafList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        pinnedLeafSelectedIndices = new java.util.HashSet<>();
        pinnedLeafPinMap = new java.util.HashMap<>();

        pinnedLeafList.setCellRenderer(new PinnedLeafListCellRenderer());
        // Clicking the checkbox area of a row toggles that pin
        pinnedLeafList.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                // locationToIndex gives -1 for an empty list; the range check also covers an index
                // that no longer matches a row.
                int index = pinnedLeafList.locationToIndex(e.getPoint());
                if (index >= 0 && index < pinnedLeafListModel.getSize()) {
                    java.awt.Rectangle cellBounds = pinnedLeafList.getCellBounds(index, index);
                    // Only the first 25 pixels of the row, where the renderer's checkbox sits,
                    // toggle the tick; a click on the text leaves it unchanged. For a row starting
                    // at x = 0, clicks at x 0 to 25 toggle and a click at x 26 does not.
                    if (cellBounds != null && e.getX() >= cellBounds.x && e.getX() <= cellBounds.x + 25) {
                        if (pinnedLeafSelectedIndices.contains(index)) {
                            // The int index is boxed here, so Set.remove takes the value out of
                            // the set; a Set has no positional remove.
                            pinnedLeafSelectedIndices.remove(index);
                        } else {
                            pinnedLeafSelectedIndices.add(index);
                        }
                        // Repaint is needed because the tick state lives in the set rather than
                        // the list model, so no model event fires to redraw the row.
                        pinnedLeafList.repaint();
                    }
                }
            }
        });

        pinnedLeafScrollPane = new JScrollPane(pinnedLeafList);
        pinnedLeafPanel.setVisible(false);

        // Subject/SAN Filter Panel
        subjectSanFilterPanel = new JPanel();
        subjectSanFilterPanel.setBackground(getBackground());
        subjectSanFilterPanel.setBorder(BorderFactory.createTitledBorder("Subject/SAN Policy Filter (Optional)"));
        // Hidemode 3 makes invisible children take no space, so hidden rows do not leave gaps in
        // the panel.
        subjectSanFilterPanel.setLayout(new MigLayout("insets 10, fillx, hidemode 3", "[grow]", "[]"));

        subjectSanFilterPatternsLabel = new JLabel("Patterns (one per line, regex):");
        subjectSanFilterPanel.add(subjectSanFilterPatternsLabel, "wrap");

        subjectSanFilterTextArea = new JTextArea();
        subjectSanFilterTextArea.setLineWrap(true);
        subjectSanFilterTextArea.setWrapStyleWord(false); // character-level wrap
        subjectSanFilterTextArea.setRows(4);
        subjectSanFilterTextArea.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, subjectSanFilterTextArea.getFont().getSize()));
        subjectSanFilterScrollPane = new JScrollPane(subjectSanFilterTextArea);
        subjectSanFilterScrollPane.setPreferredSize(new Dimension(300, 80));
        subjectSanFilterPanel.add(subjectSanFilterScrollPane, "growx, wrap");

        subjectSanFilterInfoPanel = UIUtil.createInfoBadgePanel(
                "Matches Subject DN or SAN values", this);
        subjectSanFilterPanel.add(subjectSanFilterInfoPanel, "wrap");

        // Hidden here; configurePanels shows it only in SOURCE mode.
        subjectSanFilterPanel.setVisible(false);

        // Revocation
        revocationLabel = new JLabel("Certificate Revocation:");
        revocationCombo = new MirthComboBox();
        for (RevocationMode m : RevocationMode.values()) {
            revocationCombo.addItem(m);
        }
        // Changing revocation mode shows or hides the soft-fail option through
        // updateDynamicPanels.
        revocationCombo.addActionListener(e -> updateDynamicPanels());

        revocationOptionsPanel = new JPanel();
        revocationOptionsPanel.setBackground(getBackground());
        revocationOptionsPanel.setBorder(BorderFactory.createTitledBorder("Revocation Options"));

        softFailCheckBox = new MirthCheckBox("Soft-fail if responder unavailable");
        softFailCheckBox.setBackground(getBackground());
        revocationOptionsPanel.setVisible(false);

        // Save / Cancel
        saveButton = new JButton("Save");
        // save closes the dialog only when validation passes, while Cancel closes it without
        // writing anything back.
        saveButton.addActionListener(e -> save());
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> close());

        // At this point mode is the constructor's value and no properties are loaded yet.
        // updateDynamicPanels therefore only sets default visibility and packs before the subclass
        // has laid anything out.
        applyTerminology();
        updateDynamicPanels();
    }

    /**
     * Update validationLabel text based on mode.
     */
    protected void applyTerminology() {
        // Any mode other than SOURCE gets the server wording.
        if (mode == Connector.Mode.SOURCE) {
            validationLabel.setText("Client Certificate Validation:");
        } else {
            validationLabel.setText("Server Certificate Validation:");
        }
    }

    /**
     * Show/hide panels based on mode and transport.
     */
    protected void configurePanels() {
        // Called once from the constructor after layout. setProperties does not call it, so
        // hostname and filter visibility follow the mode given to the constructor.
        verifyHostNameLabel.setVisible(isHostnameVerificationApplicable());
        verifyHostNameYesRadio.setVisible(isHostnameVerificationApplicable());
        verifyHostNameNoRadio.setVisible(isHostnameVerificationApplicable());
        // The filter panel is source-only; validateProperties also checks its patterns only in
        // SOURCE mode.
        subjectSanFilterPanel.setVisible(mode == Connector.Mode.SOURCE);
    }

    // ─── Data Loading ─────────────────────────────────────────────────────────

    /**
     * Load certificate manager properties from server plugin store.
     * Shared by both Source and Destination dialogs.
     */
    protected void loadCertificateManagerProperties() {
        // mirthClient is read from the owner frame. A ClientException while reading leaves an
        // empty Properties object, so the dialog still opens but no system truststore can be found
        // by UID.
        Client client = parent.mirthClient;
        java.util.Properties properties;
        try {
            properties = client.getPluginProperties("SSL Settings");
        } catch (ClientException ignored) {
            properties = new java.util.Properties();
        }
        certificateManagerProperties = new CertificateManagerProperties(properties);
    }

    // ─── setProperties / reset ────────────────────────────────────────────────

    protected void setProperties(SSLSettingsProperties props, Connector.Mode mode, String transportName) {
        // Resetting first clears the pinned list, so a later updateDynamicPanels rebuilds it for
        // the loaded truststore instead of keeping old rows.
        resetComponents();
        // The mode is stored before applyTerminology and the mode-dependent branches below read
        // it.
        this.mode = mode;
        this.transportName = transportName;
        applyTerminology();

        tls13CheckBox.setSelected(props.isTls13());
        tls12CheckBox.setSelected(props.isTls12());
        tls11CheckBox.setSelected(props.isTls11());

        // The mode decides which flag drives the validation radios: client certificate validation
        // for a source, server certificate validation otherwise.
        if (mode == Connector.Mode.SOURCE) {
            validationYesRadio.setSelected(props.isClientCertValidationEnabled());
            validationNoRadio.setSelected(!props.isClientCertValidationEnabled());
        } else {
            validationYesRadio.setSelected(props.isServerCertValidationEnabled());
            validationNoRadio.setSelected(!props.isServerCertValidationEnabled());
        }

        verifyHostNameYesRadio.setSelected(props.isVerifyHostname());
        verifyHostNameNoRadio.setSelected(!props.isVerifyHostname());

        String certificateLabelText = props.isKeystoreSettingFromSystem() ?
                props.getMyCertificateAlias() : props.getCertAlias();
        certificateNameLabel.setText(certificateLabelText);

        // The truststore label is set before the validation mode combo. If selecting Pinned Leaf
        // triggers a rebuild, refreshPinnedLeafPins then sees a non-blank label.
        String truststoreLabelText = props.isTruststoreSettingFromSystem() ?
                props.getTruststoreUid() : props.getTruststorePath();
        truststoreNameLabel.setText(truststoreLabelText);

        if (validationModeCombo != null) {
            // fromId maps the stored id to the enum constant. JComboBox.setSelectedItem fires the
            // action listener, so updateDynamicPanels already runs here with the labels and
            // validation radios above set.
            validationModeCombo.setSelectedItem(ValidationMode.fromId(props.getValidationMode()));
        }

        if (revocationCombo != null) {
            revocationCombo.setSelectedItem(RevocationMode.fromId(props.getRevocationMode()));
        }

        if (softFailCheckBox != null) {
            softFailCheckBox.setSelected(props.isSoftFailIfResponderUnavailable());
        }

        if (subjectSanFilterTextArea != null) {
            java.util.List<String> patterns = props.getSubjectSanFilterPatterns();
            // Patterns are shown one per line, and a null list shows an empty area.
            subjectSanFilterTextArea.setText(patterns != null ? String.join("\n", patterns) : "");
        }

        // Only destinations carry the optional client certificate. The state update disables the
        // certificate controls when it is off.
        if (mode == Connector.Mode.DESTINATION) {
            boolean optionalEnabled = props.isClientCertOptionalEnabled();
            optionalClientCertYesRadio.setSelected(optionalEnabled);
            optionalClientCertNoRadio.setSelected(!optionalEnabled);
            updateOptionalClientCertState();
        }

        // Calls the toggle directly because setSelected on the radios does not fire their action
        // listeners, so enableValidationControls would otherwise not run for the loaded state.
        boolean validationOn = mode == Connector.Mode.SOURCE
                ? props.isClientCertValidationEnabled()
                : props.isServerCertValidationEnabled();
        onValidationToggle(validationOn);

        // onValidationToggle has already recomputed the panels; this call repeats it once all
        // controls hold their loaded values.
        updateDynamicPanels();
    }

    protected void resetComponents() {
        // These defaults are applied before each load: all three TLS versions on, validation
        // enabled, the first entry of each combo, empty labels and an empty pinned list.
        tls13CheckBox.setSelected(true);
        tls12CheckBox.setSelected(true);
        tls11CheckBox.setSelected(true);
        validationYesRadio.setSelected(true);
        validationNoRadio.setSelected(false);
        // Both hostname radios are cleared here; setProperties selects one of them right after.
        verifyHostNameYesRadio.setSelected(false);
        verifyHostNameNoRadio.setSelected(false);
        certificateNameLabel.setText("");
        truststoreNameLabel.setText("");
        validationModeCombo.setSelectedIndex(0);
        revocationCombo.setSelectedIndex(0);
        // Clearing the model lets updateDynamicPanels rebuild the list, since it rebuilds only an
        // empty one.
        pinnedLeafListModel.clear();
        softFailCheckBox.setSelected(false);
        if (subjectSanFilterTextArea != null) {
            subjectSanFilterTextArea.setText("");
        }
        // Uses the mode held before setProperties stores the new one.
        if (mode == Connector.Mode.DESTINATION) {
            optionalClientCertNoRadio.setSelected(true);
        }
    }

    // ─── Dynamic Panel Visibility ─────────────────────────────────────────────

    protected void onValidationToggle(boolean enabled) {
        // The subclass reacts first. Visibility is then recomputed from the radios' current
        // selection, not from the argument.
        enableValidationControls(enabled);
        updateDynamicPanels();
    }

    protected void updateDynamicPanels() {
        // Every decision below reads the radio rather than a parameter, so callers must set the
        // radio before calling.
        boolean validationEnabled = validationYesRadio.isSelected();

        if (validationOptionsPanel != null) {
            validationOptionsPanel.setVisible(validationEnabled);
        }

        // Trust All warning
        boolean trustAllSelected = validationEnabled && isTrustAllSelected();
        trustAllWarningPanel.setVisible(trustAllSelected);

        // Pinned Leaf: the list is built once, so ticks made in the dialog survive later calls
        boolean showPinned = validationEnabled && isPinnedLeafSelected();
        pinnedLeafPanel.setVisible(showPinned);
        // The list is rebuilt only when it is empty. For example, switching to Pinned Leaf,
        // ticking two rows, switching away and back again keeps both ticks, because the model
        // still holds its rows.
        if (showPinned && pinnedLeafListModel.isEmpty()) {
            refreshPinnedLeafPins();
        }

        // Revocation options
        boolean revocationEnabled = validationEnabled &&
                revocationCombo.getSelectedItem() != null &&
                !revocationCombo.getSelectedItem().toString().contains("Disabled");
        revocationOptionsPanel.setVisible(revocationEnabled);

        // Repacks and recentres after every change so the dialog grows or shrinks with the panels
        // shown. This also runs during initComponents, before the subclass has laid anything out.
        revalidate();
        repaint();
        pack();
        setLocationRelativeTo(parent);
    }

    protected boolean isPinnedLeafSelected() {
        // Matched on the entry's display text, so the text of the enum constant decides which
        // entry counts as Pinned Leaf.
        Object sel = validationModeCombo.getSelectedItem();
        return sel != null && sel.toString().contains("Pinned Leaf");
    }

    protected boolean isTrustAllSelected() {
        Object sel = validationModeCombo.getSelectedItem();
        return sel != null && sel.toString().contains("Trust All");
    }

    // ─── Pinned Leaf Certificate Detection ───────────────────────────────────

    protected KeyStoreInfo getSelectedTrustStoreInfo() {
        // Each null return makes refreshPinnedLeafPins show the re-select warning. The cases are:
        // no manager data, a blank UID, no store map, or a map entry that is not a KeyStoreInfo.
        if (certificateManagerProperties == null) return null;

        // Reads the clone, so a truststore just picked in the sub-dialog is used before anything
        // is saved.
        String uid = cloneSslSettingsProperties.getTruststoreUid();
        if (StringUtils.isBlank(uid)) return null;

        Map<String, Object> trustedStoreMap = certificateManagerProperties.getTrustedStoreMap();
        if (trustedStoreMap == null) return null;

        Object obj = trustedStoreMap.get(uid);
        if (obj instanceof KeyStoreInfo) {
            return (KeyStoreInfo) obj;
        }
        return null;
    }

    protected boolean isLeafCertificate(X509Certificate cert) {
        // getBasicConstraints returns -1 for a certificate that is not a CA, so only end-entity
        // certificates pass. A CA returns its path length, which is 0 or more.
        return cert != null && cert.getBasicConstraints() == -1;
    }

    protected String computeSpkiSha256Pin(X509Certificate cert) throws NoSuchAlgorithmException {
        // The digest covers the encoded public key, not the whole certificate, so a renewed
        // certificate that keeps the same key keeps the same pin.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] hash = md.digest(cert.getPublicKey().getEncoded());
        return toHexWithColons(hash);
    }

    protected String toHexWithColons(byte[] bytes) {
        // Null or empty input yields an empty string, which save and applySavedPinnedLeafSelection
        // treat as a blank pin and skip.
        if (bytes == null || bytes.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) sb.append(':');
            // Masking turns the signed byte into 0 to 255. For example, byte -1 becomes 255, hex
            // FF, and byte 10 becomes a, padded to 0A, so {10, -1} gives 0A:FF. A 32-byte SHA-256
            // digest gives 32 pairs and 31 colons, 95 characters in all.
            int b = bytes[i] & 0xFF;
            String hex = Integer.toHexString(b).toUpperCase();
            if (hex.length() == 1) sb.append('0');
            sb.append(hex);
        }
        return sb.toString();
    }

    protected String buildPinnedLeafDisplayLine(String alias, X509Certificate cert, String spkiPin) {
        String cn = "";
        String organization = "";
        try {
            // The short name from X509CertUtil is used as the CN; when it is blank or throws, the
            // row falls back to the alias.
            cn = X509CertUtil.getShortName(cert);
        } catch (Exception ignored) {}

        try {
            String subject = cert.getSubjectX500Principal().toString();
            // Takes the first comma-separated part that starts with O=. For the subject CN=api,
            // O=Example Org, C=US, the organization is Example Org.
            String[] parts = subject.split(",");
            for (String p : parts) {
                String t = p.trim();
                if (t.startsWith("O=")) {
                    organization = t.substring(2).trim();
                    break;
                }
            }
        } catch (Exception ignored) {}

        String expires = "";
        try {
            expires = DateUtils.simpleFormatDate(cert.getNotAfter());
        } catch (Exception ignored) {}

        // Parts that failed or came back blank are left out. The subject above gives CN=api,
        // O=Example Org | Expires: followed by the formatted not-after date.
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(cn)) {
            sb.append("CN=").append(cn);
        } else {
            sb.append("Alias=").append(alias);
        }
        if (StringUtils.isNotBlank(organization)) {
            sb.append(", O=").append(organization);
        }
        if (StringUtils.isNotBlank(expires)) {
            sb.append(" | Expires: ").append(expires);
        }
        return sb.toString();
    }

    /**
     * Clears the ticked pins and then restores them from the saved properties. Any ticks changed
     * in the dialog are dropped whenever this runs: on a truststore change, and when
     * updateDynamicPanels shows Pinned Leaf while its list is still empty.
     */
    protected void refreshPinnedLeafPins() {
        // Everything derived from the old list is cleared before any early return, so each warning
        // branch leaves an empty list with no ticks or pins.
        if (pinnedLeafList != null) pinnedLeafList.clearSelection();
        if (pinnedLeafSelectedIndices != null) pinnedLeafSelectedIndices.clear();
        if (pinnedLeafPinMap != null) pinnedLeafPinMap.clear();
        pinnedLeafListModel.clear();
        setPinnedLeafWarningMessage(null);

        // A blank label stands for no truststore chosen, which is also how validateProperties
        // judges it.
        if (StringUtils.isBlank(truststoreNameLabel.getText())) {
            setPinnedLeafWarningMessage("No truststore selected. Choose a truststore to detect leaf certificates.");
            return;
        }

        // Only system truststores are inspected, because they are found by UID in the certificate
        // manager data; file truststores get a warning instead.
        if (!cloneSslSettingsProperties.isTruststoreSettingFromSystem()) {
            setPinnedLeafWarningMessage("Pinned Leaf auto-detect is only available for System Truststore selections.");
            return;
        }

        KeyStoreInfo trustStoreInfo = getSelectedTrustStoreInfo();
        if (trustStoreInfo == null) {
            setPinnedLeafWarningMessage("Unable to load selected truststore. Please re-select the truststore.");
            return;
        }

        Map<String, ?> certMap = trustStoreInfo.getCertificates();
        if (certMap == null || certMap.isEmpty()) {
            setPinnedLeafWarningMessage("No certificates were found in the selected truststore.");
            return;
        }

        List<String> added = new ArrayList<>();
        // Rows are added in the map's key order. Each row's index is taken from the model size
        // before adding, so it matches the key used in pinnedLeafPinMap.
        for (String alias : certMap.keySet()) {
            if (StringUtils.isBlank(alias)) continue;
            try {
                X509Certificate cert = KeyStoreUtil.getCertificate(trustStoreInfo, alias);
                // Null certificates and CA certificates are skipped without a row.
                if (cert == null || !isLeafCertificate(cert)) continue;

                String spkiPin = computeSpkiSha256Pin(cert);
                String line = buildPinnedLeafDisplayLine(alias, cert, spkiPin);
                int index = pinnedLeafListModel.size();
                pinnedLeafListModel.addElement(line);
                pinnedLeafPinMap.put(index, spkiPin);
                added.add(alias);
            } catch (Exception ex) {
                // A certificate that fails to read still gets a row, with no pin mapped, and does
                // not count toward added. If only such rows exist, the warning below hides the
                // list.
                pinnedLeafListModel.addElement("Alias=" + alias + " (Failed to read cert: " + ex.getMessage() + ")");
            }
        }

        // With no leaf certificates found, the warning replaces the list.
        if (added.isEmpty()) {
            setPinnedLeafWarningMessage("No leaf (end-entity) certificates detected in truststore.");
            return;
        }

        setPinnedLeafWarningMessage(null);
        // Ticks are restored from the pins last saved in sslSettingsProperties, not from the
        // clone. After a truststore change, only rows whose pin was saved before come back ticked.
        applySavedPinnedLeafSelection();
    }

    private void setPinnedLeafWarningMessage(String message) {
        // A null or blank message hides the warning and shows the list; a non-blank one does the
        // reverse, so the two are never shown together.
        boolean showWarning = StringUtils.isNotBlank(message);
        if (pinnedLeafWarningLabel != null) pinnedLeafWarningLabel.setText(showWarning ? message : "");
        if (pinnedLeafWarningPanel != null) pinnedLeafWarningPanel.setVisible(showWarning);
        if (pinnedLeafScrollPane != null) {
            pinnedLeafScrollPane.setVisible(!showWarning);
            pinnedLeafScrollPane.setEnabled(!showWarning);
        }
        if (pinnedLeafList != null) pinnedLeafList.setEnabled(!showWarning);
        if (pinnedLeafPanel != null) {
            pinnedLeafPanel.revalidate();
            pinnedLeafPanel.repaint();
        }
    }

    // ─── Validation ───────────────────────────────────────────────────────────

    protected boolean validateProperties() {
        // Collects every failure into one message instead of stopping at the first, and marks each
        // control at fault.
        boolean valid = true;
        StringBuilder errorMessage = new StringBuilder();

        // Reset backgrounds
        tls11CheckBox.setBackground(null);
        tls12CheckBox.setBackground(null);
        tls13CheckBox.setBackground(null);
        certificateBtn.setBackground(null);
        truststoreBtn.setBackground(null);
        verifyHostNameYesRadio.setBackground(null);
        verifyHostNameNoRadio.setBackground(null);
        if (subjectSanFilterTextArea != null) {
            subjectSanFilterTextArea.setBackground(null);
        }

        // At least one TLS protocol
        if (!tls11CheckBox.isSelected() && !tls12CheckBox.isSelected() && !tls13CheckBox.isSelected()) {
            valid = false;
            tls11CheckBox.setBackground(UIConstants.INVALID_COLOR);
            tls12CheckBox.setBackground(UIConstants.INVALID_COLOR);
            tls13CheckBox.setBackground(UIConstants.INVALID_COLOR);
            errorMessage.append("You must select at least one TLS Protocol.").append(System.lineSeparator());
        }

        boolean validationEnabled       = validationYesRadio.isSelected();
        // Read in both modes but used only in the destination branch.
        boolean clientCertificateEnabled = optionalClientCertYesRadio.isSelected();

        // Certificate + truststore rules — branch on mode
        if (mode == Connector.Mode.SOURCE) {
            // In source mode My Certificate is always required
            if (StringUtils.isEmpty(certificateNameLabel.getText())) {
                valid = false;
                certificateBtn.setBackground(UIConstants.INVALID_COLOR);
                errorMessage.append("You must select a certificate for My Certificate.").append(System.lineSeparator());
            }
            if (validationEnabled && StringUtils.isEmpty(truststoreNameLabel.getText())) {
                valid = false;
                truststoreBtn.setBackground(UIConstants.INVALID_COLOR);
                errorMessage.append("You must select a truststore for Truststore (required for Client Certificate Validation).").append(System.lineSeparator());
            }
        } else {
            // In destination mode My Certificate is required only when the client certificate is enabled
            if (validationEnabled && StringUtils.isEmpty(truststoreNameLabel.getText())) {
                valid = false;
                truststoreBtn.setBackground(UIConstants.INVALID_COLOR);
                errorMessage.append("You must select a truststore for Truststore (required for Server Certificate Validation).").append(System.lineSeparator());
            }
            if (clientCertificateEnabled && StringUtils.isEmpty(certificateNameLabel.getText())) {
                valid = false;
                certificateBtn.setBackground(UIConstants.INVALID_COLOR);
                errorMessage.append("You must select a certificate for My Certificate (required when Client Certificate is enabled).").append(System.lineSeparator());
            }
        }

        // Hostname verification
        if (verifyHostNameLabel.isVisible()
                && !verifyHostNameYesRadio.isSelected()
                && !verifyHostNameNoRadio.isSelected()) {
            valid = false;
            verifyHostNameYesRadio.setBackground(UIConstants.INVALID_COLOR);
            verifyHostNameNoRadio.setBackground(UIConstants.INVALID_COLOR);
            errorMessage.append("You must select a hostname verification option.").append(System.lineSeparator());
        }

        // Pinned Leaf requires at least one selected pin
        if (validationEnabled && isPinnedLeafSelected()
                && (pinnedLeafSelectedIndices == null || pinnedLeafSelectedIndices.isEmpty())) {
            valid = false;
            errorMessage.append("Pinned Leaf mode requires selecting at least one pin.").append(System.lineSeparator());
        }

        // Validate Subject/SAN filter patterns
        if (subjectSanFilterTextArea != null && validationEnabled && mode == Connector.Mode.SOURCE) {
            String patternsText = subjectSanFilterTextArea.getText();
            if (patternsText != null && !patternsText.trim().isEmpty()) {
                // Splits on LF or CRLF and trims each line. Blank lines are skipped, and each
                // invalid pattern adds its own line with the parser's message.
                String[] lines = patternsText.split("\\r?\\n");
                for (String line : lines) {
                    String pattern = line.trim();
                    if (!pattern.isEmpty()) {
                        try {
                            java.util.regex.Pattern.compile(pattern);
                        } catch (java.util.regex.PatternSyntaxException e) {
                            valid = false;
                            subjectSanFilterTextArea.setBackground(UIConstants.INVALID_COLOR);
                            errorMessage.append("Invalid regex pattern in Subject/SAN filter: ")
                                    .append(pattern).append(" - ").append(e.getMessage())
                                    .append(System.lineSeparator());
                        }
                    }
                }
            }
        }

        if (!valid) {
            // A single error dialog lists every problem found; the dialog stays open for
            // corrections.
            showError(errorMessage.toString());
        }
        return valid;
    }

    // ─── Save ─────────────────────────────────────────────────────────────────

    protected void save() {
        // Nothing is written unless validation passes.
        if (validateProperties()) {
            sslSettingsProperties.setTls11(tls11CheckBox.isSelected());
            sslSettingsProperties.setTls12(tls12CheckBox.isSelected());
            sslSettingsProperties.setTls13(tls13CheckBox.isSelected());

            // The mode decides which validation flag is written; the optional client certificate
            // flag is written only for destinations.
            if (mode == Connector.Mode.SOURCE) {
                sslSettingsProperties.setClientCertValidationEnabled(validationYesRadio.isSelected());
            } else {
                sslSettingsProperties.setServerCertValidationEnabled(validationYesRadio.isSelected());
                sslSettingsProperties.setClientCertOptionalEnabled(optionalClientCertYesRadio.isSelected());
            }

            sslSettingsProperties.setVerifyHostname(verifyHostNameYesRadio.isSelected());

            // Keystore and truststore details come from the clone that the sub-dialogs updated.
            // Both the file and system fields are copied, whatever the from-system flag says.
            sslSettingsProperties.setKeystorePath(cloneSslSettingsProperties.getKeystorePath());
            sslSettingsProperties.setKeystoreType(cloneSslSettingsProperties.getKeystoreType());
            sslSettingsProperties.setKeystorePassword(cloneSslSettingsProperties.getKeystorePassword());
            sslSettingsProperties.setCertAlias(cloneSslSettingsProperties.getCertAlias());
            sslSettingsProperties.setCertPassword(cloneSslSettingsProperties.getCertPassword());
            sslSettingsProperties.setKeystoreUid(cloneSslSettingsProperties.getKeystoreUid());
            sslSettingsProperties.setMyCertificateAlias(cloneSslSettingsProperties.getMyCertificateAlias());
            sslSettingsProperties.setKeystoreSettingFromSystem(cloneSslSettingsProperties.isKeystoreSettingFromSystem());

            sslSettingsProperties.setTruststorePath(cloneSslSettingsProperties.getTruststorePath());
            sslSettingsProperties.setTruststoreType(cloneSslSettingsProperties.getTruststoreType());
            sslSettingsProperties.setTruststorePassword(cloneSslSettingsProperties.getTruststorePassword());
            sslSettingsProperties.setTruststoreUid(cloneSslSettingsProperties.getTruststoreUid());
            sslSettingsProperties.setTruststoreSettingFromSystem(cloneSslSettingsProperties.isTruststoreSettingFromSystem());

            // The casts hold because both combos were filled only with enum constants.
            sslSettingsProperties.setValidationMode(((ValidationMode) validationModeCombo.getSelectedItem()).getId());
            sslSettingsProperties.setRevocationMode(((RevocationMode) revocationCombo.getSelectedItem()).getId());
            sslSettingsProperties.setSoftFailIfResponderUnavailable(softFailCheckBox.isSelected());

            // The text is split on line breaks, stored in the clone and then copied to the saved
            // properties. Trailing empty lines are dropped by split, while blank lines in between
            // stay as empty entries.
            if (subjectSanFilterTextArea != null) {
                cloneSslSettingsProperties.setSubjectSanFilterPatterns(
                        java.util.Arrays.asList(subjectSanFilterTextArea.getText().split("\\r?\\n")));
                sslSettingsProperties.setSubjectSanFilterPatterns(cloneSslSettingsProperties.getSubjectSanFilterPatterns());
            }

            // Pins are saved only when validation is on and Pinned Leaf is chosen; any other case
            // saves an empty list, replacing pins saved before.
            if (validationYesRadio.isSelected() && isPinnedLeafSelected()) {
                List<String> pins = new ArrayList<>();
                if (pinnedLeafSelectedIndices != null && !pinnedLeafSelectedIndices.isEmpty()) {
                    for (Integer index : pinnedLeafSelectedIndices) {
                        // Each ticked index must still be a row and must map to a non-blank pin.
                        // For example, ticks on rows 0 and 2, where row 2 failed to read, save
                        // only the pin of row 0.
                        if (index >= 0 && index < pinnedLeafListModel.getSize()) {
                            String pin = pinnedLeafPinMap != null ? pinnedLeafPinMap.get(index) : null;
                            if (StringUtils.isNotBlank(pin)) {
                                pins.add(pin);
                            }
                        }
                    }
                }
                sslSettingsProperties.setPinnedLeafPins(pins);
            } else {
                sslSettingsProperties.setPinnedLeafPins(new ArrayList<>());
            }

            close();
        }
    }

    // ─── Optional Client Certificate ──────────────────────────────────────────

    /**
     * Enable/disable the certificate controls when optional client cert is toggled (destination only).
     */
    protected void updateOptionalClientCertState() {
        // Source dialogs leave the certificate controls enabled, since My Certificate is always
        // required there.
        if (mode != Connector.Mode.DESTINATION) return;
        boolean enabled = optionalClientCertYesRadio.isSelected();
        certificateLabel.setEnabled(enabled);
        certificateBtn.setEnabled(enabled);
        certificateNameLabel.setEnabled(enabled);
    }

    // ─── Pinned Leaf Helpers ──────────────────────────────────────────────────

    protected void applySavedPinnedLeafSelection() {
        // Starts from no ticks; if no saved pin matches any row, the list stays unticked.
        pinnedLeafList.clearSelection();
        if (pinnedLeafSelectedIndices != null) {
            pinnedLeafSelectedIndices.clear();
        }

        // Reads the saved properties rather than the clone, because only save changes the pins.
        List<String> savedPins = sslSettingsProperties.getPinnedLeafPins();
        if (savedPins == null || savedPins.isEmpty()) return;

        java.util.Set<String> normalizedSaved = new java.util.HashSet<>();
        for (String p : savedPins) {
            if (StringUtils.isBlank(p)) continue;
            // Saved and listed pins are compared trimmed and upper-cased, so a saved 0a:ff matches
            // a listed 0A:FF.
            normalizedSaved.add(p.trim().toUpperCase());
        }
        if (normalizedSaved.isEmpty()) return;

        java.util.Set<String> alreadySelectedPins = new java.util.HashSet<>();
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < pinnedLeafListModel.size(); i++) {
            String pin = pinnedLeafPinMap != null ? pinnedLeafPinMap.get(i) : null;
            if (StringUtils.isBlank(pin)) continue;

            String normalizedPin = pin.trim().toUpperCase();
            // If two rows carry the same pin, only the first is ticked.
            if (normalizedSaved.contains(normalizedPin) && !alreadySelectedPins.contains(normalizedPin)) {
                indices.add(i);
                alreadySelectedPins.add(normalizedPin);
            }
        }

        if (indices.isEmpty()) return;

        if (pinnedLeafSelectedIndices != null) {
            pinnedLeafSelectedIndices.clear();
            pinnedLeafSelectedIndices.addAll(indices);
            pinnedLeafList.repaint();
        }
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    private class PinnedLeafListCellRenderer extends JPanel implements ListCellRenderer {
        private MirthCheckBox checkBox;
        private JLabel label;

        public PinnedLeafListCellRenderer() {
            setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
            this.setBackground(UIConstants.BACKGROUND_COLOR);

            checkBox = new MirthCheckBox();
            checkBox.setBackground(UIConstants.BACKGROUND_COLOR);
            label = new JLabel();

            add(checkBox);
            add(label);
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value,
                                                      int index, boolean isSelected, boolean cellHasFocus) {
            if (value != null) {
                label.setText(value.toString());
                boolean checkboxSelected = pinnedLeafSelectedIndices != null &&
                        pinnedLeafSelectedIndices.contains(index);
                checkBox.setSelected(checkboxSelected);
            } else {
                label.setText("");
                checkBox.setSelected(false);
            }

            // The highlight follows the tick, not the isSelected argument, so clicking a row's
            // text selects it in the list but changes neither its tick nor its colour.
            boolean itemSelected = pinnedLeafSelectedIndices != null &&
                    pinnedLeafSelectedIndices.contains(index);
            if (itemSelected) {
                this.setBackground(list.getSelectionBackground());
                checkBox.setBackground(list.getSelectionBackground());
                label.setForeground(list.getSelectionForeground());
            } else {
                this.setBackground(list.getBackground());
                checkBox.setBackground(list.getBackground());
                label.setForeground(list.getForeground());
            }

            // Opaque so the background colour chosen above is actually painted.
            this.setOpaque(true);
            return this;
        }
    }

    /**
     * Disposes the dialog without touching sslSettingsProperties; save calls it only after writing
     * back.
     */
    protected void close() {
        this.dispose();
    }

    protected void showError(String err) {
        // Shown through the application's main frame, with this dialog as the parent.
        PlatformUI.MIRTH_FRAME.alertError(this, err);
    }
}
