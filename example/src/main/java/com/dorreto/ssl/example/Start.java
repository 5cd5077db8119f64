package com.dorreto.ssl.example;

import com.mirth.connect.client.core.Client;
import com.mirth.connect.client.ui.AbstractSettingsPanel;
import com.mirth.connect.client.ui.Frame;
import com.mirth.connect.client.ui.PlatformUI;
import com.mirth.connect.model.codetemplates.CodeTemplate;
import com.mirth.connect.plugins.CodeTemplatePlugin;
import com.mirth.connect.plugins.ConnectorPropertiesPlugin;
import com.mirth.connect.plugins.ServicePlugin;
import com.mirth.connect.plugins.SettingsPanelPlugin;
import com.mirth.connect.server.StandInWebServer;
import com.mirth.connect.server.controllers.ConfigurationController;
import com.mirth.connect.server.controllers.ControllerFactory;
import com.mirth.connect.server.controllers.ExtensionController;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The start: does the host's part for the SSL Settings plug-in, with the host stand-in. It loads
 * the plug-in from its extension folder as the host would: the server plug-in first (init with its
 * stored properties, then start if init returned), then the client plug-ins.
 * <p>
 * Arguments: the extensions folder and the application data folder.
 */
public class Start {
    public static void main(String[] args) throws Exception {
        File extensions = new File(args.length > 0 ? args[0] : "extensions");
        File appData = new File(args.length > 1 ? args[1] : "appdata");
        appData.mkdirs();

        ExtensionController.setExtensionsPath(extensions.getAbsolutePath());
        ConfigurationController configurationController = ControllerFactory.getFactory().createConfigurationController();
        configurationController.setBaseDir(appData.getAbsolutePath());
        configurationController.setSmtpSettings("127.0.0.1", Integer.getInteger("smtp.port", 2525), "ssl-settings@localhost", null, null);

        File pluginXml = new File(extensions, "dorreto-ssl-settings/plugin.xml");
        Element descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pluginXml).getDocumentElement();
        String name = ExtensionController.getInstance().installPlugin(pluginXml.toPath());
        System.out.println("Installed plug-in \"" + name + "\" from " + pluginXml);

        registerServlet(descriptor);

        for (String serverClass : strings(descriptor, "serverClasses")) {
            ServicePlugin plugin = (ServicePlugin) Class.forName(serverClass).getDeclaredConstructor().newInstance();
            try {
                plugin.init(ExtensionController.getInstance().getPluginProperties(name));
                plugin.start();
                System.out.println("Started server plug-in " + plugin.getPluginPointName());
            } catch (RuntimeException e) {
                System.out.println("Error initializing server plug-in \"" + name + "\": " + e.getMessage());
            }
        }

        StandInWebServer webServer = new StandInWebServer();
        webServer.start(Integer.getInteger("http.port", 0));
        System.out.println("Web server for installed web applications on http://127.0.0.1:" + webServer.getPort());

        if (GraphicsEnvironment.isHeadless()) {
            System.out.println("No display: the client is not opened.");
            webServer.stop();
            return;
        }
        PlatformUI.SERVER_URL = "http://127.0.0.1:" + webServer.getPort();
        SwingUtilities.invokeAndWait(() -> startClient(name, strings(descriptor, "clientClasses")));
    }

    /** Opens the client frame with the client plug-ins, as the host's client loads them. */
    private static void startClient(String name, List<String> clientClasses) {
        Frame frame = new Frame();
        frame.setTitle("SSL Settings - client");
        for (String clientClass : clientClasses) {
            Object plugin;
            try {
                plugin = Class.forName(clientClass).getConstructor(String.class).newInstance(name);
            } catch (InvocationTargetException e) {
                System.out.println("Client plug-in " + clientClass + " failed to load: " + e.getCause().getMessage());
                continue;
            } catch (ReflectiveOperationException e) {
                System.out.println("Client plug-in " + clientClass + " failed to load: " + e);
                continue;
            }
            if (plugin instanceof SettingsPanelPlugin) {
                AbstractSettingsPanel panel = ((SettingsPanelPlugin) plugin).getSettingsPanel();
                frame.addSettingsPanel(panel);
                System.out.println("Settings tab \"" + panel.getTabName() + "\": " + panel.getClass().getSimpleName());
            } else if (plugin instanceof CodeTemplatePlugin) {
                for (Map.Entry<String, List<CodeTemplate>> category : ((CodeTemplatePlugin) plugin).getReferenceItems().entrySet()) {
                    System.out.println("Code templates \"" + category.getKey() + "\":");
                    category.getValue().forEach(template -> System.out.println("  " + template.getName()));
                }
            } else if (plugin instanceof ConnectorPropertiesPlugin) {
                System.out.println("Connector plug-in \"" + ((ConnectorPropertiesPlugin) plugin).getSettingsTitle() + "\" loaded");
            }
        }
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(1100, 750);
        frame.setVisible(true);
    }

    /** Registers the servlet the descriptor names under its interface, for in-process clients. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void registerServlet(Element descriptor) throws Exception {
        String servletInterface = null;
        String servletClass = null;
        NodeList providers = descriptor.getElementsByTagName("apiProvider");
        for (int i = 0; i < providers.getLength(); i++) {
            Element provider = (Element) providers.item(i);
            if ("SERVLET_INTERFACE".equals(provider.getAttribute("type"))) {
                servletInterface = provider.getAttribute("name");
            } else if ("SERVER_CLASS".equals(provider.getAttribute("type"))) {
                servletClass = provider.getAttribute("name");
            }
        }
        Client.registerServlet((Class) Class.forName(servletInterface),
                Class.forName(servletClass).getDeclaredConstructor().newInstance());
    }

    private static List<String> strings(Element descriptor, String listTag) {
        List<String> values = new ArrayList<>();
        NodeList lists = descriptor.getElementsByTagName(listTag);
        for (int i = 0; i < lists.getLength(); i++) {
            NodeList names = ((Element) lists.item(i)).getElementsByTagName("string");
            for (int j = 0; j < names.getLength(); j++) {
                values.add(names.item(j).getTextContent().trim());
            }
        }
        return values;
    }
}
