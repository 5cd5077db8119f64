/*
 * Reports whether a named plugin is licensed by calling a license provider that is loaded by
 * reflection, and only if the license manager plugin is registered with the server. A missing
 * plugin, a null provider or any thrown exception yields false, so callers see every failure as
 * unlicensed.
 */
package com.dorreto.ssl.server.license;

import com.mirth.connect.server.controllers.ExtensionController;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class LicenseCheck {
    private static final Logger logger = LogManager.getLogger(LicenseCheck.class);
    private static final String LICENSE_MANAGER_PLUGIN = "Innovar License Manager Plugin";
    private static final String LICENSE_CHECK_API_PROVIDER =
            "com.dorreto.licensemanager.server.export.LicenseCheckApiProvider";

    private LicenseCheck() {}

    public static boolean execute(String pluginName) {
        try {
            // 1. Check if the Licensing Plugin is installed on the server
            if (!ExtensionController.getInstance().getPluginMetaData().containsKey(LICENSE_MANAGER_PLUGIN))
                return false;

            // 2. Get the provider instance dynamically
            Class<?> clazz         = Class.forName(LICENSE_CHECK_API_PROVIDER);
            // The null target means getInstance must be static on the provider class; its class is
            // found by name at runtime, not linked at compile time.
            Object provider        = clazz.getMethod("getInstance").invoke(null);
            if (provider == null) return false;

            // 3. Local server-side check
            boolean result = (boolean) clazz
                    .getMethod("check", String.class)
                    .invoke(provider, pluginName);

            logger.info("Server-side license check for [{}]: {}", pluginName, result);
            return result;

        } catch (Exception e) {
            // Reflection errors and a null check result land here, since unboxing null throws, and
            // they return false.
            logger.warn("Server-side license check failed for [{}]", pluginName, e);
            return false;
        }
    }
}
