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
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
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

    /** Clicks the button with that text on the event thread without waiting (it may open a modal dialog). */
    public static void clickLater(Container container, String text) {
        AbstractButton button = find(container, AbstractButton.class, b -> text.equals(b.getText()) && b.isVisible());
        if (button == null) {
            throw new AssertionError("No button " + text);
        }
        later(button::doClick);
    }

    /** The component of the type that follows the label with that text in the label's container. */
    public static <T extends Component> T labelled(Container container, String label, Class<T> type) {
        JLabel found = find(container, JLabel.class, l -> label.equals(l.getText()));
        if (found == null) {
            throw new AssertionError("No label " + label);
        }
        List<Component> siblings = Arrays.asList(found.getParent().getComponents());
        return siblings.subList(siblings.indexOf(found), siblings.size()).stream()
                .filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    /** Polls until the probe gives a non-null value other than FALSE (10 s at most). */
    public static <T> T waitFor(Supplier<T> probe) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            T value = probe.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting");
    }

    /** Picks the file in the showing file chooser and approves it, as the user does. */
    public static void chooseFile(File file) throws Exception {
        JFileChooser chooser = waitFor(() -> Arrays.stream(Window.getWindows()).filter(Window::isShowing)
                .filter(JDialog.class::isInstance).map(w -> find((JDialog) w, JFileChooser.class, c -> true))
                .filter(c -> c != null).findFirst().orElse(null));
        onEdt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /** Waits for the message dialog with that title, closes it with OK and returns its message. */
    public static String closeMessage(String title) throws Exception {
        JDialog message = dialog(title, null);
        String text = String.valueOf(find(message, JOptionPane.class, p -> true).getMessage());
        click(message, "OK");
        return text;
    }

    /** Waits for the frame's alert, closes it and returns its message. */
    public static String closeAlert() throws Exception {
        return closeMessage(PlatformUI.MIRTH_FRAME.getTitle());
    }

    /** Disposes every window the test left open, except the frame. */
    public static void closeWindows() throws Exception {
        onEdt(() -> Arrays.stream(Window.getWindows()).filter(w -> w != PlatformUI.MIRTH_FRAME && w.isDisplayable())
                .forEach(Window::dispose));
    }
}
