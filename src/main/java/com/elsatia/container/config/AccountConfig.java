package com.elsatia.container.config;

import com.elsatia.model.platform.AccountResourceType;
import com.elsatia.util.FileUtil;
import com.elsatia.util.URLUtil;
import com.elsatia.util.management.Service;
import com.elsatia.util.management.ServiceRegistry;

import java.io.File;

/**
 * One account of a container: its directory, the layout inside it, and its services.
 *
 * <pre>
 * &lt;account directory&gt;/
 *   component/            the account's components, &lt;id&gt;.xml each
 *   settings/             components that stand in for missing ones (the override directory)
 *   resources/&lt;type&gt;/     account resources of each AccountResourceType
 *   processes/            one attachment file per attached process
 *   userlib/              custom library jars
 *   cached_scripts/       compiled scripts of processes
 *   account.key           the account's key (created on first use)
 * </pre>
 */
public class AccountConfig {
    private static final String COMPONENT_DIRECTORY = "component";
    private static final String RESOURCES_DIRECTORY = "resources";

    private final ContainerConfig _containerConfig;
    private final String _accountId;
    private final File _accountDirectory;
    private final ServiceRegistry _serviceRegistry;
    private CryptoContext _cryptoContext;

    /**
     * Creates the account and adds it to the container's accounts.
     */
    public AccountConfig(ContainerConfig containerConfig, String accountId, File accountDirectory) {
        _containerConfig = containerConfig;
        _accountId = accountId;
        _accountDirectory = accountDirectory;
        _serviceRegistry = new ServiceRegistry(accountId);
        containerConfig.addAccount(this);
    }

    public String getAccountId() {
        return _accountId;
    }

    public ContainerConfig.AccountState getState() {
        return ContainerConfig.AccountState.READY;
    }

    public File getAccountDirectory() {
        return _accountDirectory;
    }

    public String getAccountDirectoryPath() {
        return _accountDirectory.getAbsolutePath();
    }

    /**
     * The account's component deploy directory, relative to the account directory.
     */
    public String getComponentDirectory() {
        return COMPONENT_DIRECTORY;
    }

    /**
     * The file of a component directory given relative to the account directory.
     */
    public File toComponentDirectoryFile(String directory) {
        return new File(_accountDirectory, directory);
    }

    public String getResourceDeployDirectory(AccountResourceType type) {
        return FileUtil.makePathString(RESOURCES_DIRECTORY, type.getDirectoryName());
    }

    /**
     * The resource type whose deploy directory this is, or null.
     */
    public AccountResourceType getResourceTypeForDeployDirectory(String directory) {
        for (AccountResourceType type : AccountResourceType.values()) {
            if (getResourceDeployDirectory(type).equals(directory)) {
                return type;
            }
        }
        return null;
    }

    public File getProcessDirectory() {
        return new File(_accountDirectory, "processes");
    }

    public File getUserLibDirectory() {
        return new File(_accountDirectory, "userlib");
    }

    public boolean hasLocalStorage() {
        return _containerConfig.getLocalDirectory() != null;
    }

    public File getLocalUserLibDirectory() {
        return FileUtil.makePath(_containerConfig.getLocalDirectory(), _accountId, "userlib");
    }

    public File getLocalScriptCacheDirectory() {
        return FileUtil.makePath(_containerConfig.getLocalDirectory(), _accountId, "cached_scripts");
    }

    /**
     * The account's URL on the platform: &lt;platform URL&gt;/account/&lt;account id&gt;.
     */
    public String getContainerAccountUrl() {
        return URLUtil.makeUrlString(_containerConfig.getPlatformUrl(), "account", URLUtil.urlPathEncode(_accountId));
    }

    public ContainerConfig getContainerConfig() {
        return _containerConfig;
    }

    public ServiceRegistry getServiceRegistry() {
        return _serviceRegistry;
    }

    public Service getService(String name) {
        return _serviceRegistry.getService(name);
    }

    /**
     * The factory's service for this account, created with this account and registered on first
     * use.
     */
    public Service getService(ServiceRegistry.Factory factory) {
        return _serviceRegistry.getService(factory, this);
    }

    public synchronized CryptoContext getCryptoContext() {
        if (_cryptoContext == null) {
            _cryptoContext = new CryptoContext(new File(_accountDirectory, "account.key"));
        }
        return _cryptoContext;
    }

    @Override
    public String toString() {
        return "Account " + _accountId;
    }
}
