package com.dorreto.ssl.client.util;

/**
 * File name helpers for exports.
 */
public class FileNameUtil {

    private FileNameUtil() {
    }

    /** Replaces every character other than letters, digits, '.', '_' and '-' with '_'. */
    public static String cleanFileName(String alias) {
        return alias == null ? "" : alias.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
