// Stand-in for the host engine's UIConstants, written from the plug-in's callers.
package com.mirth.connect.client.ui;

import java.awt.Color;

public class UIConstants {
    public static final Color BACKGROUND_COLOR = Color.WHITE;
    public static final Color INVALID_COLOR = new Color(255, 204, 204);
    public static final Color COMBO_BOX_BACKGROUND = Color.WHITE;
}
