package com.dorreto.ssl.example;

import com.mirth.connect.client.core.Client;
import com.mirth.connect.plugins.ServicePlugin;
import com.mirth.connect.server.StandInWebServer;
import com.mirth.connect.server.controllers.ConfigurationController;
import com.mirth.connect.server.controllers.ControllerFactory;
import com.mirth.connect.server.controllers.ExtensionController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
