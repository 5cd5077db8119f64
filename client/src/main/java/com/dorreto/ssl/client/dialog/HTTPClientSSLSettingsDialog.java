package com.dorreto.ssl.client.dialog;

import com.mirth.connect.client.ui.Frame;
import com.mirth.connect.plugins.ssl.SSLSettingsProperties;

/**
 * Dialog for configuring SSL settings in HTTP Client (Outgoing) connections.
 */
public class HTTPClientSSLSettingsDialog extends ClientSSLSettingsDialog {
    /**
     * Creates a new HTTP Client SSL settings dialog.
     *
     * @param parent The parent frame
     * @param props The SSL settings properties to populate and update
     */
    public HTTPClientSSLSettingsDialog(Frame parent, SSLSettingsProperties props) {
        // "HTTP Sender" is the connector name handed to the shared client SSL dialog.
        super(parent, props, "HTTP Sender");
    }

    @Override
    protected boolean isHostnameVerificationApplicable() {
        // Hostname verification applies here, because the client checks the server's certificate
        // name.
        return true;
    }
}
