// Stand-in for the host engine's ControllerFactory, written from the plug-in's callers.
package com.mirth.connect.server.controllers;

public class ControllerFactory {
    private static final ControllerFactory factory = new ControllerFactory();
    private final ConfigurationController configurationController = new ConfigurationController();
    private final ChannelController channelController = new ChannelController();

    public static ControllerFactory getFactory() {
        return factory;
    }

    public ConfigurationController createConfigurationController() {
        return configurationController;
    }

    public ExtensionController createExtensionController() {
        return ExtensionController.getInstance();
    }

    public ChannelController createChannelController() {
        return channelController;
    }
}
