/*
 * Management interface for an account's component cache, grouping components by the directory they
 * were loaded from.
 */
package com.elsatia.component.management;

import com.elsatia.util.management.DisplayInfo;
import com.elsatia.util.management.OperationDisplayInfo;
import com.elsatia.util.management.ParameterDisplayInfo;
import com.elsatia.util.management.ServiceMXBean;

import java.util.Set;

import javax.management.MXBean;

@MXBean
@DisplayInfo("The component manager for an account")
public interface ComponentFactoryMXBean extends ServiceMXBean 
{
    /**
     * Directories whose components are currently known to the cache.
     */
    Set<String> getAllDirectories();

    @OperationDisplayInfo(value="Adds the components from the given directory to the component cache", impact=1)
    void addFactory(@ParameterDisplayInfo(name="directory", value="Directory to add to the component cache")String dir);
    
    @OperationDisplayInfo(value="Removes the all components from the given directory from the component cache", impact=1)
    void cleanUpFactory(@ParameterDisplayInfo(name="directory", value="Directory to remove from the component cache")String dir);
    
    /**
     * Drops only expired entries, while clearCache drops all of them; either way a later
     * getComponent call can load them again.
     */
    @OperationDisplayInfo(value="Removes expired components from the in-memory cache (they can still be reloaded from a subsequent getComponent call)", impact=1)
    void purgeCache();
    
    @OperationDisplayInfo(value="Removes all components from the in-memory cache (they can still be reloaded from a subsequent getComponent call)", impact=1)
    void clearCache();
    
    /**
     * Number of components now held in memory, which purgeCache and clearCache reduce.
     */
    int getCacheSize();
}
