package com.elsatia.container.config;

/**
 * Container-wide conventions.
 */
public final class ContainerUtil {

    private ContainerUtil() {
    }

    /**
     * The directory components are deployed to when no other is named: the account's component
     * directory.
     */
    public static String getDefaultComponentDeployDirectory(AccountConfig accountConfig) {
        return accountConfig.getComponentDirectory();
    }
}
