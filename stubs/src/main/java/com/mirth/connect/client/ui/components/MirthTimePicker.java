// Stand-in for the host engine's MirthTimePicker, written from the plug-in's callers.
package com.mirth.connect.client.ui.components;

import com.mirth.connect.client.ui.PlatformUI;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/** A time spinner whose text follows the given format; a change enables Save unless turned off. */
public class MirthTimePicker extends JSpinner {
    private final SimpleDateFormat format;
    private boolean saveEnabled = true;

    public MirthTimePicker(String format, int hours) {
        super(new SpinnerDateModel());
        this.format = new SimpleDateFormat(format);
        setEditor(new JSpinner.DateEditor(this, format));
        addChangeListener(e -> {
            if (saveEnabled) {
                PlatformUI.MIRTH_FRAME.setSaveEnabled(true);
            }
        });
    }

    public void setSaveEnabled(boolean saveEnabled) {
        this.saveEnabled = saveEnabled;
    }

    public void setDate(String time) {
        try {
            setValue(format.parse(time));
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a time in " + format.toPattern() + ": " + time, e);
        }
    }

    public String getDate() {
        return format.format(getValue());
    }
}
