// Stand-in for the host engine's ConnectorPluginProperties, written from the plug-in's callers.
package com.mirth.connect.donkey.model.channel;

public abstract class ConnectorPluginProperties {
}
