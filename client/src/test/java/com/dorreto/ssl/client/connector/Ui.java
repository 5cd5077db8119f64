package com.dorreto.ssl.client.connector;

import static com.dorreto.ssl.client.ClientBehindLicence.dialog;
import static com.dorreto.ssl.client.ClientBehindLicence.find;
import static com.dorreto.ssl.client.ClientBehindLicence.later;
import static com.dorreto.ssl.client.ClientBehindLicence.onEdt;

import com.dorreto.ssl.client.SSLConnectorPropertiesPanel;
import com.mirth.connect.client.ui.panels.connectors.ConnectorPanel;
import com.mirth.connect.client.ui.panels.connectors.ConnectorSettingsPanel;
import com.mirth.connect.model.Connector;
import com.mirth.connect.plugins.ssl.SSLSettingsProperties;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/** Drives the connector panel and its dialogs as a user would; clicks that may open a modal window go through later(). */
final class Ui {
    private Ui() {
    }

    /** The panel as the plug-in creates it, nested in a connector panel, loaded as the channel editor loads it. */
    static SSLConnectorPropertiesPanel panel(ConnectorSettingsPanel settings, SSLSettingsProperties stored, Connector.Mode mode, String transport) throws Exception {
        AtomicReference<SSLConnectorPropertiesPanel> panel = new AtomicReference<>();
        onEdt(() -> {
            panel.set(new SSLConnectorPropertiesPanel());
            new ConnectorPanel(settings, panel.get());
            panel.get().setProperties(null, stored != null ? stored : panel.get().getDefaults(), mode, transport);
        });
        return panel.get();
    }

    static <T extends Component> List<T> all(Container container, Class<T> type, Predicate<T> match) {
        List<T> found = new ArrayList<>();
        for (Component child : container.getComponents()) {
            if (type.isInstance(child) && match.test(type.cast(child))) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(all((Container) child, type, match));
            }
        }
        return found;
    }

    static AbstractButton button(Container container, String text) {
        return find(container, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** Clicks without waiting (the click may open a modal dialog or an alert). */
    static void press(AbstractButton button) {
        later(button::doClick);
    }

    static void press(Container container, String text) {
        press(button(container, text));
    }

    /** The wrench beside the label with that text. */
    static AbstractButton wrench(Container container, String label) {
        JLabel l = find(container, JLabel.class, x -> label.equals(x.getText()));
        Container parent = l.getParent();
        for (int i = 0; i < parent.getComponentCount(); i++) {
            if (parent.getComponent(i) == l) {
                return (AbstractButton) parent.getComponent(i + 1);
            }
        }
        throw new AssertionError(label);
    }

    /** Selects the item in the combo whose first item is first. */
    static void choose(Container container, Object first, Object item) throws Exception {
        onEdt(() -> combo(container, first).setSelectedItem(item));
    }

    static JComboBox<?> combo(Container container, Object first) {
        return find(container, JComboBox.class, c -> c.getItemCount() > 0 && first.equals(c.getItemAt(0)));
    }

    /** Waits for the frame's alert, closes it and returns its message. */
    static String alert() throws Exception {
        JDialog shown = dialog("Administrator", null);
        String message = String.valueOf(find(shown, JOptionPane.class, p -> true).getMessage());
        onEdt(shown::dispose);
        return message;
    }

    /** Waits until the dialog has closed. */
    static void closed(Window window) throws Exception {
        for (int i = 0; i < 200 && window.isShowing(); i++) {
            Thread.sleep(50);
        }
        if (window.isShowing()) {
            throw new AssertionError("Still open: " + window);
        }
    }

    /** Closes every dialog still showing (a failed test must not leave modal windows behind). */
    static void closeAll() throws Exception {
        for (int round = 0; round < 5; round++) {
            onEdt(() -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        window.dispose();
                    }
                }
            });
        }
    }
}
