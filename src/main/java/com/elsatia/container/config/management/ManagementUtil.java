package com.elsatia.container.config.management;

import java.lang.management.ManagementPermission;

/**
 * Permission checks for management operations.
 */
public final class ManagementUtil {
    private static final ManagementPermission CONTROL = new ManagementPermission("control");

    private ManagementUtil() {
    }

    /**
     * Checks the JMX "control" permission against the installed SecurityManager, if any.
     */
    @SuppressWarnings("removal")
    public static void checkControlPermission() {
        SecurityManager securityManager = System.getSecurityManager();
        if (securityManager != null) {
            securityManager.checkPermission(CONTROL);
        }
    }
}
