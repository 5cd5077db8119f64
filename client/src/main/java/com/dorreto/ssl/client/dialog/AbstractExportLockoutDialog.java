/*
 * Disables an export button while a lock recorded in PasswordLockoutManager under the subclass's
 * lock key is still running, and shows the remaining seconds in a label. The lock lives in that
 * manager, not in the dialog, so setVisible(true) re-reads it and a reopened dialog resumes a
 * lockout started earlier. A one-second Swing timer then refreshes the countdown until no time
 * remains, when the lock is cleared and the button re-enabled; dispose() stops the timer.
 */
package com.dorreto.ssl.client.dialog;

import com.dorreto.ssl.client.util.PasswordLockoutManager;
import com.mirth.connect.client.ui.MirthDialog;

import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * Shared lockout behavior for dialogs that export certificate data.
 *
 * Centralizes:
 * - global lock reconstruction on dialog open
 * - countdown timer updates
 * - disabling and enabling the export button
 *
 * Dialogs remain responsible for exposing the concrete export button, lock label, and lock key.
 */
public abstract class AbstractExportLockoutDialog extends MirthDialog {
    /**
     * Null until a lock is first applied; a new timer replaces it each time a lock is applied.
     */
    protected Timer lockTimer;

    protected AbstractExportLockoutDialog(Frame parent, boolean modal) {
        super(parent, modal);
    }

    protected abstract String getLockKey();

    protected abstract JButton getExportButton();

    protected abstract JLabel getLockLabel();

    public boolean isLocked() {
        return PasswordLockoutManager.isLocked(getLockKey());
    }

    /**
     * Stops any running countdown, records the lock, then reapplies state; e.g.
     * lockExportForSeconds(30) disables the button and shows "Wait 30 seconds." at once.
     */
    public void lockExportForSeconds(int seconds) {
        stopLockTimer();
        PasswordLockoutManager.setLockoutForSeconds(getLockKey(), seconds);
        applyGlobalLockStateIfNeeded();
    }

    protected final void applyGlobalLockStateIfNeeded() {
        String key = getLockKey();
        int remaining = PasswordLockoutManager.getRemainingSeconds(key);

        if (remaining <= 0) {
            PasswordLockoutManager.clearLockIfExpired(key);
            getExportButton().setEnabled(true);
            getLockLabel().setText(" ");
            stopLockTimer();
            return;
        }

        getExportButton().setEnabled(false);
        getLockLabel().setText("Too many failed attempts. Wait " + remaining + " seconds.");

        // Stopping first keeps only one timer ticking when state is reapplied during a lock.
        stopLockTimer();
        lockTimer = new Timer(1000, e -> tickLockTimer());
        lockTimer.start();
    }

    protected final void tickLockTimer() {
        String key = getLockKey();
        int remaining = PasswordLockoutManager.getRemainingSeconds(key);

        if (remaining <= 0) {
            PasswordLockoutManager.clearLockIfExpired(key);
            getLockLabel().setText(" ");
            getExportButton().setEnabled(true);
            stopLockTimer();
            return;
        }

        getLockLabel().setText("Too many failed attempts. Wait " + remaining + " seconds.");
    }

    protected final void stopLockTimer() {
        if (lockTimer != null && lockTimer.isRunning()) {
            lockTimer.stop();
        }
    }

    @Override
    public void setVisible(boolean b) {
        // Applied before showing, so the dialog never appears with export enabled during a lock.
        if (b) {
            applyGlobalLockStateIfNeeded();
        }
        super.setVisible(b);
    }

    @Override
    public void dispose() {
        stopLockTimer();
        super.dispose();
    }
}
