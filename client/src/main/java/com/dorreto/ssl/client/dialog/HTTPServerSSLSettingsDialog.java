package com.dorreto.ssl.client.dialog;

import com.mirth.connect.client.ui.Frame;
import com.mirth.connect.plugins.ssl.SSLSettingsProperties;

/**
 * Dialog for configuring SSL settings in HTTP Server (Incoming) connections.
 */
public class HTTPServerSSLSettingsDialog extends ServerSSLSettingsDialog {
    /**
     * Creates a new HTTP Server SSL settings dialog.
     *
     * @param parent The parent frame
     * @param props The SSL settings properties to populate and update
     */
    public HTTPServerSSLSettingsDialog(Frame parent, SSLSettingsProperties props) {
        super(parent, props, "HTTP Listener");
    }

    @Override
    protected boolean isHostnameVerificationApplicable() {
        // Hostname verification does not apply on this listener, which accepts incoming
        // connections.
        return false;
    }
}
