package com.elsatia.container.config;

/**
 * The account the current thread works for.
 */
public final class ContainerExecution {
    private static final ThreadLocal<AccountConfig> CURRENT_ACCOUNT = new ThreadLocal<>();

    private ContainerExecution() {
    }

    public static AccountConfig getCurrentAccountConfig() {
        return CURRENT_ACCOUNT.get();
    }

    /**
     * Makes the account current for this thread; null clears it.
     */
    public static void setCurrentAccountConfig(AccountConfig accountConfig) {
        if (accountConfig == null) {
            CURRENT_ACCOUNT.remove();
        } else {
            CURRENT_ACCOUNT.set(accountConfig);
        }
    }
}
