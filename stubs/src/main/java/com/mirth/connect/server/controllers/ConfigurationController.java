// Stand-in for the host engine's ConfigurationController, written from the plug-in's callers.
package com.mirth.connect.server.controllers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigurationController {
    private final Map<String, String> properties = new ConcurrentHashMap<>();
    private volatile String baseDir = System.getProperty("user.dir");

    public void saveProperty(String category, String name, String value) {
        if (value == null) {
            properties.remove(category + "/" + name);
        } else {
            properties.put(category + "/" + name, value);
        }
    }

    public String getProperty(String category, String name) {
        return properties.get(category + "/" + name);
    }

    public String getBaseDir() {
        return baseDir;
    }

    public void setBaseDir(String baseDir) {
        this.baseDir = baseDir;
    }

    /** The server-wide HTTPS cipher suites: none are configured, so the JVM's defaults apply. */
    public String[] getHttpsCipherSuites() {
        return null;
    }

    /** Stores the server's SMTP settings (category "smtp"); username and password may be null. */
    public void setSmtpSettings(String host, int port, String from, String username, String password) {
        saveProperty("smtp", "host", host);
        saveProperty("smtp", "port", String.valueOf(port));
        saveProperty("smtp", "from", from);
        saveProperty("smtp", "username", username);
        saveProperty("smtp", "password", password);
    }
}
