// Stand-in for the host engine's MirthDialog, written from the plug-in's callers.
package com.mirth.connect.client.ui;

import java.awt.Window;

import javax.swing.JDialog;

public class MirthDialog extends JDialog {
    public MirthDialog(java.awt.Frame owner, boolean modal) {
        super(owner, modal);
    }

    public MirthDialog(Window owner, String title, boolean modal) {
        super(owner, title, modal ? DEFAULT_MODALITY_TYPE : ModalityType.MODELESS);
    }
}
