package com.elsatia.container.config;

import com.elsatia.util.retry.PhasedRetry;
import com.elsatia.util.retry.RetryStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The settings of a container and the accounts it runs. Settings are plain values set by the
 * container at start-up; every account created for this container is among its accounts.
 */
public class ContainerConfig {

    /**
     * Retry strategy for platform downloads: a few tries with short waits.
     */
    public static final RetryStrategy MEDIUM_RETRY = new PhasedRetry(4);

    /**
     * The state of an account in the container.
     */
    public enum AccountState {
        READY
    }

    private final List<AccountConfig> _accounts = new CopyOnWriteArrayList<>();
    private String _platformUrl;
    private File _localDirectory;
    private boolean _useDirectoryStreamWhenFindingComponents;
    private boolean _deploymentGuidCacheEnabled;
    private boolean _containerUsingLocalJarDir;
    private boolean _effectivelySingleTenant;

    void addAccount(AccountConfig account) {
        _accounts.add(account);
    }

    public List<AccountConfig> getContainerAccounts() {
        return _accounts;
    }

    public List<AccountConfig> getContainerAccounts(AccountState state) {
        List<AccountConfig> accounts = new ArrayList<>();
        for (AccountConfig account : _accounts) {
            if (account.getState() == state) {
                accounts.add(account);
            }
        }
        return accounts;
    }

    /**
     * The platform's base URL; each account's URL is below it.
     */
    public String getPlatformUrl() {
        return _platformUrl;
    }

    public void setPlatformUrl(String platformUrl) {
        _platformUrl = platformUrl;
    }

    /**
     * The container's local (node-only) storage, or null when it has none.
     */
    public File getLocalDirectory() {
        return _localDirectory;
    }

    public void setLocalDirectory(File localDirectory) {
        _localDirectory = localDirectory;
    }

    public boolean isUseDirectoryStreamWhenFindingComponents() {
        return _useDirectoryStreamWhenFindingComponents;
    }

    public void setUseDirectoryStreamWhenFindingComponents(boolean useDirectoryStream) {
        _useDirectoryStreamWhenFindingComponents = useDirectoryStream;
    }

    public boolean isDeploymentGuidCacheEnabled() {
        return _deploymentGuidCacheEnabled;
    }

    public void setDeploymentGuidCacheEnabled(boolean enabled) {
        _deploymentGuidCacheEnabled = enabled;
    }

    /**
     * True when deployed jars are also copied to each account's local userlib; needs a local
     * directory.
     */
    public boolean isContainerUsingLocalJarDir() {
        return _containerUsingLocalJarDir;
    }

    public void setContainerUsingLocalJarDir(boolean usingLocalJarDir) {
        _containerUsingLocalJarDir = usingLocalJarDir;
    }

    public boolean isEffectivelySingleTenant() {
        return _effectivelySingleTenant;
    }

    public void setEffectivelySingleTenant(boolean singleTenant) {
        _effectivelySingleTenant = singleTenant;
    }
}
