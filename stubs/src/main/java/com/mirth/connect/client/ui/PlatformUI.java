// Stand-in for the host engine's PlatformUI, written from the plug-in's callers.
package com.mirth.connect.client.ui;

public class PlatformUI {
    public static Frame MIRTH_FRAME;
    public static String SERVER_URL;
}
