// Stand-in for the host engine's MirthCheckBox, written from the plug-in's callers.
package com.mirth.connect.client.ui.components;

import javax.swing.JCheckBox;

public class MirthCheckBox extends JCheckBox {
    public MirthCheckBox() {
    }

    public MirthCheckBox(String text) {
        super(text);
    }
}
