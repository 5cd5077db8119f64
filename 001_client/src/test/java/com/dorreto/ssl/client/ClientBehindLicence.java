package com.dorreto.ssl.client;

import com.dorreto.ssl.server.BehindLicence;
import com.dorreto.ssl.server.servlet.SSLSettingsServlet;
import com.dorreto.ssl.shared.interfaces.SSLSettingsServletInterface;
import com.mirth.connect.client.core.Client;
import com.mirth.connect.client.ui.Frame;
import com.mirth.connect.client.ui.PlatformUI;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Arrays;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Client test set-up: the server plug-in behind the licence, its servlet registered with the
 * stand-in client, and the client frame; plus a few ways to drive Swing dialogs from a test thread.
 */
public final class ClientBehindLicence {
    private ClientBehindLicence() {
    }

    public static synchronized Frame load() throws Exception {
        BehindLicence.load();
        if (PlatformUI.MIRTH_FRAME == null) {
            Client.registerServlet(SSLSettingsServletInterface.class, new SSLSettingsServlet());
            SwingUtilities.invokeAndWait(Frame::new);
        }
        return PlatformUI.MIRTH_FRAME;
    }

    /** Runs the action on the event thread without waiting, e.g. a dialog that shows itself. */
    public static void later(Runnable action) {
        SwingUtilities.invokeLater(action);
    }

    public static void onEdt(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }

    /** Waits for a showing dialog whose title contains the text (or of the given class when text is null). */
    public static JDialog dialog(String titlePart, Class<?> type) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()
                        && (titlePart == null || String.valueOf(((JDialog) window).getTitle()).contains(titlePart))
                        && (type == null || type.isInstance(window))) {
                    return (JDialog) window;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No dialog " + titlePart + " / " + type);
    }

    /** Finds the first component of the type inside the container that matches. */
    public static <T extends Component> T find(Container container, Class<T> type, Predicate<T> match) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child) && match.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static <T extends Component> T named(Container container, Class<T> type, String name) {
        return find(container, type, c -> name.equals(c.getName()));
    }

    /** Clicks the button with that text on the event thread. */
    public static void click(Container container, String text) throws Exception {
        AbstractButton button = find(container, AbstractButton.class, b -> text.equals(b.getText()));
        if (button == null) {
            throw new AssertionError("No button " + text + " in " + Arrays.toString(container.getComponents()));
        }
        onEdt(button::doClick);
    }
}
