// Stand-in for the host engine's ExtensionPermission, written from the plug-in's callers.
package com.mirth.connect.model;

public class ExtensionPermission {
}
