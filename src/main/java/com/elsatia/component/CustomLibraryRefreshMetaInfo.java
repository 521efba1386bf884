/*
 * Value holder passed along with a custom library refresh: it carries the deployment type,
 * connector type and account config, plus an optional set of files to copy.
 */
package com.elsatia.component;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.model.customlibrary.LibraryDeploymentType;

import java.io.File;
import java.util.Set;

public final class CustomLibraryRefreshMetaInfo {
    private final LibraryDeploymentType _type;
    private final String _connectorType;
    private final AccountConfig _accountConfig;
    /**
     * Left non-final only because the four-argument constructor sets it after delegating; it stays
     * null when the three-argument constructor is used.
     */
    private Set<File> _filesToCopy;

    public CustomLibraryRefreshMetaInfo(final LibraryDeploymentType type, final String connectorType, final AccountConfig accountConfig) {
        _type = type;
        _connectorType = connectorType;
        _accountConfig = accountConfig;
    }

    public CustomLibraryRefreshMetaInfo(final LibraryDeploymentType type, final String connectorType, final AccountConfig accountConfig, final Set<File> filesToCopy) {
        this(type, connectorType, accountConfig);
        this._filesToCopy = filesToCopy;
    }

    public LibraryDeploymentType getDeploymentType() {
        return _type;
    }

    public String getConnectorType() {
        return _connectorType;
    }

    public AccountConfig getAccountConfig() {
        return _accountConfig;
    }

    public Set<File> getFilesToCopy() {
        return _filesToCopy;
    }
}
