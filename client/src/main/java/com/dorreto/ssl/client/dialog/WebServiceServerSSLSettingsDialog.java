/*
 * Sets up the SSL settings dialog for the Web Service Listener by passing that label to the server
 * base dialog and turning hostname verification off.
 */
package com.dorreto.ssl.client.dialog;

import com.mirth.connect.client.ui.Frame;
import com.mirth.connect.plugins.ssl.SSLSettingsProperties;

public class WebServiceServerSSLSettingsDialog extends ServerSSLSettingsDialog {
    
    public WebServiceServerSSLSettingsDialog(Frame parent, SSLSettingsProperties props) {
        super(parent, props, "Web Service Listener");
    }
    
    @Override
    protected boolean isHostnameVerificationApplicable() {
        return false;
    }
    
}
