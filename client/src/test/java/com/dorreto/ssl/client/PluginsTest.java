package com.dorreto.ssl.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorreto.ssl.client.certificate.CertificateManagerPlugin;
import com.dorreto.ssl.client.license.LicenseHelpPanel;
import com.dorreto.ssl.server.userutil.SSLHelper;
import com.mirth.connect.client.core.ClientException;
import com.mirth.connect.model.codetemplates.CodeTemplate;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The plug-ins load behind the licence gate, and the code templates. */
class PluginsTest {

    @BeforeAll
    static void load() throws Exception {
        ClientBehindLicence.load();
    }

    @Test
    void licenceGateShowsTheHelpPanelAndRefusesTheConnectorPlugin() throws Exception {
        ClientBehindLicence.onEdt(() -> assertInstanceOf(LicenseHelpPanel.class, new CertificateManagerPlugin("SSL Settings").getSettingsPanel()));
        ClientException refused = assertThrows(ClientException.class, () -> new SSLConnectorPropertiesPlugin("SSL Settings"));
        assertEquals("SSL Settings - Unable to start plugin because of failed license check", refused.getMessage());
    }

    @Test
    void templatesCallSslHelperMethodsThatExist() {
        List<CodeTemplate> templates = new SSLManagerReferencePlugin("SSL Settings").getReferenceItems().get("SSL Helper Functions");
        assertEquals(List.of("HTTPS GET with SSLHelper", "HTTPS POST with SSLHelper", "HTTPS PUT with SSLHelper", "HTTPS PATCH with SSLHelper"),
                templates.stream().map(CodeTemplate::getName).toList());
        for (CodeTemplate template : templates) {
            Matcher call = Pattern.compile("SSLHelper\\.(\\w+)\\(([^)]*)\\)").matcher(template.getCode());
            assertTrue(call.find(), template.getCode());
            int arguments = call.group(2).split(",").length;
            assertTrue(Arrays.stream(SSLHelper.class.getMethods()).anyMatch(m -> m.getName().equals(call.group(1))
                    && Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == arguments), call.group());
        }
    }
}
