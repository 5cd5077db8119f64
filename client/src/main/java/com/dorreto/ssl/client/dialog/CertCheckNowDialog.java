/*
 * Shows a modal progress dialog while the server's certificate check runs on a SwingWorker, then
 * turns the same dialog into a result view. execute() starts the worker and blocks in
 * setVisible(true); done() passes the returned snapshots to handleSuccess, which runs the
 * onSuccess callback, counts expired and expiring entries and chooses the summary and buttons, or
 * passes the failure to handleError. Each outcome swaps the contents of buttonPanel and repacks
 * the dialog. Only dispose(), called from one of its buttons or after a cancel, ends the blocking
 * call.
 */
package com.dorreto.ssl.client.dialog;

import com.dorreto.ssl.client.exception.SSLManagerApiClientException;
import com.dorreto.ssl.client.service.SSLManagerServiceClient;
import com.dorreto.ssl.shared.model.CertificateExpirationSnapshot;
import com.mirth.connect.client.ui.MirthDialog;

import java.awt.Color;
import java.awt.Window;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

/**
 * Modal dialog that runs a certificate check in the background and then shows
 * a summary of expired and expiring certificates.
 *
 * On success, onSuccess.run() is called first, then the summary is shown with
 * optional shortcut buttons. On error, the error message is shown with a Close button.
 */
public class CertCheckNowDialog extends MirthDialog {

    /**
     * Summary color when at least one certificate is expired; it wins over the expiring color when
     * both counts are nonzero.
     */
    private static final Color COLOR_EXPIRED  = new Color(220, 20, 60);
    private static final Color COLOR_EXPIRING = new Color(255, 140, 0);
    /**
     * Used for the completed status line and for the all-valid summary.
     */
    private static final Color COLOR_VALID    = new Color(0, 150, 0);

    private final SSLManagerServiceClient client;
    private final Runnable                onSuccess;

    // Optional callbacks for the alert summary shortcuts.
    private final Runnable onViewAlerts;
    private final Runnable onViewInventory;

    private JLabel       statusLabel;
    private JLabel       summaryLabel;
    private JProgressBar progressBar;
    private JPanel       buttonPanel;
    /**
     * Only button shown while the check runs; its listener is attached in execute() because it
     * needs the worker.
     */
    private JButton      cancelButton;

    // ── Constructor ──────────────────────────────────────────────────────────

    public CertCheckNowDialog(Window parent, SSLManagerServiceClient client, Runnable onSuccess,
                               Runnable onViewAlerts, Runnable onViewInventory) {
        super(parent, "Checking Certificates", true);
        this.client           = client;
        this.onSuccess        = onSuccess;
        this.onViewAlerts     = onViewAlerts;
        this.onViewInventory  = onViewInventory;
        initComponents();
        initLayout();
        // Starting size for the progress view; handleSuccess and handleError call pack() later to
        // fit the result text.
        setSize(360, 160);
        setLocationRelativeTo(parent);
        // Closing from the window frame does nothing, so the dialog can only be dismissed by its
        // own buttons or by done() after a cancel.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    }

    /** Convenience constructor for callers that don't need the shortcut buttons. */
    public CertCheckNowDialog(Window parent, SSLManagerServiceClient client, Runnable onSuccess) {
        this(parent, client, onSuccess, null, null);
    }

    // ── Layout construction ──────────────────────────────────────────────────

    private void initComponents() {
        statusLabel = new JLabel("Checking certificates...");
        statusLabel.setHorizontalAlignment(SwingConstants.CENTER);

        summaryLabel = new JLabel(" ");
        summaryLabel.setHorizontalAlignment(SwingConstants.CENTER);

        progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);

        cancelButton = new JButton("Cancel");

        buttonPanel = new JPanel(new MigLayout("insets 0", "[grow][]", "[]"));
        buttonPanel.setBackground(getBackground());
        buttonPanel.add(new JLabel(), "growx"); // spacer
        buttonPanel.add(cancelButton, "");
    }

    private void initLayout() {
        setLayout(new MigLayout("insets 16, fill", "[grow]", "[][][][]"));
        add(statusLabel,  "growx, wrap");
        add(summaryLabel, "growx, wrap");
        add(progressBar,  "growx, wrap");
        add(buttonPanel,  "growx");
    }

    // ── Public API ───────────────────────────────────────────────────────────

    /**
     * Runs the certificate check worker, updates the dialog on completion, and
     * blocks the caller until the dialog is dismissed.
     */
    public void execute() {
        SwingWorker<List<CertificateExpirationSnapshot>, Void> worker =
                new SwingWorker<List<CertificateExpirationSnapshot>, Void>() {
                    @Override
                    protected List<CertificateExpirationSnapshot> doInBackground() throws Exception {
                        // Runs off the event dispatch thread; anything it throws is wrapped by
                        // get() in an ExecutionException and unwrapped in handleError.
                        return client.performCertificateCheck(); // blocking API call
                    }

                    @Override
                    protected void done() {
                        // The bar is hidden in every outcome, cancellation included, once the
                        // worker finishes.
                        progressBar.setIndeterminate(false);
                        progressBar.setValue(100);
                        progressBar.setVisible(false);

                        // After cancel(true) done() still runs, but get() would throw a
                        // CancellationException, so the dialog is simply disposed.
                        if (isCancelled()) {
                            dispose();
                            return;
                        }

                        // handleSuccess runs inside this try, so an exception thrown by onSuccess
                        // or while counting snapshots is also reported through handleError.
                        try {
                            List<CertificateExpirationSnapshot> snapshots = get();
                            handleSuccess(snapshots);
                        } catch (Exception e) {
                            handleError(e);
                        }
                    }
                };

        // The worker starts before setVisible(true) because a modal setVisible does not return
        // until the dialog is disposed; done() runs on the event dispatch thread and updates the
        // dialog while it is shown.
        cancelButton.addActionListener(e -> worker.cancel(true));
        worker.execute();
        setVisible(true); // blocks until dispose() is called by the user
    }

    // ── Success handling ─────────────────────────────────────────────────────

    private void handleSuccess(List<CertificateExpirationSnapshot> snapshots) {
        // Runs before the summary is built, so the caller's callback has finished before any
        // result button can be pressed.
        if (onSuccess != null) onSuccess.run();

        // ── Evaluate alert counts from returned snapshots
        int expired = 0, expiring = 0;
        // Snapshots with any other status count toward neither total; e.g. statuses EXPIRED,
        // EXPIRING, EXPIRING give expired=1, expiring=2 and the expired color.
        for (CertificateExpirationSnapshot s : snapshots) {
            if (s.getExpirationStatus() == CertificateExpirationSnapshot.ExpirationStatus.EXPIRED)  expired++;
            if (s.getExpirationStatus() == CertificateExpirationSnapshot.ExpirationStatus.EXPIRING) expiring++;
        }
        boolean hasAlerts = expired > 0 || expiring > 0;

        // ── Build result content
        statusLabel.setForeground(COLOR_VALID);
        statusLabel.setText("✅ Certificate check completed.");

        if (!hasAlerts) {
            summaryLabel.setForeground(COLOR_VALID);
            summaryLabel.setText("All certificates are valid.");
            showCloseOnly();
        } else {
            summaryLabel.setForeground(expired > 0 ? COLOR_EXPIRED : COLOR_EXPIRING);
            summaryLabel.setText(buildAlertCountText(expired, expiring));
            showResultButtons();
        }

        // Repacking replaces the fixed 360x160 size with one that fits the new text and buttons,
        // then re-centers on the owner.
        pack();
        setLocationRelativeTo(getOwner());
    }

    // ── Error handling ────────────────────────────────────────────────────────

    private void handleError(Exception e) {
        // Errors from get() arrive as an ExecutionException whose cause is the real exception; an
        // exception without a cause is used as is.
        Throwable cause = e.getCause() != null ? e.getCause() : e;

        statusLabel.setForeground(Color.RED);

        // A server error with code MONITORING_DISABLED gets a fixed message; any other failure
        // shows the cause's own message.
        if (cause instanceof SSLManagerApiClientException apiEx &&
            apiEx.getError() != null &&
            "MONITORING_DISABLED".equals(apiEx.getError().getCode())) {
            statusLabel.setText("❌ Certificate monitoring is disabled.");
            summaryLabel.setText(" ");
            showCloseOnly();
        } else {
            // The HTML wrapper lets a long message wrap and center inside the label instead of
            // forcing one wide line.
            statusLabel.setText("<html><center>❌ " + cause.getMessage() + "</center></html>");
            summaryLabel.setText(" ");
            showCloseOnly();
        }

        pack();
        setLocationRelativeTo(getOwner());
    }

    // ── Button panel helpers ──────────────────────────────────────────────────

    private void showCloseOnly() {
        buttonPanel.removeAll();
        // The push column keeps the single Close button at the right edge.
        buttonPanel.setLayout(new MigLayout("insets 0", "push[]", "[]"));
        JButton closeBtn = new JButton("Close");
        closeBtn.addActionListener(e -> dispose());
        buttonPanel.add(closeBtn, "");
        buttonPanel.revalidate();
        buttonPanel.repaint();
    }

    private void showResultButtons() {
        buttonPanel.removeAll();
        boolean hasAlerts      = onViewAlerts != null;
        boolean hasInventory   = onViewInventory != null;
        // Layout: [View Alerts] [View Inventory] push [Close]  — or push [Close] alone
        String cols = (!hasAlerts && !hasInventory) ? "push[]" : "[][]push[]";
        // With no shortcut callbacks the columns are "push[]", the same right-aligned Close layout
        // as showCloseOnly.
        buttonPanel.setLayout(new MigLayout("insets 0", cols, "[]"));

        // ── View Alerts — hidden when no callback is given
        if (hasAlerts) {
            JButton alertsBtn = new JButton("View Alerts");
            alertsBtn.addActionListener(e -> {
                // Disposing first hides the modal dialog and lets the blocked execute() return
                // before the shortcut callback runs.
                dispose();
                onViewAlerts.run();
            });
            // The shared size group gives both shortcut buttons equal width.
            buttonPanel.add(alertsBtn, "sg rbtn");
        }

        // ── View Inventory — hidden when no callback is given
        if (hasInventory) {
            JButton inventoryBtn = new JButton("View Inventory");
            inventoryBtn.addActionListener(e -> {
                dispose();
                onViewInventory.run();
            });
            buttonPanel.add(inventoryBtn, "sg rbtn");
        }

        // Close button — always present, always last
        JButton closeBtn = new JButton("Close");
        closeBtn.addActionListener(e -> dispose());
        buttonPanel.add(closeBtn, "");

        buttonPanel.revalidate();
        buttonPanel.repaint();
    }

    // ── Text builder ──────────────────────────────────────────────────────────

    /**
     * Produces e.g. "[2] certificates expired and [1] certificate expiring soon"
     * or "[3] certificates expired" or "[5] certificates expiring soon".
     * Only called when expired > 0 || expiring > 0.
     */
    private static String buildAlertCountText(int expired, int expiring) {
        // E.g. expired=1, expiring=3 yields "[1] certificate expired and [3] certificates expiring
        // soon"; with both counts zero the method would return null.
        String expiredText = expired  > 0 ? "[" + expired  + "] certificate" + (expired  == 1 ? "" : "s") + " expired"        : null;
        String expiringText = expiring > 0 ? "[" + expiring + "] certificate" + (expiring == 1 ? "" : "s") + " expiring soon"  : null;
        if (expiredText != null && expiringText != null) return expiredText + " and " + expiringText;
        return expiredText != null ? expiredText : expiringText;
    }
}
