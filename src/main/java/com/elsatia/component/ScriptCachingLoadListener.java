/*
 * Deletes cached compiled scripts for process components whenever one is loaded or unloaded,
 * except components from the account's own component directory. It registers itself with the
 * account's ComponentFactory for the PROCESS type, so calling create is enough to start receiving
 * events.
 */
package com.elsatia.component;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.model.platform.ComponentType;
import com.elsatia.util.FileUtil;

import java.io.File;

public class ScriptCachingLoadListener implements LoadListener
{
    private final AccountConfig _accountConfig;

    public static ScriptCachingLoadListener create(AccountConfig accountConfig)
    {
        return new ScriptCachingLoadListener(accountConfig);
    }

    private ScriptCachingLoadListener(AccountConfig accountConfig)
    {
        super();
        this._accountConfig = accountConfig;

        // Registering in the constructor means every instance made by create is subscribed; the
        // constructor is private so create is the only entry point.
        ComponentFactory.getInstance(accountConfig).addListener(this, ComponentType.PROCESS);
    }

    @Override
    public void componentLoaded(LoadedComponentMetaInfo compMetaInfo)
    {
        deleteCacheFolder(compMetaInfo);
    }

    @Override
    public void componentUnloaded(UnloadedComponentMetaInfo compMetaInfo)
    {
        deleteCacheFolder(compMetaInfo);
    }

    private void deleteCacheFolder(ComponentMetaInfo info)
    {
        // Components from the account's component directory keep their cached scripts; others have them deleted

        if(_accountConfig.getComponentDirectory().equals(info.getDirectory()))
        {
            return;
        }

        // The component id names the per-process subfolder under each cache root.
        String processId = info.getComponentId();

        File cachedScriptFolder =  new File(_accountConfig.getAccountDirectoryPath(), "cached_scripts");

        FileUtil.deleteDirectory(new File(cachedScriptFolder + File.separator + "groovy", processId));
        FileUtil.deleteDirectory(new File(cachedScriptFolder + File.separator + "groovy2", processId));

        // The local script cache holds the same two subfolder kinds and is cleared only when the
        // account has local storage.
        if(_accountConfig.hasLocalStorage())
        {
            FileUtil.deleteDirectory(new File(_accountConfig.getLocalScriptCacheDirectory() + File.separator + "groovy", processId));
            FileUtil.deleteDirectory(new File(_accountConfig.getLocalScriptCacheDirectory() + File.separator + "groovy2", processId));
        }
    }
}
