/*
 * Sets up the SSL settings dialog for the Web Service Sender by passing that label to the client
 * base dialog and turning hostname verification on.
 */
package com.dorreto.ssl.client.dialog;

import com.mirth.connect.client.ui.Frame;
import com.mirth.connect.plugins.ssl.SSLSettingsProperties;

public class WebServiceClientSSLSettingsDialog extends ClientSSLSettingsDialog {
    
    public WebServiceClientSSLSettingsDialog(Frame parent, SSLSettingsProperties props) {
        super(parent, props, "Web Service Sender");
    }
    
    @Override
    protected boolean isHostnameVerificationApplicable() {
        return true;
    }
}
