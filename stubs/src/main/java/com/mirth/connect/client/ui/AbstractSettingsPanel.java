// Stand-in for the host engine's AbstractSettingsPanel, written from the plug-in's callers.
package com.mirth.connect.client.ui;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A settings tab. Its tasks are buttons that call the panel's public no-arg method named by the
 * task; tasks 0 and 1 are Refresh and Save, added tasks start hidden.
 */
public abstract class AbstractSettingsPanel extends JPanel {
    final JPanel taskPane = new JPanel(new GridLayout(0, 1, 0, 4));
    final List<JButton> tasks = new ArrayList<>();
    private final String tabName;

    public AbstractSettingsPanel(String tabName) {
        this.tabName = tabName;
        addTask("doRefresh", "Refresh", "Reload the settings from the server.", "", null);
        addTask("doSave", "Save", "Save the settings to the server.", "", null);
        setVisibleTasks(0, 1, true);
        tasks.get(1).setEnabled(false);
    }

    public void addTask(String method, String name, String tip, String key, ImageIcon icon) {
        JButton task = new JButton(name, icon);
        task.setToolTipText(tip);
        task.setVisible(false);
        task.addActionListener(e -> runTask(method));
        tasks.add(task);
        taskPane.add(task);
    }

    public void setVisibleTasks(int start, int end, boolean visible) {
        for (int i = start; i <= end; i++) {
            tasks.get(i).setVisible(visible);
        }
    }

    /** Does what a click on the task does: calls the public no-arg method of that name. */
    public void runTask(String method) {
        try {
            getClass().getMethod(method).invoke(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Task " + method + " failed", e);
        }
    }

    public Frame getFrame() {
        return PlatformUI.MIRTH_FRAME;
    }

    public String getTabName() {
        return tabName;
    }

    public abstract void doRefresh();

    public abstract boolean doSave();

    public void setProperties(Properties properties) {
    }
}
