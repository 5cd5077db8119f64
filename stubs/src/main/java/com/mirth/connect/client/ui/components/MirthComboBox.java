// Stand-in for the host engine's MirthComboBox, written from the plug-in's callers.
package com.mirth.connect.client.ui.components;

import javax.swing.JComboBox;

public class MirthComboBox<E> extends JComboBox<E> {
}
