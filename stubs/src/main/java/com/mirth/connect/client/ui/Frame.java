// Stand-in for the host engine's Frame, written from the plug-in's callers.
package com.mirth.connect.client.ui;

import com.mirth.connect.client.core.Client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * The client window: tabs (settings panels with their tasks beside them) and a status line. Building
 * it makes it {@link PlatformUI#MIRTH_FRAME}.
 */
public class Frame extends JFrame {
    public static Preferences userPreferences = Preferences.userNodeForPackage(Frame.class);

    public Client mirthClient = new Client();

    private final JTabbedPane tabs = new JTabbedPane();
    private final JLabel statusLabel = new JLabel(" ");
    private final Map<String, String> working = new LinkedHashMap<>();
    private final Map<Component, AbstractSettingsPanel> settingsTabs = new HashMap<>();
    private AbstractSettingsPanel currentSettingsPanel;
    private int workingCount;

    public Frame() {
        super("Administrator");
        PlatformUI.MIRTH_FRAME = this;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        tabs.addChangeListener(e -> {
            currentSettingsPanel = settingsTabs.get(tabs.getSelectedComponent());
            if (currentSettingsPanel != null) {
                currentSettingsPanel.doRefresh();
            }
        });
        add(tabs, BorderLayout.CENTER);
        add(statusLabel, BorderLayout.SOUTH);
        setSize(1100, 750);
    }

    public void addTab(String title, Component component) {
        tabs.addTab(title, component);
    }

    /** Shows a settings panel in its own tab with its tasks beside it; selecting the tab refreshes it. */
    public void addSettingsPanel(AbstractSettingsPanel panel) {
        JPanel taskColumn = new JPanel(new BorderLayout());
        taskColumn.add(panel.taskPane, BorderLayout.NORTH);
        JPanel tab = new JPanel(new BorderLayout());
        tab.add(taskColumn, BorderLayout.WEST);
        tab.add(panel, BorderLayout.CENTER);
        settingsTabs.put(tab, panel);
        addTab(panel.getTabName(), tab);
    }

    public void alertError(Component parent, String message) {
        alert(parent, message, JOptionPane.ERROR_MESSAGE);
    }

    public void alertInformation(Component parent, String message) {
        alert(parent, message, JOptionPane.INFORMATION_MESSAGE);
    }

    public void alertThrowable(Component parent, Throwable t) {
        // Only the throwable's toString appears here, in a plain message dialog; the host engine's
        // Frame opens its own error dialog, which can also show the stack trace.
        alert(parent, String.valueOf(t), JOptionPane.ERROR_MESSAGE);
    }

    private void alert(Component parent, String message, int type) {
        Runnable show = () -> JOptionPane.showMessageDialog(parent, message, getTitle(), type);
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            SwingUtilities.invokeLater(show);
        }
    }

    /** Returns true when the current settings panel has unsaved changes the user wants to keep. */
    public boolean alertRefresh() {
        return currentSettingsPanel != null && currentSettingsPanel.tasks.get(1).isEnabled()
                && JOptionPane.showConfirmDialog(this, "Discard unsaved changes?", getTitle(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION;
    }

    public synchronized String startWorking(String text) {
        String id = String.valueOf(++workingCount);
        working.put(id, text);
        statusLabel.setText(text);
        return id;
    }

    public synchronized void stopWorking(String id) {
        working.remove(id);
        statusLabel.setText(working.values().stream().reduce((a, b) -> b).orElse(" "));
    }

    public void setSaveEnabled(boolean enabled) {
        if (currentSettingsPanel != null) {
            currentSettingsPanel.tasks.get(1).setEnabled(enabled);
        }
    }
}
