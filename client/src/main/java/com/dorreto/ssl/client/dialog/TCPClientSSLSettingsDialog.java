/*
 * Sets up the SSL settings dialog for the TCP Sender by passing that label to the client base
 * dialog and turning hostname verification off.
 */
package com.dorreto.ssl.client.dialog;

import com.mirth.connect.client.ui.Frame;
import com.mirth.connect.plugins.ssl.SSLSettingsProperties;

public class TCPClientSSLSettingsDialog extends ClientSSLSettingsDialog {
    
    public TCPClientSSLSettingsDialog(Frame parent, SSLSettingsProperties props) {
        super(parent, props, "TCP Sender");
    }
    
    @Override
    protected boolean isHostnameVerificationApplicable() {
        return false;
    }
}
