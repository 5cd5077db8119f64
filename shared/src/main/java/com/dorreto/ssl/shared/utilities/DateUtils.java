/*
 * Formats a Date as yyyy-MM-dd in the JVM's default time zone, with a new formatter for each call.
 */
package com.dorreto.ssl.shared.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date display helpers.
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * "yyyy-MM-dd"; "" for null.
     */
    public static String simpleFormatDate(Date date) {
        return date != null ? new SimpleDateFormat("yyyy-MM-dd").format(date) : "";
    }
}
