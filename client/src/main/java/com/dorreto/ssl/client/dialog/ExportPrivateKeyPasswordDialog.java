/*
 * Modal password prompt for private-key export that can also show a timed lockout. Export and
 * Cancel only record confirmed and hide the dialog, so a caller's setVisible(true) returns and the
 * caller can then read isConfirmed and getPassword. lockForSeconds disables entry and runs a
 * one-second Swing Timer that counts down on the label and re-enables entry at zero.
 */
package com.dorreto.ssl.client.dialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.Timer;

public class ExportPrivateKeyPasswordDialog extends JDialog {

    private JPasswordField passwordField;
    private JLabel messageLabel;
    private JLabel countdownLabel;
    private JButton okButton;
    private JButton cancelButton;

    /**
     * False until Export is pressed; closing the window from its title bar hides it and leaves the
     * last recorded value.
     */
    private boolean confirmed = false;
    private Timer countdownTimer;
    private int remainingSeconds;

    public ExportPrivateKeyPasswordDialog(Frame parent) {
        super(parent, "Export Private Key", true); // Modal dialog
        initComponents();
        initLayout();
        pack();
        setLocationRelativeTo(parent);
    }

    private void initComponents() {
        passwordField = new JPasswordField(20);
        messageLabel = new JLabel("Enter private key password:");
        messageLabel.setForeground(Color.BLACK);
        countdownLabel = new JLabel(" ");
        countdownLabel.setForeground(Color.RED);

        okButton = new JButton("Export");
        cancelButton = new JButton("Cancel");

        // Hiding rather than disposing keeps the password field readable after the modal call
        // returns.
        okButton.addActionListener(e -> {
            confirmed = true;
            setVisible(false);
        });

        cancelButton.addActionListener(e -> {
            confirmed = false;
            setVisible(false);
        });
    }

    private void initLayout() {
        JPanel content = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(6, 6, 6, 6);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        content.add(messageLabel, gbc);

        gbc.gridy++;
        content.add(passwordField, gbc);

        gbc.gridy++;
        content.add(countdownLabel, gbc);

        JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 6, 0));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        gbc.gridy++;
        gbc.gridwidth = 2;
        content.add(buttonPanel, gbc);

        setContentPane(content);
        // A fixed 350-pixel width keeps the dialog from resizing as the countdown text changes
        // length, and pack runs again so the layout includes it.
        countdownLabel.setPreferredSize(new Dimension(350, countdownLabel.getPreferredSize().height));
        pack();
    }

    // --- Dialog result accessors ---
    public boolean isConfirmed() {
        return confirmed;
    }

    public String getPassword() {
        // Builds a new String on each call; an empty field gives an empty string.
        return new String(passwordField.getPassword());
    }

    // --- Countdown lockout logic ---
    public void lockForSeconds(int seconds) {
        // Cancel stays enabled during the lock so the user can still leave. Example: seconds = 3
        // shows 3 now, then 2, 1 and 0 on later ticks, and the tick that reaches 0 unlocks; a
        // value of 0 or less unlocks on the first tick.
        this.remainingSeconds = seconds;
        okButton.setEnabled(false);
        passwordField.setEnabled(false);
        updateCountdownLabel();

        // Swing Timer ticks run on the event dispatch thread, so the label and controls can be
        // updated directly.
        countdownTimer = new Timer(1000, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                remainingSeconds--;
                updateCountdownLabel();
                if (remainingSeconds <= 0) {
                    unlock();
                }
            }
        });
        countdownTimer.start();
    }

    private void updateCountdownLabel() {
        countdownLabel.setText("Multiple wrong attempts. Try again in " + remainingSeconds + " seconds...");
    }

    private void unlock() {
        // Stopping the timer ends the repeating ticks, and the field is emptied so the password is
        // entered afresh.
        if (countdownTimer != null) countdownTimer.stop();
        countdownLabel.setText(" ");
        okButton.setEnabled(true);
        passwordField.setEnabled(true);
        passwordField.setText("");
    }
}
