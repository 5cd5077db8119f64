/*
 * Maps a connector's direction and transport display name to the matching SSL settings dialog,
 * built on the given parent frame with the given properties. SOURCE accepts three listener names
 * and DESTINATION accepts three sender names. A null argument, any other name or any other mode
 * raises IllegalArgumentException, so the method never returns null.
 */
package com.dorreto.ssl.client.dialog;

import com.mirth.connect.client.ui.Frame;
import com.mirth.connect.model.Connector;
import com.mirth.connect.plugins.ssl.SSLSettingsProperties;

/**
 * This class will create the proper dialog depending on source or destination TransportName.
 * 
 *
 */
public class SSLSettingsDialogFactory {
    
    /**
     * Create SSL Settings dialog depending on the following parameters: 
     * mode (source or destination)
     * transportName.
     */
    public static SSLSettingsDialog createSSLSettingsDialog(Frame parent, SSLSettingsProperties props, Connector.Mode mode, String transportName) {
        if (parent == null || props == null || mode == null || transportName == null) {
            throw new IllegalArgumentException("All parameters must be non-null");
        }

        switch (mode) {
        case SOURCE:
            // Names are matched exactly and case-sensitively, so "tcp listener" or a name with a
            // trailing space falls to the default branch and throws.
            switch (transportName) {
                case "TCP Listener":
                    return new TCPServerSSLSettingsDialog(parent, props);
                case "HTTP Listener":
                    return new HTTPServerSSLSettingsDialog(parent, props);
                case "Web Service Listener":
                    return new WebServiceServerSSLSettingsDialog(parent, props);
                default:
                    throw new IllegalArgumentException("Invalid transportName for SOURCE mode: " + transportName);
            }
        case DESTINATION:
            // The same transport under DESTINATION yields the client-side dialog. For example,
            // mode DESTINATION with "HTTP Sender" returns HTTPClientSSLSettingsDialog.
            switch (transportName) {
                case "TCP Sender":
                    return new TCPClientSSLSettingsDialog(parent, props);
                case "HTTP Sender":
                    return new HTTPClientSSLSettingsDialog(parent, props);
                case "Web Service Sender":
                    return new WebServiceClientSSLSettingsDialog(parent, props);
                default:
                    throw new IllegalArgumentException("Invalid transportName for DESTINATION mode: " + transportName);
            }
        default:
            throw new IllegalArgumentException("Invalid mode: " + mode);
        }
    }
}
