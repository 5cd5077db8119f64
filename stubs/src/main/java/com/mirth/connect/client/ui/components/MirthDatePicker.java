// Stand-in for the host engine's MirthDatePicker, written from the plug-in's callers.
package com.mirth.connect.client.ui.components;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JTextField;

/** A date field in yyyy-MM-dd. */
public class MirthDatePicker extends JTextField {
    public MirthDatePicker() {
        super(10);
        setToolTipText("yyyy-MM-dd");
    }

    /** The date typed in, or null when the field is empty or not a valid date. */
    public Date getDate() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        try {
            return format.parse(getText().trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
