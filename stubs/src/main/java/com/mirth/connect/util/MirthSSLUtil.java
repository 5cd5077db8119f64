// Stand-in for the host engine's MirthSSLUtil, written from the plug-in's callers.
package com.mirth.connect.util;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

public class MirthSSLUtil {
    private MirthSSLUtil() {}

    /** The requested protocols the JVM supports; null or empty means the JVM's defaults. */
    public static String[] getEnabledHttpsProtocols(String[] requested) {
        return filter(requested, params(false).getProtocols(), params(true).getProtocols());
    }

    /** The requested cipher suites the JVM supports; null or empty means the JVM's defaults. */
    public static String[] getEnabledHttpsCipherSuites(String[] requested) {
        return filter(requested, params(false).getCipherSuites(), params(true).getCipherSuites());
    }

    private static String[] filter(String[] requested, String[] defaults, String[] supported) {
        if (requested == null || requested.length == 0) {
            return defaults;
        }
        List<String> known = Arrays.asList(supported);
        return Arrays.stream(requested).filter(known::contains).toArray(String[]::new);
    }

    private static SSLParameters params(boolean supported) {
        try {
            SSLContext context = SSLContext.getDefault();
            return supported ? context.getSupportedSSLParameters() : context.getDefaultSSLParameters();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
