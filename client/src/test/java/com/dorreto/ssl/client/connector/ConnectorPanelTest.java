/*
 * Tests SSLConnectorPropertiesPanel inside a connector's settings panel. Each test gets one from
 * Ui.panel, given a connector panel, stored properties or null, a mode and a transport name. The
 * test then clicks the panel's Yes and No buttons, or the TCP connectors' mode radios, through
 * onEdt and checks the result. on requires the Yes button to be selected, the first button in the
 * panel to be enabled and the panel's properties to report SSL on. greyed requires both Yes and No
 * to be disabled.
 */
package com.dorreto.ssl.client.connector;

import static com.dorreto.ssl.client.ClientBehindLicence.find;
import static com.dorreto.ssl.client.ClientBehindLicence.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorreto.ssl.client.ClientBehindLicence;
import com.dorreto.ssl.client.SSLConnectorPropertiesPanel;
import com.mirth.connect.client.ui.UIConstants;
import com.mirth.connect.client.ui.panels.connectors.ConnectorSettingsPanel;
import com.mirth.connect.connectors.tcp.TcpListener;
import com.mirth.connect.connectors.tcp.TcpSender;
import com.mirth.connect.model.Connector.Mode;
import com.mirth.connect.plugins.ssl.SSLSettingsProperties;

import javax.swing.JButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The SSL panel under a connector's settings, as the channel editor runs it. */
class ConnectorPanelTest {

    @BeforeAll
    static void load() throws Exception {
        ClientBehindLicence.load();
    }

    /**
     * Each call builds a fresh instance with only SSL switched on, so a test can later compare the
     * stored object against the panel's copy.
     */
    private static SSLSettingsProperties enabled() {
        SSLSettingsProperties stored = new SSLSettingsProperties();
        stored.setSslEnabled(true);
        return stored;
    }

    /**
     * The first JButton found in the panel is taken as the wrench, so no other button may come
     * before it.
     */
    private static JButton wrench(SSLConnectorPropertiesPanel panel) {
        return find(panel, JButton.class, b -> true);
    }

    private static boolean on(SSLConnectorPropertiesPanel panel) {
        return Ui.button(panel, "Yes").isSelected() && wrench(panel).isEnabled() && ((SSLSettingsProperties) panel.getProperties()).isSslEnabled();
    }

    private static boolean greyed(SSLConnectorPropertiesPanel panel) {
        return !Ui.button(panel, "Yes").isEnabled() && !Ui.button(panel, "No").isEnabled();
    }

    @Test
    void yesNoSwitchesWrenchDecorationAndCheck() throws Exception {
        SSLConnectorPropertiesPanel panel = Ui.panel(new ConnectorSettingsPanel(), null, Mode.SOURCE, "HTTP Listener");
        assertFalse(on(panel));
        assertFalse(wrench(panel).isEnabled());
        onEdt(Ui.button(panel, "Yes")::doClick);
        assertTrue(on(panel));
        assertEquals(Mode.SOURCE, panel.getConnectorPanel().getDecoration().getMode());

        SSLSettingsProperties edited = (SSLSettingsProperties) panel.getProperties();
        // With SSL on and no certificate chosen, checkProperties fails and paints the wrench with
        // INVALID_COLOR, and resetInvalidProperties then clears the colour.
        assertFalse(panel.checkProperties(null, edited, Mode.SOURCE, "HTTP Listener", true));
        assertEquals(UIConstants.INVALID_COLOR, wrench(panel).getBackground());
        onEdt(panel::resetInvalidProperties);
        assertFalse(UIConstants.INVALID_COLOR.equals(wrench(panel).getBackground()));
        // Setting an alias on the panel's own properties object is enough for the check to pass,
        // and null properties pass as well.
        edited.setMyCertificateAlias("server");
        assertTrue(panel.checkProperties(null, edited, Mode.SOURCE, "HTTP Listener", true));
        assertTrue(panel.checkProperties(null, null, Mode.SOURCE, "HTTP Listener", true));

        onEdt(Ui.button(panel, "No")::doClick);
        // No turns SSL off on the same object the panel hands out instead of replacing it, and a
        // source connector loses its decoration.
        assertFalse(edited.isSslEnabled());
        assertNull(panel.getConnectorPanel().getDecoration());
        assertSame(edited, panel.getProperties());
    }

    @Test
    void storedPropertiesAreCopiedAndShown() throws Exception {
        SSLSettingsProperties stored = enabled();
        SSLConnectorPropertiesPanel panel = Ui.panel(new ConnectorSettingsPanel(), stored, Mode.DESTINATION, "HTTP Sender");
        assertTrue(on(panel));
        // The panel works on a copy, so clicking No below turns SSL off in the copy while the
        // stored instance keeps it on.
        assertNotSame(stored, panel.getProperties());
        onEdt(Ui.button(panel, "No")::doClick);
        assertTrue(stored.isSslEnabled());
        // A destination keeps its decoration whether SSL is on or off.
        assertEquals(Mode.DESTINATION, panel.getConnectorPanel().getDecoration().getMode());
    }

    @Test
    void tcpListenerClientModeForcesSslOff() throws Exception {
        TcpListener tcp = new TcpListener();
        SSLConnectorPropertiesPanel panel = Ui.panel(tcp, enabled(), Mode.SOURCE, "TCP Listener");
        assertTrue(on(panel));
        assertFalse(greyed(panel));
        // Client mode on a TCP listener turns SSL off and disables Yes and No. Going back to
        // server mode enables them again but leaves SSL off until Yes is clicked.
        onEdt(tcp.modeClientRadio::doClick);
        assertFalse(on(panel));
        assertTrue(greyed(panel));
        assertNull(panel.getConnectorPanel().getDecoration());
        onEdt(tcp.modeServerRadio::doClick);
        assertFalse(greyed(panel));
        assertFalse(on(panel));

        // Loading again (the editor reloads a connector) replaces the listeners rather than adding more.
        onEdt(() -> panel.setProperties(null, enabled(), Mode.SOURCE, "TCP Listener"));
        assertEquals(1, tcp.modeClientRadio.getActionListeners().length);
        assertEquals(1, tcp.modeServerRadio.getActionListeners().length);
    }

    @Test
    void tcpSenderServerModeForcesSslOff() throws Exception {
        TcpSender tcp = new TcpSender();
        // Server mode is set before the panel loads, so the stored SSL-on setting is overridden
        // from the start, the mirror image of the listener case above.
        tcp.modeServerRadio.setSelected(true);
        SSLConnectorPropertiesPanel panel = Ui.panel(tcp, enabled(), Mode.DESTINATION, "TCP Sender");
        assertFalse(on(panel));
        assertTrue(greyed(panel));
        onEdt(tcp.modeClientRadio::doClick);
        assertFalse(greyed(panel));
        onEdt(Ui.button(panel, "Yes")::doClick);
        assertTrue(on(panel));
        onEdt(tcp.modeServerRadio::doClick);
        assertFalse(on(panel));
        assertTrue(greyed(panel));
    }
}
