// Stand-in for the host engine's MirthRadioButton, written from the plug-in's callers.
package com.mirth.connect.client.ui.components;

import javax.swing.JRadioButton;

public class MirthRadioButton extends JRadioButton {
    public MirthRadioButton() {
    }

    public MirthRadioButton(String text) {
        super(text);
    }
}
