package com.dorreto.ssl.client.listener;

import com.dorreto.ssl.client.SSLConnectorPropertiesPanel;
import com.mirth.connect.client.ui.panels.connectors.ConnectorPanel;
import com.mirth.connect.client.ui.panels.connectors.ConnectorSettingsPanel;
import com.mirth.connect.connectors.tcp.TcpListener;
import com.mirth.connect.connectors.tcp.TcpSender;
import com.mirth.connect.model.Connector;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * TCP Mode Listener Manager
 * 
 * <h2>Purpose</h2>
 * Manages the setup of listeners for TCP Listener and TCP Sender connector modes
 * (SOURCE/DESTINATION). For a TCP Listener (SOURCE), client mode disables SSL and
 * the SSL yes/no radios, while server mode enables the radios. For a TCP Sender
 * (DESTINATION), client mode enables the radios, while server mode disables SSL
 * and the radios.
 * 
 * <h2>Functionality</h2>
 * <ul>
 *   <li>Sets up appropriate listeners based on connector mode and transport</li>
 *   <li>Ensures proper UI initialization and state management</li>
 * </ul>
 * 
 * <h2>Usage</h2>
 * <pre>{@code
 * TcpModeListenerSetup manager = new TcpModeListenerSetup(propertiesPanel);
 * manager.setupListeners(listenerClient, listenerServer, senderClient, senderServer);
 * }</pre>
 * 
 * <b>Note:</b> Must be called after UI components are initialized and ConnectorPanel instance is available.
 */

public class TcpModeListenerSetup {

    
    /** Reference to the main SSL connector properties panel */
    private final SSLConnectorPropertiesPanel propertiesPanel;
    
    public TcpModeListenerSetup(SSLConnectorPropertiesPanel propertiesPanel) {
        this.propertiesPanel = propertiesPanel;
    }

    /**
     * Sets up appropriate mode change listeners for TCP connector modes.
     * <p>
     * The given listeners are the previously attached ones; they are removed from the
     * mode radios before new listeners are created, stored on the properties panel,
     * attached, and fired once for the currently selected mode.
     * </p>
     */
    public void setupListeners(ActionListener tcpListenerClientListener,
                                              ActionListener tcpListenerServerListener,
                                              ActionListener tcpSenderClientListener,
                                              ActionListener tcpSenderServerListener) {
        Connector.Mode mode           = propertiesPanel.getMode();
        String transportName          = propertiesPanel.getTransportName();
        ConnectorPanel connectorPanel = propertiesPanel.getConnectorPanel();
        // Without a connector panel, nothing is removed or attached. The listeners stored on the
        // properties panel stay as they were.
        if (connectorPanel == null) return;
        ConnectorSettingsPanel panel  = connectorPanel.getConnectorSettingsPanel();

        // Removal runs before the mode and transport checks. Old listeners are therefore detached
        // even when the checks below attach no new ones.
        if (panel instanceof TcpListener tcpListener) {
          if (tcpListenerClientListener != null && tcpListener.modeClientRadio != null)
            tcpListener.modeClientRadio.removeActionListener(tcpListenerClientListener);
          if (tcpListenerServerListener != null && tcpListener.modeServerRadio != null)
            tcpListener.modeServerRadio.removeActionListener(tcpListenerServerListener);
        } else if (panel instanceof TcpSender tcpSender) {
          if (tcpSenderClientListener != null && tcpSender.modeClientRadio != null)
            tcpSender.modeClientRadio.removeActionListener(tcpSenderClientListener);
          if (tcpSenderServerListener != null && tcpSender.modeServerRadio != null)
            tcpSender.modeServerRadio.removeActionListener(tcpSenderServerListener);
        }

        // equals is called on transportName, so it must not be null once a connector panel exists.
        if (mode == Connector.Mode.SOURCE && transportName.equals("TCP Listener") && panel instanceof TcpListener tcpListener) {
                        
          // The new instances are stored on the properties panel so the next call can pass them
          // back for removal. If other instances are passed, these stay attached and fire twice.
          propertiesPanel.tcpListenerClientListener = new ActionListener() {
              @Override
              public void actionPerformed(ActionEvent evt) {
                  // SSL is switched off before the yes/no radios are disabled, so a greyed-out
                  // choice cannot be left on.
                  propertiesPanel.enableSsl(false);
                  propertiesPanel.enabledRadioYesNo(false);
              }
          };

          propertiesPanel.tcpListenerServerListener = new ActionListener() {
              @Override
              public void actionPerformed(ActionEvent evt) {
                  // Server mode only re-enables the radios. The SSL setting itself is left as it
                  // was.
                  propertiesPanel.enabledRadioYesNo(true);
              }
          };

          // Attach listeners to mode radios
          if (tcpListener.modeClientRadio != null) tcpListener.modeClientRadio.addActionListener(propertiesPanel.tcpListenerClientListener);
          if (tcpListener.modeServerRadio != null) tcpListener.modeServerRadio.addActionListener(propertiesPanel.tcpListenerServerListener);

          if (tcpListener.modeClientRadio !=null && tcpListener.modeClientRadio.isSelected()) {
            // The listener is fired once for the current selection, so the SSL radios match the
            // stored mode without a user click. The event source is that radio.
            propertiesPanel.tcpListenerClientListener.actionPerformed(new ActionEvent(tcpListener.modeClientRadio, ActionEvent.ACTION_PERFORMED, ""));
          }
          else if (tcpListener.modeServerRadio != null && tcpListener.modeServerRadio.isSelected()) {
            propertiesPanel.tcpListenerServerListener.actionPerformed(new ActionEvent(tcpListener.modeServerRadio, ActionEvent.ACTION_PERFORMED, ""));
          }
          else if (propertiesPanel.tcpListenerClientListener !=null && tcpListener.modeClientRadio !=null) {
            propertiesPanel.tcpListenerClientListener.actionPerformed(new ActionEvent(tcpListener.modeClientRadio, ActionEvent.ACTION_PERFORMED, ""));
          }

        }

        else if (mode == Connector.Mode.DESTINATION && transportName.equals("TCP Sender") && panel instanceof TcpSender tcpSender) {
           
          propertiesPanel.tcpSenderClientListener = new ActionListener() {
              @Override
              public void actionPerformed(ActionEvent evt) {
                  // Client mode for a sender only re-enables the radios and leaves the SSL setting
                  // unchanged.
                  propertiesPanel.enabledRadioYesNo(true);
              }
          };

          propertiesPanel.tcpSenderServerListener = new ActionListener() {
              @Override
              public void actionPerformed(ActionEvent evt) {
                  // As on the listener side, SSL is switched off first and then the radios are
                  // disabled.
                  propertiesPanel.enableSsl(false);
                  propertiesPanel.enabledRadioYesNo(false);
              }
          };


          // Attach listeners to mode radios
          if (tcpSender.modeClientRadio != null) tcpSender.modeClientRadio.addActionListener(propertiesPanel.tcpSenderClientListener);
          if (tcpSender.modeServerRadio != null) tcpSender.modeServerRadio.addActionListener(propertiesPanel.tcpSenderServerListener);

          if (tcpSender.modeClientRadio != null && tcpSender.modeClientRadio.isSelected()) {
            propertiesPanel.tcpSenderClientListener.actionPerformed(new ActionEvent(tcpSender.modeClientRadio, ActionEvent.ACTION_PERFORMED, ""));
          }
          else if (tcpSender.modeServerRadio != null && tcpSender.modeServerRadio.isSelected()) {
            propertiesPanel.tcpSenderServerListener.actionPerformed(new ActionEvent(tcpSender.modeServerRadio, ActionEvent.ACTION_PERFORMED, ""));
          }
          else if (propertiesPanel.tcpSenderServerListener != null && tcpSender.modeServerRadio != null) {
            propertiesPanel.tcpSenderServerListener.actionPerformed(new ActionEvent(tcpSender.modeServerRadio, ActionEvent.ACTION_PERFORMED, ""));
          }
        }
    }
}
