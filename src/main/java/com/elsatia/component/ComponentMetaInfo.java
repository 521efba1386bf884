/*
 * Abstract base for load and unload records: it fixes the directory and account config at
 * construction, while subclasses supply the component id and type.
 */
package com.elsatia.component;

import com.elsatia.container.config.AccountConfig;

/**
 * Base class used during component loading to keep track of component loading/unloading information.
 */
public abstract class ComponentMetaInfo {
    private final String _directory;
    private final AccountConfig _accountConfig;

    protected ComponentMetaInfo(final String directory, final AccountConfig accountConfig) {
        super();
        _directory = directory;
        _accountConfig = accountConfig;
    }

    public String getDirectory() {
        return _directory;
    }

    public AccountConfig getAccountConfig() {
        return _accountConfig;
    }

    public abstract String getComponentId();

    public abstract String getComponentType();
    
    @Override
    public String toString() {
        // Combines the runtime subclass name, the id supplied by the subclass, and the account
        // config's own string form.
        return getClass().getSimpleName() + ": " + getComponentId() + ", " + getAccountConfig();
    }

}
