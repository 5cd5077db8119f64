// Stand-in for the host engine's ExtensionController, written from the plug-in's callers: a
// property store with one group per plug-in, kept in a file under the base folder so it survives a
// restart, and the installed plug-ins read from their plugin.xml.
package com.mirth.connect.server.controllers;

import com.mirth.connect.client.core.ControllerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExtensionController {
    private static final ExtensionController instance = new ExtensionController();
    private static volatile String extensionsPath = Path.of(System.getProperty("user.dir"), "extensions").toString();
    private final Map<String, Path> pluginMetaData = new ConcurrentHashMap<>();

    public static ExtensionController getInstance() {
        return instance;
    }

    public static String getExtensionsPath() {
        return extensionsPath;
    }

    public static void setExtensionsPath(String path) {
        extensionsPath = path;
    }

    /**
     * Installs the plug-in that the given plugin.xml describes and returns its name. Every server
     * class it names must load, as the host loads them; otherwise nothing is installed.
     */
    public String installPlugin(Path pluginXml) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pluginXml.toFile())
                .getDocumentElement();
        NodeList serverClasses = root.getElementsByTagName("serverClasses");
        for (int i = 0; i < serverClasses.getLength(); i++) {
            NodeList names = ((Element) serverClasses.item(i)).getElementsByTagName("string");
            for (int j = 0; j < names.getLength(); j++) {
                Class.forName(names.item(j).getTextContent().trim(), false, Thread.currentThread().getContextClassLoader());
            }
        }
        String name = root.getElementsByTagName("name").item(0).getTextContent().trim();
        pluginMetaData.put(name, pluginXml);
        return name;
    }

    /** The installed plug-ins: name to the path of their plugin.xml. */
    public Map<String, Path> getPluginMetaData() {
        return Collections.unmodifiableMap(pluginMetaData);
    }

    public synchronized Properties getPluginProperties(String name) {
        Path file = groupFile(name);
        if (!Files.exists(file)) {
            return null;
        }
        Properties group = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            group.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return group;
    }

    public synchronized Properties getPluginProperties(String name, Set<String> keys) throws ControllerException {
        Properties group = getPluginProperties(name);
        if (group == null) {
            return null;
        }
        Properties selected = new Properties();
        for (String key : keys) {
            if (group.containsKey(key)) {
                selected.put(key, group.get(key));
            }
        }
        return selected;
    }

    public void setPluginProperties(String name, Properties properties) {
        setPluginProperties(name, properties, false);
    }

    /** Replaces the group, or with merge set keeps the keys that are not given. */
    public synchronized void setPluginProperties(String name, Properties properties, boolean merge) {
        Properties group = merge ? getPluginProperties(name) : null;
        if (group == null) {
            group = new Properties();
        }
        group.putAll(properties);
        try (OutputStream out = Files.newOutputStream(groupFile(name))) {
            group.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Each group is kept in a properties file under the configuration controller's base folder. */
    private static Path groupFile(String name) {
        return Path.of(ControllerFactory.getFactory().createConfigurationController().getBaseDir(), name + ".properties");
    }
}
