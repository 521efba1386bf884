package com.elsatia.model.platform;

/**
 * The kinds of account resources. Each has its own deploy directory under the account's
 * <code>resources</code> directory, named by {@link #getDirectoryName()}.
 */
public enum AccountResourceType {
    CERTIFICATE,
    LIBRARY;

    public String getDirectoryName() {
        return name().toLowerCase();
    }
}
