/*
 * Modal Swing dialog that edits the server-wide certificate expiration monitoring settings. It
 * loads the stored config as JSON in a background worker, fills the form from it, and saves the
 * form back as JSON through the shared service client. buildConfigFromForm reads the form into a
 * config object for both the save path and the unsaved-change check, so any new form field must be
 * handled in both populateForm and buildConfigFromForm. currentConfig holds the last config that
 * was loaded or accepted by the server, and it is the baseline for that check. The dialog can also
 * send a test email to the listed recipients and run an immediate check of all certificates, first
 * offering to save any unsaved changes.
 */
package com.dorreto.ssl.client.dialog;

import com.dorreto.ssl.client.service.SSLManagerServiceClient;
import com.dorreto.ssl.shared.model.CertificateMonitoringConfig;
import com.dorreto.ssl.shared.utilities.other.JsonUtils;
import com.mirth.connect.client.ui.Frame;
import com.mirth.connect.client.ui.MirthDialog;
import com.mirth.connect.client.ui.PlatformUI;
import com.mirth.connect.client.ui.UIConstants;
import com.mirth.connect.client.ui.components.MirthTimePicker;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Global certificate expiration monitoring configuration.
 */
public class CertificateMonitoringConfigDialog extends MirthDialog {

    private Frame parent;
    private SSLManagerServiceClient client;
    /**
     * Uses the same 12-hour pattern as the time picker, so picker text such as "02:30 PM" parses
     * with it.
     */
    private static final SimpleDateFormat DISPLAY_FORMAT = new SimpleDateFormat("hh:mm aa");
    /**
     * Stored check times are 24-hour; "14:30" in storage is shown as "02:30 PM" in the picker, and
     * the reverse on save.
     */
    private static final SimpleDateFormat STORAGE_FORMAT = new SimpleDateFormat("HH:mm");
    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private JCheckBox enableMonitoringCheckBox;
    private JTextField warningThresholdField;
    private JRadioButton warningRadio;
    private JRadioButton errorRadio;
    private ButtonGroup alertLevelGroup;
    private MirthTimePicker dailyCheckTimePicker;
    private DefaultListModel<String> emailListModel;
    private JList<String> emailList;
    private JTextField newEmailField;
    private JCheckBox dashboardCheckBox;
    private JCheckBox emailCheckBox;
    private JCheckBox eventLogCheckBox;
    private JPanel emailSettingsPanel;
    private JCheckBox includeAlertLinkCheckBox;
    private JTextField serverUrlField;

    /**
     * Null until the background load finishes, and stays null if loading fails. It is replaced
     * only after a successful save, so a failed save leaves the form still counted as changed.
     */
    private CertificateMonitoringConfig currentConfig;

    /**
     * Opens as a modal dialog. Components must exist before initLayout places them. loadConfig
     * comes last because its worker later writes into those components on the EDT.
     */
    public CertificateMonitoringConfigDialog(Frame parent) {
        super(parent, "Certificate Expiration Monitoring (Global)", true);
        this.parent = parent;
        this.client = SSLManagerServiceClient.getInstance();

        initComponents();
        initLayout();
        loadConfig();

        setSize(650, 500);
        setLocationRelativeTo(parent);
    }

    private void initComponents() {
        enableMonitoringCheckBox = new JCheckBox("Enable certificate expiration monitoring");
        // The monitoring, email and alert-link checkboxes all re-run updateEnabledState, because
        // each one gates the controls below it.
        enableMonitoringCheckBox.addActionListener(e -> updateEnabledState());

        warningThresholdField = new JTextField();
        warningThresholdField.setColumns(5);

        warningRadio = new JRadioButton("Warning");
        errorRadio = new JRadioButton("Error");
        alertLevelGroup = new ButtonGroup();
        alertLevelGroup.add(warningRadio);
        alertLevelGroup.add(errorRadio);
        // This is only the default until populateForm applies the loaded alert level.
        warningRadio.setSelected(true);

        dailyCheckTimePicker = new MirthTimePicker("hh:mm aa", 12);
        // The picker is given the same "hh:mm aa" pattern as DISPLAY_FORMAT, which lets its text
        // round-trip through that format.
        dailyCheckTimePicker.setSaveEnabled(false);

        emailListModel = new DefaultListModel<>();
        emailList = new JList<>(emailListModel);
        emailList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        emailList.setVisibleRowCount(5);

        newEmailField = new JTextField();
        newEmailField.setColumns(30);

        dashboardCheckBox = new JCheckBox("Dashboard alerts");
        emailCheckBox = new JCheckBox("Email notifications");
        emailCheckBox.addActionListener(e -> updateEnabledState());
        eventLogCheckBox = new JCheckBox("System event log");

        includeAlertLinkCheckBox = new JCheckBox("Include alert page link in email");
        includeAlertLinkCheckBox.addActionListener(e -> updateEnabledState());

        serverUrlField = new JTextField();
        serverUrlField.setColumns(30);
        serverUrlField.setToolTipText("e.g. https://your-server:8443");

        // Email settings sub-panel (indented under Email checkbox)
        emailSettingsPanel = new JPanel(new MigLayout("insets 4 16 4 4", "[][]", "[][]"));
        // Sub-panels take the dialog background so they blend into the surrounding area.
        emailSettingsPanel.setBackground(getBackground());
        emailSettingsPanel.add(includeAlertLinkCheckBox, "span 2, wrap");
        JPanel serverUrlPanel = new JPanel(new MigLayout("insets 0 16 0 0", "[][]", "[]"));
        serverUrlPanel.setBackground(getBackground());
        serverUrlPanel.add(new JLabel("Server URL:"));
        serverUrlPanel.add(serverUrlField);
        emailSettingsPanel.add(serverUrlPanel, "span 2");
    }

    private void initLayout() {
        // Single growing column. Each sub-panel below is added with wrap, so it takes its own row.
        setLayout(new MigLayout("insets 12, fill", "[grow]", "[][][][][][][][grow][]"));

        add(enableMonitoringCheckBox, "wrap");

        JPanel thresholdPanel = new JPanel(new MigLayout("insets 0", "[][]", "[]"));
        thresholdPanel.setBackground(getBackground());
        thresholdPanel.add(new JLabel("Warning threshold:"));
        thresholdPanel.add(warningThresholdField);
        thresholdPanel.add(new JLabel("days before expiration"), "wrap");
        add(thresholdPanel, "wrap");

        JPanel alertPanel = new JPanel(new MigLayout("insets 0", "[][]", "[]"));
        alertPanel.setBackground(getBackground());
        alertPanel.add(new JLabel("Alert severity:"));
        alertPanel.add(warningRadio);
        alertPanel.add(errorRadio);
        add(alertPanel, "wrap");

        JPanel timePanel = new JPanel(new MigLayout("insets 0", "[][]", "[]"));
        timePanel.setBackground(getBackground());
        timePanel.add(new JLabel("Daily check time:"));
        timePanel.add(dailyCheckTimePicker);
        timePanel.add(new JLabel("(server time)"));
        add(timePanel, "wrap");

        JPanel emailPanel = new JPanel(new MigLayout("insets 0, fill", "[grow]", "[][grow][]"));
        emailPanel.setBorder(new javax.swing.border.TitledBorder("Email recipients:"));
        emailPanel.setBackground(getBackground());
        // The recipient list scrolls inside the titled panel and grows with the dialog.
        emailPanel.add(new JScrollPane(emailList), "grow, wrap");

        JPanel emailInputPanel = new JPanel(new MigLayout("insets 0", "[grow][]", "[]"));
        emailInputPanel.setBackground(getBackground());
        emailInputPanel.add(newEmailField, "growx");
        JButton addEmailBtn = new JButton("+ Add Recipient");
        // Add, Test and Remove all act only on the in-memory list model. Nothing reaches the
        // server until Save.
        addEmailBtn.addActionListener(e -> addEmailRecipient());
        emailInputPanel.add(addEmailBtn);
        JButton testEmailBtn = new JButton("Test Email");
        testEmailBtn.addActionListener(e -> sendTestEmail());
        emailInputPanel.add(testEmailBtn);
        JButton removeEmailBtn = new JButton("Remove");
        removeEmailBtn.addActionListener(e -> removeEmailRecipient());
        emailInputPanel.add(removeEmailBtn);
        emailPanel.add(emailInputPanel, "growx, wrap");

        add(emailPanel, "grow, wrap");

        // Notification Methods panel (titled)
        JPanel notificationPanel = new JPanel(new MigLayout("insets 0, fill", "[grow]", "[][][][grow][]"));
        TitledBorder notificationBorder = BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), "Notification Methods:",
                TitledBorder.LEFT, TitledBorder.TOP,
                notificationPanel.getFont().deriveFont(Font.BOLD));
        notificationPanel.setBorder(notificationBorder);
        notificationPanel.setBackground(getBackground());
        // A minimum width keeps the titled border readable when the dialog is shrunk.
        notificationPanel.setMinimumSize(new Dimension(200, 0));
        notificationPanel.add(dashboardCheckBox, "wrap");
        notificationPanel.add(emailCheckBox, "wrap");
        notificationPanel.add(emailSettingsPanel, "wrap");
        notificationPanel.add(eventLogCheckBox);
        add(notificationPanel, "wrap");

        JPanel buttonPanel = new JPanel(new MigLayout("insets 0", "[grow][]", "[]"));
        buttonPanel.setBackground(getBackground());
        JButton checkNowBtn = new JButton("Check All Now");
        checkNowBtn.addActionListener(e -> checkAllCertificatesNow());
        buttonPanel.add(checkNowBtn);

        // An empty label that takes up the spare width, pushing Save and Close away from Check All
        // Now.
        buttonPanel.add(new JLabel(), "growx");
        JButton saveBtn = new JButton("Save");
        saveBtn.addActionListener(e -> saveConfig());
        buttonPanel.add(saveBtn);

        JButton cancelBtn = new JButton("Close");
        // Closes without saving and without any unsaved-change prompt.
        cancelBtn.addActionListener(e -> dispose());
        buttonPanel.add(cancelBtn);

        add(buttonPanel, "growx");
    }

    private void loadConfig() {
        // Starts the parent frame's busy indicator. The id returned here is what done() uses to
        // stop it.
        String workingId = parent.startWorking("Loading configuration...");

        SwingWorker<CertificateMonitoringConfig, Void> worker = new SwingWorker<CertificateMonitoringConfig, Void>() {
            @Override
            protected CertificateMonitoringConfig doInBackground() throws Exception {
                String response = client.getCertificateMonitoringConfig();
                CertificateMonitoringConfig config = JsonUtils.fromJson(
                        response, CertificateMonitoringConfig.class);
                // An empty or unparseable response gives a default config instead of null, so
                // populateForm always has an object to read.
                return config != null ? config : new CertificateMonitoringConfig();
            }

            @Override
            protected void done() {
                // Stopped before get(), so the busy indicator ends whether the load succeeded or
                // failed.
                parent.stopWorking(workingId);
                try {
                    currentConfig = get();
                    populateForm(currentConfig);
                } catch (Exception e) {
                    // get() wraps worker failures in an ExecutionException, so the underlying
                    // cause holds the useful message.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    showError(cause.getMessage());
                }
            }
        };

        worker.execute();
    }

    private void populateForm(CertificateMonitoringConfig config) {
        enableMonitoringCheckBox.setSelected(config.isEnabled());
        // Shows the stored number as text. validateConfig and buildConfigFromForm parse it again
        // later.
        warningThresholdField.setText(String.valueOf(config.getWarningThresholdDays()));

        // Any alert level other than ERROR, including null, selects Warning.
        if (config.getAlertLevel() == CertificateMonitoringConfig.AlertLevel.ERROR) {
            errorRadio.setSelected(true);
        } else {
            warningRadio.setSelected(true);
        }

        try {
            // Converts a stored "HH:mm" value to picker text. For example, "02:00" becomes "02:00
            // AM".
            Date time = STORAGE_FORMAT.parse(config.getDailyCheckTime());
            dailyCheckTimePicker.setDate(DISPLAY_FORMAT.format(time));
        } catch (Exception e) {
            // A stored time that is missing or malformed falls back to 2 AM. buildConfigFromForm
            // uses the same fallback time.
            dailyCheckTimePicker.setDate("02:00 AM");
        }

        // Cleared first so the list is replaced rather than appended to.
        emailListModel.clear();
        for (String email : config.getEmailRecipients()) {
            emailListModel.addElement(email);
        }

        // Each checkbox reflects whether its method is in the stored list. Methods that are not
        // listed leave the box unchecked.
        dashboardCheckBox.setSelected(
                config.getNotificationMethods().contains(
                        CertificateMonitoringConfig.NotificationMethod.DASHBOARD));
        emailCheckBox.setSelected(
                config.getNotificationMethods().contains(
                        CertificateMonitoringConfig.NotificationMethod.EMAIL));
        eventLogCheckBox.setSelected(
                config.getNotificationMethods().contains(
                        CertificateMonitoringConfig.NotificationMethod.EVENT_LOG));

        includeAlertLinkCheckBox.setSelected(config.isIncludeAlertPageLink());

        // A blank stored URL is pre-filled with the URL this client is connected to, and counts
        // as loaded, so the pre-filled URL alone is no unsaved change.
        String serverUrl = config.getServerUrl();
        if (serverUrl == null || serverUrl.isEmpty()) {
            serverUrl = PlatformUI.SERVER_URL;
            // The value is trimmed here because buildConfigFromForm trims the field text. Both
            // sides then produce the same JSON.
            config.setServerUrl(StringUtils.trimToEmpty(serverUrl));
        }

        serverUrlField.setText(serverUrl);

        // Runs last so the enabled state matches the checkbox values that were just loaded.
        updateEnabledState();
    }

    /**
     * Reads current form state into a copy of the loaded config,
     * or into a new config when none has been loaded yet.
     */
    private CertificateMonitoringConfig buildConfigFromForm() {
        // Copying the loaded config by round-tripping it through its JSON form keeps any fields
        // this form does not show, while leaving currentConfig as it was for the dirty comparison.
        CertificateMonitoringConfig config = currentConfig != null ?
                CertificateMonitoringConfig.fromJson(currentConfig.toJson()) :
                new CertificateMonitoringConfig();

        config.setEnabled(enableMonitoringCheckBox.isSelected());

        try {
            // Text that is not a number, such as "abc", is stored as 30. validateConfig rejects
            // that text before any save, so this fallback mainly affects the dirty comparison.
            // "-5" parses here and is rejected only by validateConfig.
            config.setWarningThresholdDays(Integer.parseInt(warningThresholdField.getText().trim()));
        } catch (NumberFormatException e) {
            config.setWarningThresholdDays(30);
        }

        config.setAlertLevel(errorRadio.isSelected() ?
                CertificateMonitoringConfig.AlertLevel.ERROR :
                CertificateMonitoringConfig.AlertLevel.WARNING);

        try {
            // Reverses the mapping used in populateForm: "02:30 PM" is parsed and stored as
            // "14:30", and unparseable picker text becomes "02:00".
            Date time = DISPLAY_FORMAT.parse(dailyCheckTimePicker.getDate());
            config.setDailyCheckTime(STORAGE_FORMAT.format(time));
        } catch (Exception e) {
            config.setDailyCheckTime("02:00");
        }

        // Recipients are copied in list order. Order therefore counts in the dirty comparison.
        List<String> emails = new ArrayList<>();
        for (int i = 0; i < emailListModel.getSize(); i++) {
            emails.add(emailListModel.getElementAt(i));
        }

        config.setEmailRecipients(emails);

        // Methods are added in the fixed order dashboard, email, event log. The same ticks always
        // give the same list and the same JSON.
        List<CertificateMonitoringConfig.NotificationMethod> methods = new ArrayList<>();
        if (dashboardCheckBox.isSelected()) {
            methods.add(CertificateMonitoringConfig.NotificationMethod.DASHBOARD);
        }

        if (emailCheckBox.isSelected()) {
            methods.add(CertificateMonitoringConfig.NotificationMethod.EMAIL);
        }

        if (eventLogCheckBox.isSelected()) {
            methods.add(CertificateMonitoringConfig.NotificationMethod.EVENT_LOG);
        }

        config.setNotificationMethods(methods);

        config.setIncludeAlertPageLink(includeAlertLinkCheckBox.isSelected());
        // Trimmed so that surrounding spaces alone neither change the stored URL nor mark the form
        // as changed.
        config.setServerUrl(serverUrlField.getText().trim());

        return config;
    }

    /**
     * Returns true if the current form state differs from the loaded config.
     * Used to decide whether to prompt the user to save before running "Check All Now".
     */
    private boolean isConfigDirty() {
        try {
            // Both sides are serialized the same way, so any field difference shows up as a string
            // difference.
            String original = JsonUtils.toJson(currentConfig);
            String current = JsonUtils.toJson(buildConfigFromForm());
            return !original.equals(current);
        } catch (Exception e) {
            // Any failure while building or serializing counts as no changes. "Check All Now" then
            // runs straight away without a prompt.
            return false;
        }
    }

    /**
     * Enabling cascades: monitoring gates every control, email notifications gates the link
     * checkbox, and the link checkbox gates the URL field. With monitoring and email on but the
     * link off, the link box is enabled and the URL field is disabled.
     */
    private void updateEnabledState() {
        boolean enabled = enableMonitoringCheckBox.isSelected();

        warningThresholdField.setEnabled(enabled);
        warningRadio.setEnabled(enabled);
        errorRadio.setEnabled(enabled);
        dailyCheckTimePicker.setEnabled(enabled);
        emailList.setEnabled(enabled);
        newEmailField.setEnabled(enabled);
        dashboardCheckBox.setEnabled(enabled);
        emailCheckBox.setEnabled(enabled);
        eventLogCheckBox.setEnabled(enabled);

        // Recomputed from the checkboxes on every call, so the order in which the boxes are
        // toggled does not matter.
        boolean emailEnabled = enabled && emailCheckBox.isSelected();
        includeAlertLinkCheckBox.setEnabled(emailEnabled);
        boolean urlEnabled = emailEnabled && includeAlertLinkCheckBox.isSelected();
        serverUrlField.setEnabled(urlEnabled);
    }

    private void addEmailRecipient() {
        String email = newEmailField.getText().trim();

        if (email.isEmpty()) {
            showError("Please enter an email address.");
            return;
        }

        // Only the format is checked. The same address can be added more than once.
        if (!EMAIL_PATTERN.matcher(email).matches()) {
            showError("Please enter a valid email address.");
            return;
        }

        emailListModel.addElement(email);
        // Cleared only after a successful add, so rejected input stays in the field for
        // correction.
        newEmailField.setText("");
    }

    private void removeEmailRecipient() {
        int selectedIndex = emailList.getSelectedIndex();
        // With nothing selected the index is -1 and nothing is removed.
        if (selectedIndex >= 0) {
            emailListModel.remove(selectedIndex);
        }
    }

    private void sendTestEmail() {
        // Uses the recipients currently in the list, saved or not, and does not require email
        // notifications to be ticked.
        List<String> recipients = new ArrayList<>();
        for (int i = 0; i < emailListModel.getSize(); i++) {
            recipients.add(emailListModel.getElementAt(i));
        }

        if (recipients.isEmpty()) {
            showError("Please add at least one email recipient.");
            return;
        }

        // A modal progress dialog owned by this dialog. Its window close button is disabled below,
        // so the only way out is Cancel, later Close.
        JDialog progressDialog = new JDialog(this, "Sending Test Email", true);
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        JLabel statusLabel = new JLabel("Sending test email...");
        JButton cancelButton = new JButton("Cancel");

        JPanel buttonPanel = new JPanel(new MigLayout("insets 0", "[grow][]", "[]"));
        buttonPanel.add(new JLabel(), "growx");
        buttonPanel.add(cancelButton);

        progressDialog.setLayout(new MigLayout("insets 16, fill", "[grow]", "[][][]"));
        progressDialog.add(statusLabel, "align center, wrap");
        progressDialog.add(progressBar, "growx, wrap");
        progressDialog.add(buttonPanel, "growx");
        progressDialog.setSize(300, 120);
        progressDialog.setLocationRelativeTo(this);

        progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // The recipient list is sent as a JSON array.
                client.sendTestEmail(JsonUtils.toJson(recipients));
                return null;
            }

            @Override
            protected void done() {
                progressBar.setIndeterminate(false);
                progressBar.setValue(100);
                cancelButton.setText("Close");
                // The Cancel listener added below, before execute(), is the button's only listener
                // at this point. It is swapped for one that just closes the dialog.
                cancelButton.removeActionListener(cancelButton.getActionListeners()[0]);
                cancelButton.addActionListener(ev -> progressDialog.dispose());

                // After a cancel the progress dialog is already disposed, so this label change is
                // not seen.
                if (isCancelled()) {
                    statusLabel.setText("Cancelled.");
                    return;
                }

                try {
                    get();
                    statusLabel.setText("Test email sent successfully.");
                } catch (Exception ex) {
                    // The HTML wrapper lets a long failure message wrap inside the small dialog.
                    // The red colour marks it as an error.
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    statusLabel.setForeground(Color.RED);
                    statusLabel.setText("<html>" + cause.getMessage() + "</html>");
                }
            }
        };

        cancelButton.addActionListener(ev -> {
            // Passing true interrupts the worker thread if the request is still running.
            worker.cancel(true);
            progressDialog.dispose();
        });

        // execute() must come before setVisible, because showing a modal dialog blocks this call
        // until the dialog is disposed.
        worker.execute();
        progressDialog.setVisible(true);
    }

    private void checkAllCertificatesNow() {
        // With no changes, the check uses the saved config, which matches the form.
        if (!isConfigDirty()) {
            runCheckNowDialog();
            return;
        }

        // Changes that fail validation cannot be saved. The user can only check against the last
        // saved config or cancel.
        if (!validateConfig()) {
            int result = JOptionPane.showConfirmDialog(this,
                    "<html>You have unsaved changes that cannot be saved due to validation errors.<br>Do you want to check using the last saved configuration?</html>",
                    "Unsaved Changes",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (result == JOptionPane.OK_OPTION) {
                runCheckNowDialog();
            }
            return;
        }

        Object[] options = {"Save & Check", "Check without saving", "Cancel"};
        int result = JOptionPane.showOptionDialog(this,
                "<html>You have unsaved changes.<br>Do you want to save before running the check?</html>",
                "Unsaved Changes",
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null, options, options[0]);

        // With custom options, the returned index maps to the buttons: 0 (YES_OPTION) is Save &
        // Check and 1 (NO_OPTION) is Check without saving. Cancel (2) or closing the prompt (-1)
        // does nothing.
        if (result == JOptionPane.YES_OPTION) {
            // The check starts only after the server accepts the save, so it runs with the new
            // settings.
            doSave(() -> runCheckNowDialog());
        } else if (result == JOptionPane.NO_OPTION) {
            runCheckNowDialog();
        }
    }

    private void runCheckNowDialog() {
        // Each of the two callbacks closes this dialog before opening the alerts dashboard or the
        // certificate inventory from the same parent frame.
        new CertCheckNowDialog(this, client, null,
                () -> { dispose(); new CertAlertsDashboardDialog(parent).setVisible(true); },
                () -> { dispose(); new CertificateInventoryDialog(parent).setVisible(true); }
        ).execute();
    }

    /** Saves the current form state and calls onSuccess on the EDT after a successful save. */
    private void doSave(Runnable onSuccess) {
        // The form state is captured on the EDT before the worker starts, so the background thread
        // serializes this snapshot and never reads Swing components. It becomes the loaded config
        // only once the server has accepted it.
        CertificateMonitoringConfig config = buildConfigFromForm();
        // Started on the EDT after the snapshot is taken. done() stops it on both success and
        // failure.
        String workingId = parent.startWorking("Saving configuration...");

        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                client.setCertificateMonitoringConfig(JsonUtils.toJson(config));
                return null;
            }

            @Override
            protected void done() {
                parent.stopWorking(workingId);
                try {
                    get();
                    // Adopting the snapshot makes the form count as unchanged from now on.
                    currentConfig = config;
                    // Runs only after a successful save. A failure shows an error and skips it.
                    if (onSuccess != null) onSuccess.run();
                } catch (Exception e) {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    // The dialog stays open on failure, so the user's edits are not lost.
                    showError("Failed to save configuration: " + cause.getMessage());
                }
            }
        };
        worker.execute();
    }

    private void saveConfig() {
        // Validation errors are shown by validateConfig itself, and nothing is sent to the server.
        if (!validateConfig()) return;
        doSave(() -> {
            // The dialog closes only after a successful save. Save errors keep it open through
            // doSave's error path.
            showInformation("Configuration saved successfully.");
            dispose();
        });
    }

    /**
     * Collects every problem in one pass, then shows them together in a single message, one per
     * line.
     */
    private boolean validateConfig() {
        boolean valid = true;
        StringBuilder errorMessage = new StringBuilder();

        // Clears highlights left by an earlier failed attempt, so only fields that are still
        // invalid stay marked.
        resetInvalidComponents();

        String thresholdText = warningThresholdField.getText().trim();
        if (StringUtils.isBlank(thresholdText)) {
            valid = false;
            warningThresholdField.setBackground(UIConstants.INVALID_COLOR);
            errorMessage.append("You must enter a warning threshold.").append(System.lineSeparator());
        } else {
            try {
                int threshold = Integer.parseInt(thresholdText);
                // Zero and negative values are rejected. For example, "0" and "-5" both fail here.
                if (threshold <= 0) {
                    valid = false;
                    warningThresholdField.setBackground(UIConstants.INVALID_COLOR);
                    errorMessage.append("Warning threshold must be greater than 0.").append(System.lineSeparator());
                }
            } catch (NumberFormatException e) {
                valid = false;
                warningThresholdField.setBackground(UIConstants.INVALID_COLOR);
                errorMessage.append("Warning threshold must be a valid number.").append(System.lineSeparator());
            }
        }

        // This error has no field to highlight, so it appears only in the message.
        if (emailCheckBox.isSelected() && emailListModel.isEmpty()) {
            valid = false;
            errorMessage.append("You must add at least one email recipient when Email notifications is selected.")
                    .append(System.lineSeparator());
        }

        // Checked only when both boxes are ticked, the same condition under which
        // updateEnabledState enables the URL field.
        if (emailCheckBox.isSelected() && includeAlertLinkCheckBox.isSelected()) {
            String url = serverUrlField.getText().trim();
            if (StringUtils.isBlank(url)) {
                valid = false;
                serverUrlField.setBackground(UIConstants.INVALID_COLOR);
                errorMessage.append("Server URL is required when 'Include alert page link' is enabled.")
                        .append(System.lineSeparator());
            }
        }

        if (!valid) {
            showError(errorMessage.toString());
        }

        return valid;
    }

    private void resetInvalidComponents() {
        // Passing null restores the default background.
        warningThresholdField.setBackground(null);
        serverUrlField.setBackground(null);
    }

    private void showError(String message) {
        PlatformUI.MIRTH_FRAME.alertError(this, message);
    }

    private void showInformation(String message) {
        PlatformUI.MIRTH_FRAME.alertInformation(this, message);
    }
}
