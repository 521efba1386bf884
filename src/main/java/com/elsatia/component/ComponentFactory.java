package com.elsatia.component;

import com.elsatia.component.management.ComponentFactoryMXBean;
import com.elsatia.component.util.ComponentParsingUtil;
import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.container.config.ContainerExecution;
import com.elsatia.container.config.ContainerUtil;
import com.elsatia.container.config.management.ManagementUtil;
import com.elsatia.jaxb.JAXBContexts;
import com.elsatia.model.platform.AccountResourceType;
import com.elsatia.model.platform.Component;
import com.elsatia.model.platform.ComponentMetaData;
import com.elsatia.model.platform.ComponentType;
import com.elsatia.model.platform.ResourceKey;
import com.elsatia.restlet.jaxb.JAXBUtil;
import com.elsatia.schedule.ScheduleEntry;
import com.elsatia.schedule.ScheduleGroup;
import com.elsatia.schedule.ScheduleTime;
import com.elsatia.schedule.Scheduler;
import com.elsatia.util.ClassUtil;
import com.elsatia.util.CollectionUtil;
import com.elsatia.util.FileUtil;
import com.elsatia.util.IOUtil;
import com.elsatia.util.LogUtil;
import com.elsatia.util.ObjectUtil;
import com.elsatia.util.StringUtil;
import com.elsatia.util.XMLUtil;
import com.elsatia.util.management.Service;
import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.w3c.dom.Node;

/**
 * Provides general access to component XML files in a directory.
 *
 * Component Factories use caches from the Caffeine caching library.
 */
public final class ComponentFactory implements ComponentFactoryMXBean, Service
{
  private static final Logger logger = Logger.getLogger("com.elsatia.component");
  public static final String SERVICE_NAME = "ComponentFactory";

  /**
   * Default maximum number of entries in the component cache
   */
  private static final int DEFAULT_MAX_CACHE_SIZE = 1000;

  /**
   * Default maximum time in seconds for a component to idle (stop access before a component is purged).
   */
  private static final int DEFAULT_MAX_IDLE_TIME_SECS = 900;

  /**
   * Shared by every factory built without a policy: 1000 entries, 900 idle seconds, caching on
   * load, full loading.
   */
  public static final CachePolicy DEFAULT_CACHE_POLICY = new CachePolicy();

  /**
   * Suffix for component files
   */
  public static final String COMPONENT_FILE_SUFFIX = ".xml";

  /**
   * Base context for models
   */
  static final String BASE_CONTEXT = "com.elsatia.model.";

  /**
   * Types of components that will be loaded into memory and indexed when the Component Factory
   * is configured for lazy loading.
   */
  private static final Set<String> PRIMARY_COMPONENT_TYPES = new HashSet<>(Arrays.asList(ComponentType.PROCESS.getType(), ComponentType.MDM_UNIVERSE.getType(), ComponentType.WEBSERVICE.getType(), ComponentType.PROCESS_ROUTE.getType(), ComponentType.TRADINGPARTNER_GROUP.getType(), ComponentType.FLOWSERVICE.getType()));

  /**
   * Event type for refresh listeners
   */
  private static final String REFRESH_LISTENER_KEY = "REFRESH_LISTENERS";

  /**
   * Shared empty result of loadComponentProperties; it must stay empty.
   */
  private static final Properties NO_PROPERTIES = new Properties();

  private static final String RESOURCE_DIRECTORY_PREFIX = FileUtil.makePathString("resources", "");

  private static final String INTERNAL_PURGE_GROUP = "internal-purge-components";

  private static final ScheduleTime PURGE_SCHEDULE = new ScheduleTime().setMinutes(30);

  private static final XMLInputFactory IN_FACTORY = XMLUtil.newInputFactory();

  /**
   * Stands for "no component" and is returned for blank ids and misses, so callers can call
   * getComponent without a null check.
   */
  private static final ComponentRef NULL_COMP_REF = new PrimaryComponent(null);

  // Lazily instantiate the com.elsatia.model.platform context
  private static JAXBContext COMPONENT_CONTEXT;

  /**
   * Per-thread stack of directories searched before the requested one; see
   * pushContextComponentDirectory.
   */
  private final ThreadLocal<Deque<String>> _directorySearchStack = new ThreadLocal<Deque<String>>();

  private final LoadingCache<ComponentEntryKey, ComponentRef> _cache;

  private final CachePolicy _cachePolicy;

  private final ComponentLoader _componentLoader;
  /**
   * Internal index of component ID by type. On lookup components in the type entry will be loaded into the
   * cache.
   */
  private final ConcurrentMap<ComponentEntryKey, Set<ComponentIndexEntry>> _typeIndex = new ConcurrentHashMap<ComponentEntryKey, Set<ComponentIndexEntry>>();

  /**
   * Maps an event type to its listener(s).
   */
  private final ConcurrentMap<String, List<Object>> _listenerMap = new ConcurrentHashMap<String, List<Object>>();

  /**
   * Keeps track of all the directories being managed by this factory
   */
  private final ConcurrentMap<String, DirectoryRef> _directories = new ConcurrentHashMap<String, DirectoryRef>();

  private final AccountConfig _accountConfig;

  /**
   * Create an account-level ComponentFactory using default CachePolicy
   *
   * @param accountConfig the account owning this factory
   */
  public ComponentFactory(AccountConfig accountConfig)
  {
    this(accountConfig, null);
  }

  /**
   * Create an account-level ComponentFactory
   *
   * @param accountConfig the account owning this factory
   * @param cachePolicy   the cache policy, or null for default
   */
  public ComponentFactory(AccountConfig accountConfig, CachePolicy cachePolicy)
  {
    this(accountConfig, cachePolicy, null);
  }

  /**
   * Create an account-level ComponentFactory
   *
   * @param accountConfig   the account owning this factory
   * @param cachePolicy     the cache policy, or null for default
   * @param componentLoader the loader responsible for supplying component data from storage
   */
  public ComponentFactory(AccountConfig accountConfig, CachePolicy cachePolicy, ComponentLoader componentLoader)
  {
    _accountConfig = accountConfig;
    _cachePolicy = cachePolicy != null ? cachePolicy : DEFAULT_CACHE_POLICY;

    _componentLoader = null == componentLoader ? new DefaultComponentLoader() : componentLoader;
    // Entries expire after getMaxIdleTimeSeconds without access and are evicted beyond
    // getMaxCacheSize. Misses call loadComponent through ComponentEntryFactory. The defaults are
    // 1000 entries and 900 seconds, which is 15 minutes.
    _cache = Caffeine.newBuilder()
            .maximumSize(_cachePolicy.getMaxCacheSize())
            .expireAfterAccess(_cachePolicy.getMaxIdleTimeSeconds(), TimeUnit.SECONDS)
            .recordStats()
            .build(new ComponentEntryFactory());
  }

  public String getName()
  {
    return SERVICE_NAME;
  }

  public ComponentFactory registerInstance()
  {
    // Registering with the account's service registry lets getInstance find this factory. Every
    // resource deploy directory is then loaded.
    ManagementUtil.checkControlPermission();
    _accountConfig.getServiceRegistry().register(this);

    registerPurgeSchedule();

    for (AccountResourceType type : AccountResourceType.values())
    {
      addFactory(_accountConfig.getResourceDeployDirectory(type));
    }

    return this;
  }

  public static ComponentFactory getInstance(AccountConfig accountConfig)
  {
    return (ComponentFactory) accountConfig.getService(SERVICE_NAME);
  }

  private static synchronized JAXBContext getComponentContext()
  {
    if (COMPONENT_CONTEXT == null)
    {
      COMPONENT_CONTEXT = JAXBContexts.getStaticContext("com.elsatia.model.platform");
    }

    return COMPONENT_CONTEXT;
  }

  @Deprecated
  public static ComponentFactory getInstance()
  {
    return getInstance(ContainerExecution.getCurrentAccountConfig());
  }

  private void registerPurgeSchedule()
  {
    // An idle time of 0 means no purge is scheduled.
    if (_cachePolicy.getMaxIdleTimeSeconds() == 0)
    {
      return;
    }

    Scheduler scheduler = Scheduler.getInstance(_accountConfig.getContainerConfig());

    if (scheduler == null)
    {
      return;
    }

    // One purge group serves the whole container. Locking the scheduler around the isScheduled
    // check keeps factories of different accounts from adding it twice.
    synchronized (scheduler)
    {
      if (scheduler.isScheduled(INTERNAL_PURGE_GROUP, null))
      {
        return;
      }

      scheduler.addScheduleGroup(
              new ScheduleGroup(INTERNAL_PURGE_GROUP, null, true)
                      .addEntry(new ScheduleEntry(new PurgeRunner(_accountConfig.getContainerConfig()), PURGE_SCHEDULE))
      );
    }
  }

  /**
   * Evaluate whether the specified component type is actually loaded/indexed into memory when the factory is
   * configured for lazily loading.
   *
   * @param compType Component type
   * @return flag indicating whether the type will be available or not
   */
  public boolean isPreloadedComponentType(ComponentType compType)
  {
    return isPreloadedComponentType(compType.getType());
  }

  /**
   * Evaluate whether the specified component type is actually loaded/indexed into memory when the factory is
   * configured for lazily loading.
   *
   * @param compType string representation of component type
   * @return flag indicating whether the type will be available or not
   */
  public boolean isPreloadedComponentType(String compType)
  {
    // Without lazy loading every type counts, including null.
    return !_cachePolicy.loadPrimaryComponentOnly() || PRIMARY_COMPONENT_TYPES.contains(compType);
  }

  /**
   * (Re)load the given component directories into this factory.
   *
   * @param directories list of directory names
   */
  public synchronized ComponentFactory initializeFactory(String... directories)
  {
    return this.initializeWithOverride(null, directories);
  }

  /**
   * Synchronized so concurrent reinitializations do not interleave one directory's destroy and
   * load. Each directory is emptied first, notifying listeners of permanent removal, and then
   * reloaded.
   */
  public synchronized ComponentFactory initializeWithOverride(String overrideDirectory, String... directories)
  {
    ManagementUtil.checkControlPermission();

    for (String directory : directories)
    {
      destroyFactory(directory);

      loadFactory(directory, overrideDirectory);
    }

    return this;
  }

  /**
   * Load a component directory into this factory.
   *
   * @param directory name of the directory
   */
  @Override
  public void addFactory(String directory)
  {
    ManagementUtil.checkControlPermission();

    loadFactory(directory, null);
  }

  /**
   * Get all loaded directories
   *
   * @return set of deployment directories
   */
  @Override
  public synchronized Set<String> getAllDirectories()
  {
    // Read-only live view; it also reflects directories added later.
    return Collections.unmodifiableSet(_directories.keySet());
  }

  /**
   * Add a load listener for the specified component type.
   *
   * @param listener the listener to register
   * @param compType the type of component to listen for
   */
  public void addListener(LoadListener listener, ComponentType compType)
  {
    addListener(listener, compType.getType(), false);
  }

  /**
   * Add a load listener for the specified component type.
   *
   * @param listener                       the listener to register
   * @param compType                       the type of component to listen for
   * @param skipNotificationOfLoadedComponents if true the listener won't get notified of existing components of the
   *                                       specified type.
   */
  public void addListener(LoadListener listener, ComponentType compType, boolean skipNotificationOfLoadedComponents)
  {
    addListener(listener, compType.getType(), skipNotificationOfLoadedComponents);
  }

  /**
   * Add a load listener for the specified component type.
   *
   * @param listener                       the listener to register
   * @param compType                       the type of component to listen for
   * @param skipNotificationOfLoadedComponents if true the listener won't get notified of all the components of the
   *                                       specified type
   */
  public void addListener(LoadListener listener, String compType, boolean skipNotificationOfLoadedComponents)
  {
    // In lazy mode only primary types are indexed, so a listener for any other type would never be
    // told of components.
    if (!isPreloadedComponentType(compType))
    {
      throw new UnsupportedOperationException("only primary component info is available to listeners");
    }

    addListener(compType, listener);

    // The replay goes to the new listener alone. Each indexed component of the type in every
    // managed directory is loaded through the cache to do so.
    if (!skipNotificationOfLoadedComponents)
    {
      List<Object> tmpListeners = Collections.singletonList(listener);

      ComponentEntryKey key;
      Set<ComponentIndexEntry> entries;
      Component component;

      for (String directory : _directories.keySet())
      {
        key = new ComponentEntryKey(compType, directory);
        entries = _typeIndex.get(key);

        if (entries != null)
        {
          // Iterating a snapshot means components are loaded without holding the set's lock.
          for (ComponentIndexEntry entry : toIterableEntries(entries))
          {
            component = getComponent(entry.getId(), directory);

            if (component != null)
            {
              notifyLoaded(component, directory, tmpListeners);
            }
          }
        }
      }
    }
  }

  public void removeListener(LoadListener listener, ComponentType compType)
  {
    removeListener(listener, compType.getType());
  }

  public void removeListener(LoadListener listener, String compType)
  {
    removeListener(compType, listener);
  }

  public void addRefreshListener(RefreshListener listener)
  {
    addListener(REFRESH_LISTENER_KEY, listener);
  }

  public void removeRefreshListener(RefreshListener listener)
  {
    removeListener(REFRESH_LISTENER_KEY, listener);
  }

  /**
   * CopyOnWriteArrayList lets notification loops iterate while listeners are added or removed.
   * Lists are never removed from the map, even once emptied.
   */
  private void addListener(String key, Object listener)
  {
    List<Object> listenerList = _listenerMap.get(key);

    if (listenerList == null)
    {
      listenerList = CollectionUtil.putIfAbsent(_listenerMap, key, new CopyOnWriteArrayList<Object>());
    }

    listenerList.add(listener);
  }

  private void removeListener(String key, Object listener)
  {
    List<Object> listenerList = _listenerMap.get(key);

    if (listenerList != null)
    {
      listenerList.remove(listener);
    }
  }

  /**
   * Retrieves the specified component. Component is cached after load, subsequent lookups return
   * the cached object.
   *
   * @param id        the component id
   * @param directory the directory to search
   * @return the parsed Component object or null if component id is not found
   */
  public Component getComponent(String id, String directory)
  {
    return getComponentRef(id, directory, null, false).getComponent();
  }

  /**
   * Retrieves given component. Component is cached after load, subsequent lookups return the cached object
   *
   * @param id          the component id
   * @param directory   the directory to search
   * @param forceReload if true, the latest component will be loaded otherwise a cached version will be used
   * @return the parsed Component object or null if component id is not found
   */
  public Component getComponent(String id, String directory, boolean forceReload)
  {
    return getComponentRef(id, directory, null, forceReload).getComponent();
  }

  /**
   * Retrieves given component, caching it under a key that also includes the given top level directory.
   *
   * @param id                the component id
   * @param directory         the directory to search
   * @param topLevelDirectory the top level directory that is part of the cache key
   * @return the parsed Component object or null if component id is not found
   */
  public Component getComponent(String id, String directory, String topLevelDirectory)
  {
    return getComponentRef(id, directory, topLevelDirectory, false).getComponent();
  }

  /**
   * The cast holds for every ref this class creates, since NULL_COMP_REF and all loaded refs are
   * PrimaryComponent instances.
   */
  public PrimaryComponent getPrimaryComponent(String id, String directory)
  {
    return (PrimaryComponent) getComponentRef(id, directory, null, false);
  }

  /**
   * Resolution order is each directory on this thread's search stack, most recently pushed first,
   * then the given directory. For example, after pushing "a" and then "b", a lookup tries "b",
   * then "a", then directory. This never returns null; a miss yields NULL_COMP_REF.
   */
  private ComponentRef getComponentRef(
      String id, String directory, String topLevelDirectory, boolean forceReload)
  {
    if (StringUtil.isBlank(id))
    {
      return NULL_COMP_REF;
    }

    // check context search stack for given id in specified directory if not found try to load from
    // the specified default directory
    ComponentEntryKey key;
    ComponentRef element;

    Deque<String> cascadeSearch = _directorySearchStack.get();
    if (!CollectionUtil.isEmpty(cascadeSearch))
    {
      for (String checkHereFirst : cascadeSearch)
      {
        key = getComponentEntryKey(id, checkHereFirst, topLevelDirectory, forceReload);
        // Caffeine records no mapping when the loader returns null, so a missing component is read
        // from disk again on every lookup rather than being cached as absent.
        element = _cache.get(key);

        // A ref holding a null component does not end the search; only a loaded component does.
        if (element != null && element.getComponent() != null)
        {
          // cache load was successful return value
          return element;
        }
        //if not found continue with other possible search directories
      }
    }

    // check default dir
    key = getComponentEntryKey(id, directory, topLevelDirectory, forceReload);
    ComponentRef ref = _cache.get(key);

    return (ref != null) ? ref : NULL_COMP_REF;
  }

  /**
   * Returns a cached component using a specified key.
   * @param key The key to lookup the cached component by.
   * @return The component associated with the key. If no component is in the cache, null will be returned.
   */
  private Component getCachedComponent(ComponentEntryKey key)
  {
    // getIfPresent never triggers the cache loader, so this never reads from disk.
    ComponentRef element = _cache.getIfPresent(key);
    if (element != null)
    {
      return element.getComponent();
    }

    return null;
  }

  /**
   * Retrieve given component from cache without loading object data.
   *
   * @param id        the component id
   * @param directory the directory to search for component
   * @return ComponentMetaData object for the given id, null if object not found.
   */
  public ComponentMetaData getComponentMetaData(String id, String directory)
  {
    return getComponentMetaData(id, directory, false);
  }

  /**
   * Retrieve given component from cache without loading object data.
   *
   * @param id          the component id
   * @param directory   the directory to search for component
   * @param forceReload if true, the latest metadata will be loaded
   * @return ComponentMetaData object for the given id, null if object not found.
   */
  public ComponentMetaData getComponentMetaData(String id, String directory, boolean forceReload)
  {
    // A cached full component is returned as its metadata; otherwise only the metadata is parsed
    // from the file. Blank ids give null.
    if (StringUtil.isBlank(id))
    {
      return null;
    }

    // check context search stack for given id in specified directory
    // if not found try to load from the specified default directory
    ComponentEntryKey key;
    Deque<String> cascadeSearch = _directorySearchStack.get();

    if (!CollectionUtil.isEmpty(cascadeSearch))
    {
      ComponentMetaData componentMetaData;

      for (String checkHereFirst : cascadeSearch)
      {
        key = getComponentEntryKey(id, checkHereFirst, forceReload);
        Component comp = getCachedComponent(key);

        if (comp != null)
        {
          // cache load was successful return value
          return comp;
        }

        // otherwise try loading the metadata for this entry
        componentMetaData = loadComponentMetaData(key);
        if (componentMetaData != null)
        {
          return componentMetaData;
        }
      }
    }
    // check default dir
    key = getComponentEntryKey(id, directory, forceReload);
    Component comp = getCachedComponent(key);
    if (comp != null)
    {
      return comp;
    }
    return loadComponentMetaData(key);
  }

  private ComponentEntryKey getComponentEntryKey(String id, String directory, boolean forceReload)
  {
    return getComponentEntryKey(id, directory, null, forceReload);
  }

  private ComponentEntryKey getComponentEntryKey(String id, String directory, String topLevelDirectory, boolean forceReload) {
    ComponentEntryKey key = getComponentEntryKey(id, directory, topLevelDirectory);
    // Invalidating before the lookup makes the next cache get reload from disk. During a stack
    // search, every directory that is checked gets invalidated.
    if (forceReload)
    {
      _cache.invalidate(key);
    }
    return key;
  }

  /**
   * Plain ids are keyed on the given directory. A resource key looked up in the default component
   * deploy directory is reduced to its resource id. In any other directory it is keyed under its
   * resource type's deploy directory, and the given directory is ignored.
   */
  private ComponentEntryKey getComponentEntryKey(String id, String directory, String topLevelDirectory) {
    if (!isResourceKey(id))
    {
      return new ComponentEntryKey(id, directory, topLevelDirectory);
    }

    if (ContainerUtil.getDefaultComponentDeployDirectory(_accountConfig).equals(directory))
    {
      return new ComponentEntryKey(ResourceKey.valueOf(id).getResourceId(), directory, topLevelDirectory);
    }

    return new ComponentEntryKey(id, getResourceDeployDirectory(id), topLevelDirectory);
  }

  private String getResourceDeployDirectory(String id)
  {
    return _accountConfig.getResourceDeployDirectory(ResourceKey.valueOf(id).getType());
  }

  void deleteComponent(String id, String directory)
  {
    deleteComponents(Collections.singletonList(id), directory);
  }

  /**
   * Removes the components from the factory
   *
   * @param ids       a list of IDs to remove from the factory
   * @param directory the directory to search
   */
  public void deleteComponents(Collection<String> ids, String directory)
  {
    ManagementUtil.checkControlPermission();

    deleteComponentsImpl(ids, directory, Collections.<String>emptySet());
    notifyRefreshed(Collections.<String>emptySet(), ids, directory);
  }

  /**
   * Removes the components from the factory
   *
   * @param ids             a list of IDs to remove from the factory
   * @param directory       the directory to search
   * @param reloadingIds    optional list of IDs that are going to be re-added
   * @return the removed IDs along with their types
   */
  private Map<String, String> deleteComponentsImpl(Collection<String> ids, String directory, Collection<String> reloadingIds)
  {
    // Removes each id from the type index and the cache, and returns removed id to type in order.
    // A cached component gives its type directly. Otherwise this directory's index sets are
    // gathered once per call and the id is dropped from the first set holding it. Ids found in
    // neither place are still uncached but are not reported. Null ids are skipped.
    if (CollectionUtil.isEmpty(ids))
    {
      return Collections.emptyMap();
    }

    logger.log(Level.FINE, "Removing components {0}", ids);

    Map<String, String> oldEntries = new LinkedHashMap<String, String>();
    List<Map.Entry<ComponentEntryKey, Set<ComponentIndexEntry>>> entrySets = null;

    for (String id : ids)
    {
      if (id == null)
      {
        continue;
      }

      ComponentEntryKey key = new ComponentEntryKey(id, directory);
      Component component = getCachedComponent(key);
      if (component == null)
      {
        if (entrySets == null)
        {
          entrySets = new ArrayList<Map.Entry<ComponentEntryKey, Set<ComponentIndexEntry>>>();

          for (Map.Entry<ComponentEntryKey, Set<ComponentIndexEntry>> e : _typeIndex.entrySet())
          {
            if (hasDirectoryEntries(e, directory))
            {
              entrySets.add(e);
            }
          }
        }

        for (Map.Entry<ComponentEntryKey, Set<ComponentIndexEntry>> e : entrySets)
        {
          String type = e.getKey().getToken();
          ComponentIndexEntry indexEntry = new ComponentIndexEntry(id);

          if (!CollectionUtil.isEmpty(e.getValue()) && e.getValue().remove(indexEntry))
          {
            oldEntries.put(id, type);
            break;
          }
        }
      }
      else
      {
        ComponentIndexEntry indexEntry = new ComponentIndexEntry(component.getId());

        // remove entry from index
        Set<ComponentIndexEntry> indexEntries = _typeIndex.get(new ComponentEntryKey(component.getType(), directory));

        if (indexEntries != null)
        {
          indexEntries.remove(indexEntry);
        }
        oldEntries.put(component.getId(), component.getType());
      }

      if (logger.isLoggable(Level.FINEST))
      {
        logger.log(Level.FINEST, "Un-caching component {0}", id);
      }
      untrackComponent(key, directory);
    }

    if (doNotification())
    {
      for (Map.Entry<String, String> entry : oldEntries.entrySet())
      {
        String id = entry.getKey();
        // An id that is about to be re-added is reported as a temporary unload.
        boolean permanent = !reloadingIds.contains(id);
        notifyUnloaded(id, entry.getValue(), directory, permanent);
      }
    }

    return oldEntries;
  }

  /**
   * Refreshes all components in the factory
   *
   * @param directory the directory to search
   */
  public void refreshAllComponents(String directory)
  {
    ManagementUtil.checkControlPermission();

    // Old ids are every id this directory tracks plus every file now on disk; new ids are only the
    // files on disk. Ids whose files are gone are therefore deleted and not re-added.
    Collection<String> oldIds = new HashSet<String>();
    DirectoryRef dirRef = _directories.get(directory);

    if (null != dirRef)
    {
      dirRef.getSubComponentIds(oldIds);
    }

    Collection<String> ids = new HashSet<String>();

    findComponentIds(getComponentDirectory(directory), ids, directory);
    oldIds.addAll(ids);
    refreshComponentsImpl(oldIds, ids, directory);
  }

  /**
   * Refreshes the components in the factory
   *
   * @param ids       a list of IDs to reload
   * @param directory the directory to search
   */
  public void refreshComponents(Collection<String> ids, String directory)
  {
    ManagementUtil.checkControlPermission();
    // The same collection serves as both the ids to drop and the ids to re-add.
    refreshComponentsImpl(ids, ids, directory);
  }

  /**
   * Deletes oldIds, then re-adds ids, reusing the types learned during deletion so unchanged files
   * need no metadata parse. Refresh listeners are told which ids are present both before and
   * after.
   */
  private void refreshComponentsImpl(Collection<String> oldIds, Collection<String> ids, String directory)
  {
    ManagementUtil.checkControlPermission();

    if (CollectionUtil.isEmpty(ids) && CollectionUtil.isEmpty(oldIds))
    {
      return;
    }

    Map<String, String> oldEntries = deleteComponentsImpl(oldIds, directory, ids);

    // In lazy mode only the directory's primary component is re-added, and only when it was among
    // the requested ids.
    if (_cachePolicy.loadPrimaryComponentOnly())
    {
      ids = getPrimaryComponentCollection(directory, ids);
    }

    Map<String, String> newEntries = addComponents(ids, directory, oldEntries);

    if (doNotification())
    {
      Collection<String> keepIds = new HashSet<String>(oldIds);
      keepIds.retainAll(newEntries.keySet());

      Collection<String> lostIds = Collections.emptySet();
      if (keepIds.size() != oldIds.size())
      {
        lostIds = new HashSet<String>(oldIds);
        lostIds.removeAll(newEntries.keySet());
      }
      notifyRefreshed(keepIds, lostIds, directory);
    }
  }

  /**
   * The first registration of a directory wins. putIfAbsent never replaces an existing
   * DirectoryRef, so a later call with a different override has no effect.
   */
  private void updateDirectories(String directory, String overrideDirectory)
  {
    // Without an override "settings" is used, and resource directories always get an empty
    // override.
    if (overrideDirectory == null)
    {
      overrideDirectory = "settings";
    }

    if (isResourceDirectory(directory))
    {
      // never have over-ride in resources
      overrideDirectory = "";
    }

    CollectionUtil.putIfAbsent(_directories, directory, new DirectoryRef(overrideDirectory));
  }

  /**
   * Creates the directory if possible, registers it, then indexes its components. In lazy mode
   * only the primary component is indexed, whose id is the directory's name: ".../abc" yields
   * "abc". Resource directories index nothing in lazy mode.
   */
  private void loadFactory(String directory, String overrideDirectory)
  {
    File dir = getComponentDirectory(directory);

    try
    {
      // A failure to create the directory is tolerated; listing an absent directory is handled by
      // findComponentIds.
      dir.mkdirs();
    }
    catch (SecurityException ex)
    {
      // ignore, won't create
    }

    updateDirectories(directory, overrideDirectory);

    logger.info("Loading Component Factory from directory " + dir.getAbsolutePath());

    List<String> ids = new ArrayList<String>();

    if (!_cachePolicy.loadPrimaryComponentOnly())
    {
      findComponentIds(dir, ids, directory);
    }
    else if (!isResourceDirectory(directory))
    {
      ids.add(getPrimaryComponentForDirectory(dir));
    }

    addComponents(ids, directory, Collections.emptyMap());
  }

  /**
   * Destroy the Component Factory's resources
   *
   * @param directory name of deploy directory to clean up
   */
  @Override
  public void cleanUpFactory(String directory)
  {
    ManagementUtil.checkControlPermission();
    destroyFactory(directory);
  }

  /**
   * Destroy the Component Factory's resources
   *
   * @param directory name of deploy directory to clean up
   */
  private void destroyFactory(String directory)
  {
    DirectoryRef ref = _directories.get(directory);

    if (null != ref)
    {
      deleteComponents(ref.getSubComponentIds(new ArrayList<String>()), directory);
    }
  }

  void addComponent(String id, String directory)
  {
    addComponents(Collections.singletonList(id), directory, Collections.<String, String>emptyMap());
  }

  /**
   * Collects ids by stripping ".xml" from file names, so "abc.xml" gives "abc". In resource
   * directories each id is wrapped as a ResourceKey of the directory's resource type. Ids are
   * added to the caller's collection.
   */
  private void findComponentIds(File dir, Collection<String> ids, String dirStr)
  {
    AccountResourceType resType = null;
    if (isResourceDirectory(dirStr))
    {
      resType = _accountConfig.getResourceTypeForDeployDirectory(dirStr);
    }

    // A missing path or a path that is not a directory is logged and yields no ids. Any other I/O
    // error while listing is rethrown unchecked.
    if (_accountConfig.getContainerConfig().isUseDirectoryStreamWhenFindingComponents())
    {
      try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(dir.toPath(), "*" + COMPONENT_FILE_SUFFIX))
      {
        int numberOfFiles = 0;
        for (Path path : directoryStream)
        {
          numberOfFiles++;
          String name = path.getFileName().toString();
          String id = name.substring(0, name.length() - COMPONENT_FILE_SUFFIX.length());
          ids.add(resType == null ? id : new ResourceKey(id, resType).toString());
        }
        logger.fine(String.format("Found %d component files in %s", numberOfFiles, dir));
      }
      catch (NotDirectoryException | NoSuchFileException e)
      {
        LogUtil.warning(logger, "The path is not a directory: " + dir, e);
      }
      catch (IOException e)
      {
        LogUtil.severe(logger, "Unable to list the components in " + dir, e);
        throw new RuntimeException(e);
      }
    }
    else
    {
      File[] files = dir.listFiles(FileUtil.filterBySuffix(COMPONENT_FILE_SUFFIX));

      if (CollectionUtil.isEmpty(files))
      {
        logger.fine(String.format("Found no component files in %s", dir));
        return;
      }

      logger.fine(String.format("Found %d component files in %s", files.length, dir));

      for (File file : files)
      {
        String name = file.getName();
        String id = name.substring(0, name.length() - COMPONENT_FILE_SUFFIX.length());
        ids.add(resType == null ? id : new ResourceKey(id, resType).toString());
      }
    }
  }

  private void untrackComponent(ComponentEntryKey key, String directory)
  {
    _cache.invalidate(key);
    DirectoryRef dr = _directories.get(directory);

    if (null != dr)
    {
      if (logger.isLoggable(Level.FINEST))
      {
        logger.log(Level.FINEST, "Removing sub-component: {0}", key.getToken());
      }
      dr.removeSubComponent(key);
    }

    if (logger.isLoggable(Level.FINEST))
    {
      logger.log(Level.FINEST, "Un-Caching sub-component: {0}", key.getToken());
    }
  }

  private boolean trackDirectoryComponents(ComponentEntryKey key, String directory)
  {
    DirectoryRef dr = _directories.get(directory);

    if (null == dr)
    {
      dr = new DirectoryRef(null);
      dr = CollectionUtil.putIfAbsent(_directories, directory, dr);
    }

    return dr.addSubComponent(key);
  }

  /**
   * Indexes each id by type under its directory and returns id to type in input order. A type
   * already known from oldEntries avoids parsing the file again. Ids whose metadata cannot be read
   * are left out of both the index and the result.
   */
  private Map<String, String> indexComponents(Collection<String> ids, String directory, Map<String, String> oldEntries)
  {
    Map<String, String> newEntries = new LinkedHashMap<String, String>();

    for (String id : ids)
    {
      // avoid a potentially expensive component load if possible
      String type = oldEntries.get(id);
      if (type == null)
      {
        ComponentMetaData componentMd = loadComponentMetaData(new ComponentEntryKey(id, directory));
        if (componentMd != null)
        {
          type = componentMd.getType();
        }
      }
      if (type == null)
      {
        if (logger.isLoggable(Level.FINE))
        {
          logger.fine("Component " + id + " does not exist in " + directory + ", cannot add to Component Factory.");
        }

        continue;
      }

      ComponentIndexEntry entry = new ComponentIndexEntry(id);
      ComponentEntryKey indexKey = new ComponentEntryKey(type, directory);
      Set<ComponentIndexEntry> indexEntries = CollectionUtil.putIfAbsent(_typeIndex, indexKey, Collections.synchronizedSet(new HashSet<ComponentIndexEntry>()));

      // Index entries compare by id only, so add alone would keep an existing entry along with its
      // lazily cached name and properties. Removing it first swaps in a fresh entry, so those
      // values are read again after a reload.
      indexEntries.remove(entry);
      indexEntries.add(entry);

      if (logger.isLoggable(Level.FINE))
      {
        logger.fine("Adding component " + id + ", type " + type);
      }

      newEntries.put(id, type);
    }

    return newEntries;
  }

  /**
   * Every id is indexed, but full components are loaded only when a listener is registered for
   * that id's type. Those loads are put in the cache when the policy allows and are announced to
   * the listeners.
   */
  private Map<String, String> addComponents(Collection<String> ids, String directory, Map<String, String> oldEntries)
  {
    if (CollectionUtil.isEmpty(ids))
    {
      return Collections.emptyMap();
    }

    if (logger.isLoggable(Level.FINE))
    {
      logger.fine("Adding [" + directory + "] components " + ids);
    }

    // Registers the directory with the default override if it is not known yet.
    updateDirectories(directory, null);
    Map<String, String> newEntries = indexComponents(ids, directory, oldEntries);
    List<Object> listenerList;
    Component component;
    ComponentRef componentRef;
    ComponentEntryKey key;

    if (doNotification())
    {
      for (Map.Entry<String, String> newEntry : newEntries.entrySet())
      {
        String id = newEntry.getKey();
        String type = newEntry.getValue();

        listenerList = _listenerMap.get(type);
        if (CollectionUtil.isEmpty(listenerList))
        {
          continue;
        }

        key = new ComponentEntryKey(id, directory);
        componentRef = loadComponent(key);
        component = componentRef != null ? componentRef.getComponent() : null;

        if (null == component)
        {
          logger.log(Level.WARNING, "Component {0} could not be loaded.", id);
          continue;
        }

        if (_cachePolicy.shouldCacheOnLoad(component))
        {
          if (logger.isLoggable(Level.FINEST))
          {
            logger.log(Level.FINEST, "Caching component {0}", id);
          }

          _cache.put(key, componentRef);
        }
        notifyLoaded(component, directory, listenerList);
      }
    }

    return newEntries;
  }

  /**
   * Search components for complete list optionally including properties
   *
   * @param type       the desired type of component or all types if null
   * @param nameRegex  regex to apply search to the name of the component, null would have no regex
   * @param properties indicates the properties that must be matched to the component's property definitions.
   * @param directory  base directory to search components in
   * @return List of matching components in this repository
   */
  public List<String> searchComponents(String type, String nameRegex, Properties properties, String directory)
  {
    // In lazy mode a null type, meaning all types, is rejected as well.
    if (!isPreloadedComponentType(type))
    {
      throw new UnsupportedOperationException("searching is not possible when only primary components are loaded");
    }

    List<String> components = new ArrayList<String>();
    Collection<? extends Collection<ComponentIndexEntry>> entriesCollection = null;
    if (type == null)
    {
      entriesCollection = getEntrySets(directory);
    }
    else
    {
      Set<ComponentIndexEntry> entries = _typeIndex.get(new ComponentEntryKey(type, directory));
      entriesCollection = entries != null ? Collections.singletonList(entries) : null;
    }

    if (CollectionUtil.isEmpty(entriesCollection))
    {
      return components;
    }

    // A blank regex disables name matching; otherwise the regex must match the whole name.
    Pattern namePattern = !StringUtil.isBlank(nameRegex) ? Pattern.compile(nameRegex) : null;

    if (entriesCollection != null)
    {
      for (Collection<ComponentIndexEntry> entries : entriesCollection)
      {
        for (ComponentIndexEntry entry : toIterableEntries(entries))
        {
          if (matchesEntry(entry, namePattern, properties, directory))
          {
            components.add(entry.getId());
          }
        }
      }
    }

    return components;
  }

  @Override
  public int getCacheSize()
  {
    try
    {
      // estimatedSize is a long. A size above Integer.MAX_VALUE makes toIntExact throw, and that
      // is reported as 0.
      return Math.toIntExact(_cache.estimatedSize());
    }
    catch (Exception e)
    {
      return 0;
    }
  }

  /**
   * Removes all components from the backing memory store that have not been accessed
   * in the last 15 mins by default or as configured by the user when initializing.
   * Removes oldest entries if the cache size is greater than the max set in the configuration.
   * Does not remove the index that is built on account initialization.
   * See ComponentFactory#initializeFactory
   */
  @Override
  public void purgeCache()
  {
    ManagementUtil.checkControlPermission();
    // Runs Caffeine's pending expiry and size eviction now rather than waiting for cache activity.
    // The type index and directory tracking are untouched.
    _cache.cleanUp();
  }

  /**
   * Clears all cached components.
   */
  @Override
  public void clearCache()
  {
    ManagementUtil.checkControlPermission();
    // Only cached components are dropped. The type index stays, so searches still find ids and
    // load them again on demand.
    _cache.invalidateAll();
  }

  /**
   * Stop the component factory.
   */
  public void stop()
  {
    ManagementUtil.checkControlPermission();
    // Clearing listeners turns off all notification; cached components stay until they are
    // evicted.
    _listenerMap.clear();
    _cache.cleanUp();
  }

  /**
   * Determine whether a sub-component must be reloaded. A sub-component must be reloaded if it is already
   * unmarshalled and its class loader is not in the parent chain of the given class loader.
   *
   * @param jaxbContext JAXB unmarshalling context
   * @param obj         object to check
   * @param cl          the class loader to check against
   * @return true if a non-null sub-component is out of date, otherwise false
   */
  public static boolean subComponentNeedsReload(JAXBContext jaxbContext, Object obj, ClassLoader cl)
  {
    // When jaxbContext is null, every non-null object counts as already unmarshalled here, DOM
    // nodes included.
    return obj != null && !subComponentNeedsUnmarshalling(jaxbContext, obj) && !ClassUtil.isAncestor(obj.getClass().getClassLoader(), cl);
  }

  /**
   * Determine if a sub-component needs unmarshalling.
   *
   * @param jaxbContext JAXB unmarshalling context, can be null if not needed
   * @param obj         object to check
   * @return true if the sub-component needs unmarshalled
   */
  public static boolean subComponentNeedsUnmarshalling(JAXBContext jaxbContext, Object obj)
  {
    return jaxbContext != null && subComponentNeedsUnmarshalling(obj);
  }

  /**
   * Determine if a sub-component needs unmarshalling.
   *
   * @param obj object to check
   * @return true if the sub-component needs unmarshalled
   */
  public static boolean subComponentNeedsUnmarshalling(Object obj)
  {
    return obj instanceof Node;
  }

  public static Object unmarshalSubComponent(JAXBContext jaxbContext, Object obj) throws JAXBException
  {
    if (subComponentNeedsUnmarshalling(jaxbContext, obj))
    {
      // sub-component must be unmarshalled
      Object srcObj = obj;

      // Unmarshalling from the same DOM node is serialized across threads, since DOM trees are not
      // safe for concurrent use.
      synchronized (srcObj)
      {
        obj = JAXBUtil.unmarshal(jaxbContext, srcObj);
      }
    }

    return obj;
  }

  /**
   * Determine if the name and properties of the given entry match the given name pattern and properties
   *
   * @param entry      the index entry to test
   * @param nameRegex  the name regex
   * @param properties the properties
   * @param directory  the directory to get the component from if needed
   * @return true if it matches
   */
  private boolean matchesEntry(ComponentIndexEntry entry, Pattern nameRegex, Properties properties, String directory)
  {
    // Name and properties are cached on the index entry the first time they are needed, loading
    // the full component to get them. Re-indexing the id clears them. Properties match when every
    // requested key has an equal value in the component, with an absent component property
    // compared as null.
    String compName;
    Properties compProperties;

    if (nameRegex != null)
    {
      compName = entry.getName();
      if (compName == null)
      {
        Component comp = getComponent(entry.getId(), directory);
        if (comp != null)
        {
          compName = comp.getName();
          entry.setName(compName);
        }
      }

      if (compName == null || !nameRegex.matcher(compName).matches())
      {
        return false;
      }
    }

    if (properties != null)
    {
      compProperties = entry.getProperties();
      if (compProperties == null)
      {
        compProperties = loadComponentProperties(getComponent(entry.getId(), directory));
        entry.setProperties(compProperties);
      }

      String value;
      // check to see if properties of this component match the property-value pairs
      for (String prop : properties.stringPropertyNames())
      {
        // if any property-value pairs don't match, stop and return false;
        value = properties.getProperty(prop);

        if (!ObjectUtil.equals(value, compProperties.getProperty(prop)))
        {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Loads the properties of the given component
   *
   * @param comp the component to get the properties for
   * @return the component properties
   */
  private static Properties loadComponentProperties(Component comp)
  {
    // Components without properties share the one NO_PROPERTIES instance, so the result must never
    // be modified.
    Properties props = NO_PROPERTIES;

    if (comp != null)
    {
      List<Component.Properties.Property> compProps = comp.safeGetProperties().getProperties();

      if (!CollectionUtil.isEmpty(compProps))
      {
        props = new Properties();

        for (Component.Properties.Property prop : compProps)
        {
          props.setProperty(prop.getName(), prop.getValue());
        }
      }
    }

    return props;
  }

  /**
   * Iterating a Collections.synchronizedSet requires holding its lock. Copying under the lock lets
   * callers iterate freely without concurrent modification.
   */
  private static List<ComponentIndexEntry> toIterableEntries(Collection<ComponentIndexEntry> entries)
  {
    synchronized (entries)
    {
      return new ArrayList<ComponentIndexEntry>(entries);
    }
  }

  private List<Set<ComponentIndexEntry>> getEntrySets(String directory)
  {
    List<Set<ComponentIndexEntry>> entrySets = new ArrayList<Set<ComponentIndexEntry>>();
    for (Map.Entry<ComponentEntryKey, Set<ComponentIndexEntry>> e : _typeIndex.entrySet())
    {
      if (hasDirectoryEntries(e, directory))
      {
        entrySets.add(e.getValue());
      }
    }

    return entrySets;
  }

  private static boolean hasDirectoryEntries(Map.Entry<ComponentEntryKey, Set<ComponentIndexEntry>> indexMapEntry, String directory)
  {
    return ObjectUtil.equals(indexMapEntry.getKey().getDirectory(), directory) && !CollectionUtil.isEmpty(indexMapEntry.getValue());
  }

  /**
   * Listener failures, errors included, are logged and skipped, so one listener cannot stop the
   * others or abort the load.
   */
  private void notifyLoaded(Component component, String directory, List<Object> listenerList)
  {
    LoadedComponentMetaInfo info = new LoadedComponentMetaInfo(component, directory, _accountConfig);

    for (Object listener : listenerList)
    {
      try
      {
        ((LoadListener) listener).componentLoaded(info);
      }
      catch (Throwable t)
      {
        logger.log(Level.SEVERE, String.format("Unable to notify load listener %s of component %s, fatal error.", listener, component.getId()), t);
      }
    }
  }

  private void notifyUnloaded(String componentId, String componentType, String directory, boolean permanent)
  {
    List<Object> listenerList = _listenerMap.get(componentType);

    if (listenerList != null)
    {
      UnloadedComponentMetaInfo info = new UnloadedComponentMetaInfo(componentId, componentType, directory, _accountConfig, permanent);

      for (Object listener : listenerList)
      {
        try
        {
          ((LoadListener) listener).componentUnloaded(info);
        }
        catch (Throwable t)
        {
          logger.log(Level.WARNING, String.format("Unable to notify load listener %s of unloaded component %s.", listener, componentId), t);
        }
      }
    }
  }

  private void notifyRefreshed(Collection<String> updatedIds, Collection<String> removedIds, String directory)
  {
    List<Object> listenerList = _listenerMap.get(REFRESH_LISTENER_KEY);

    if (listenerList != null)
    {
      for (Object listener : listenerList)
      {
        try
        {
          ((RefreshListener) listener).componentsRefreshed(_accountConfig, updatedIds, removedIds, directory);
        }
        catch (Throwable t)
        {
          logger.log(Level.WARNING, String.format("Unable to notify refresh listener %s of updated components %s and removed components %s in %s.", listener, updatedIds, removedIds, directory), t);
        }
      }
    }
  }

  /**
   * True once any listener list exists, even an emptied one or only the refresh list. This turns
   * on the notification passes in addComponents and deleteComponentsImpl.
   */
  private boolean doNotification()
  {
    return !_listenerMap.isEmpty();
  }

  private String getOverrideDir(String directory)
  {
    DirectoryRef dr = _directories.get(directory);

    if (null != dr)
    {
      return dr.getOverrideDir();
    }

    return null;
  }

  /**
   * Resolves <component directory>/<id>.xml, using the bare resource id for resource keys. For
   * non-resource directories a missing file falls back to <account directory>/<override>/<id>.xml,
   * using "settings" when no override is set. Returns null when neither file is readable.
   */
  private File getReadableComponentFile(ComponentEntryKey key)
  {
    String componentId = key.getToken();
    String directory = key.getDirectory();

    if (isResourceKey(componentId))
    {
      componentId = ResourceKey.valueOf(componentId).getResourceId();
    }
    File file = new File(getComponentDirectory(directory), componentId + COMPONENT_FILE_SUFFIX);

    if (logger.isLoggable(Level.FINE))
    {
      logger.fine("Loading component from " + file.getAbsolutePath());
    }

    boolean readable = FileUtil.isReadableFile(file);
    if (!readable)
    {
      if (!isResourceDirectory(directory))
      {
        // do not use override directories for resources
        String backupDir = getOverrideDir(directory);

        // A blank value covers both the null override of directories first registered by
        // trackDirectoryComponents and the empty override of resource directories.
        if (StringUtil.isBlank(backupDir))
        {
          backupDir = "settings";
        }

        File overrideFile = FileUtil.makePath(_accountConfig.getAccountDirectory(), backupDir, componentId + COMPONENT_FILE_SUFFIX);

        if (logger.isLoggable(Level.FINE))
        {
          logger.fine("No component found, trying override directory: " + overrideFile.getAbsolutePath());
        }

        if (FileUtil.isReadableFile(overrideFile))
        {
          file = overrideFile;
          readable = true;
        }
      }

      if (!readable)
      {
        if (logger.isLoggable(Level.FINE))
        {
          logger.log(Level.FINE, String.format("Unable to load component %s, file %s does not exist.", componentId, file.getAbsolutePath()));
        }

        file = null;
      }
    }

    return file;
  }

  private File getComponentDirectory(String directory)
  {
    return _accountConfig.toComponentDirectoryFile(directory);
  }

  private static boolean isResourceKey(String id)
  {
    return ResourceKey.isResourceKey(id);
  }

  private static boolean isResourceDirectory(String directory)
  {
    return StringUtil.startsWith(directory, RESOURCE_DIRECTORY_PREFIX);
  }

  /**
   * Unmarshals the wrapped XML with the JAXB context of the type's package, so type T maps to
   * "com.elsatia.model.T". Extension functions share the transform function context. Wrapped data
   * that is not a DOM node is rejected with a JAXBException, which loadComponent catches.
   */
  private static ComponentRef getWrappedComponent(AccountConfig accountConfig, ComponentEntryKey key, Component component)
      throws JAXBException, IOException
  {
    String compType = component.getType();

    // treat extension functions as functions
    if (ComponentType.TRANSFORM_FUNCTION_EXTENSION.getType().equals(compType))
    {
      compType = ComponentType.TRANSFORM_FUNCTION.getType();
    }

    String packageName = BASE_CONTEXT + compType;

    if (logger.isLoggable(Level.FINE))
    {
      LogUtil.fine(logger, "Attempting to unmarshall component object using context %s", packageName);
    }

    Object componentObject = component.getObject().getXmlData();

    if (componentObject instanceof Node)
    {
      componentObject = JAXBUtil.unmarshal(JAXBContexts.getContext(packageName), (Node) componentObject);

      //use the unmarshalled component object instead of dom tree for improved performance.
      component.getObject().setXmlData(componentObject);

      String depGuid = null;

      // A deployment GUID is looked up only when that cache is enabled and this is its directory's
      // primary component: a primary type whose id equals the directory's last name segment.
      if (accountConfig.getContainerConfig().isDeploymentGuidCacheEnabled()
          && PRIMARY_COMPONENT_TYPES.contains(component.getType())
          && component.getId().equals(getPrimaryComponentForDirectory(new File(key.getDirectory()))))
      {
        depGuid = ProcessAttachmentManager.getDeploymentGuid(component.getId(), accountConfig);
      }

      return new PrimaryComponent(component, depGuid);
    }

    throw new JAXBException("Unable to load component, unknown internal type: " + componentObject.getClass());
  }

  private static boolean skipWonkyComponents(Component component)
  {
    /*
      Components of these types are returned without unmarshalling their wrapped object.
     */
    return ComponentType.CONNECTOR_ACTION.matchesType(component)
        || ComponentType.CONNECTOR_SETTINGS.matchesType(component)
        || ComponentType.MDM_SERVICE_SETTINGS.matchesType(component);
  }

  /**
   * The default component loader.
   */
  private final class DefaultComponentLoader implements ComponentLoader
  {
    /**
     * Ignores the supplied input factory and always asks for the wrapped object to be
     * unmarshalled.
     */
    @Override
    public Component loadComponent(XMLInputFactory xFactory, File source)
        throws JAXBException, IOException, XMLStreamException
    {
      return (Component) JAXBUtil.unmarshal(getComponentContext(), source);
    }

    @Override
    public boolean unmarshalWrappedObject(Component component)
    {
      return true;
    }
  }

  /**
   * Returns null when no readable file exists or the component XML cannot be parsed. Any failure
   * after parsing still yields a PrimaryComponent holding the parsed component, and its wrapped
   * object may be left as a DOM tree.
   */
  private ComponentRef loadComponent(ComponentEntryKey key)
  {
    Component component = null;
    String componentId = key.getToken();

    try
    {
      if (logger.isLoggable(Level.FINE))
      {
        LogUtil.fine(logger, "Attempting to create component entry for %s", componentId);
      }

      // The key is recorded against its directory before the file is looked up, so it is tracked
      // even when no file is found.
      trackDirectoryComponents(key, key.getDirectory());
      File file = getReadableComponentFile(key);

      if (file != null)
      {
        component = cleanComponentMetaData(_componentLoader.loadComponent(IN_FACTORY, file), key);

        // Components of these types never go through wrapped-object unmarshalling.
        if (skipWonkyComponents(component))
        {
          return new PrimaryComponent(component);
        }

        if (_componentLoader.unmarshalWrappedObject(component))
        {
          // wrapped object unmarshalling can throw exceptions that we don't want to bubble out of here
          return getWrappedComponent(_accountConfig, key, component);
        }
      }
    }
    catch (Throwable e)
    {
      LogUtil.severe(logger, e, "Unable to load component %s, invalid XML.", componentId);
    }

    // Reached when the loader declines unmarshalling, or when unmarshalling threw after the
    // component itself was parsed.
    return component != null ? new PrimaryComponent(component) : null;
  }

  /**
   * Parses only the metadata with a StAX reader, never the full component, and never caches the
   * result. Returns null for a missing file or any parse failure.
   */
  private ComponentMetaData loadComponentMetaData(ComponentEntryKey key)
  {
    SimpleMetaData componentMd = null;
    String componentId = key.getToken();

    try
    {
      if (logger.isLoggable(Level.FINE))
      {
        LogUtil.fine(logger, "Attempting to load component metadata for %s", componentId);
      }

      File file = getReadableComponentFile(key);
      if (file != null)
      {
        FileInputStream fis = null;
        XMLEventReader reader = null;
        try
        {
          fis = new FileInputStream(file);
          reader = IN_FACTORY.createXMLEventReader(fis);
          componentMd = cleanComponentMetaData(ComponentParsingUtil.parseComponentMetaData(reader, new SimpleMetaData()), key);
        }
        finally
        {
          XMLUtil.closeQuietly(reader);
          IOUtil.closeQuietly(fis);
        }
      }
    }
    catch (Throwable e)
    {
      // Leave it as failure to indicate metadata load failed, over exception
      LogUtil.severe(logger, e, "Unable to load component %s metadata, invalid XML.", componentId);
    }

    return componentMd;
  }

  /**
   * Fixes up the component meta data
   *
   * @param compMd the component meta data object to clean up
   * @param key    the component entry key
   * @param <C>    the class/type of the component
   * @return the cleaned up component meta data
   */
  private <C extends ComponentMetaData> C cleanComponentMetaData(C compMd, ComponentEntryKey key)
  {
    // Every component read from disk is stamped with the owning account id, whatever the file
    // held.
    compMd.setAccountId(_accountConfig.getAccountId());

    if (isResourceDirectory(key.getDirectory()))
    {
      // set id to ensure its fully qualified
      compMd.setId(key.getToken());
    }

    return compMd;
  }

  private Collection<String> getPrimaryComponentCollection(String directory, Collection<String> ids)
  {
    if (isResourceDirectory(directory))
    {
      return Collections.emptyList();
    }

    String primaryId = getPrimaryComponentForDirectory(getComponentDirectory(directory));
    // In lazy mode only the primary id is kept, and only when it was requested; resource
    // directories have none.
    return ids.contains(primaryId) ? Collections.singletonList(primaryId) : Collections.<String>emptyList();
  }

  /**
   * The primary component's id is the directory's last path segment.
   */
  private static String getPrimaryComponentForDirectory(File directory)
  {
    return directory.getName();
  }

  /**
   * Push new directory lookup context onto the search stack
   *
   * @param searchDirectory the directory to add to the stack
   */
  public void pushContextComponentDirectory(String searchDirectory)
  {
    // The stack is per thread and per factory. Every push must be matched by a pop on the same
    // thread.
    Deque<String> stack = _directorySearchStack.get();
    if (stack == null)
    {
      stack = new LinkedList<String>();
      _directorySearchStack.set(stack);
    }
    stack.push(searchDirectory);
  }

  /**
   * Remove the top directory context from the search stack
   */
  public void popContextComponentDirectory()
  {
    Deque<String> stack = _directorySearchStack.get();
    if (!CollectionUtil.isEmpty(stack))
    {
      stack.pop();
      // Removing the thread-local once the stack is empty keeps pooled threads from holding an
      // empty stack.
      if (stack.isEmpty())
      {
        _directorySearchStack.remove();
      }
    }
    else
    {
      throw new IllegalStateException("Attempted to pop component factory context without push");
    }
  }


  /**
   * Used to define various cache parameters, override these methods for custom caching behavior.
   */
  public static class CachePolicy
  {
    /**
     * Gets the maximum number of entities to cache.
     *
     * @return the maximum size of the cache.
     */
    public int getMaxCacheSize()
    {
      return DEFAULT_MAX_CACHE_SIZE;
    }

    /**
     * Gets the maxIdleTimeInSeconds
     *
     * @return the maximum number of seconds to wait before an item should be purged
     */
    public int getMaxIdleTimeSeconds()
    {
      return DEFAULT_MAX_IDLE_TIME_SECS;
    }

    /**
     * @return true if the component should be cached when it is loaded
     */
    public boolean shouldCacheOnLoad(Component component)
    {
      return true;
    }

    public boolean loadPrimaryComponentOnly()
    {
      return false;
    }
  }

  /**
   * Used to determine how a {@link Component} object gets loaded into memory from the backing file XML store. Override
   * this interface if you want different a different loading behavior for different use cases.
   */
  public interface ComponentLoader
  {
    /**
     * Loads the XML Stream into a {@link Component} object.
     *
     * @param xFactory the input factory used to parse the files
     * @param source   the XML file to load.
     */
    Component loadComponent(XMLInputFactory xFactory, File source) throws JAXBException, IOException, XMLStreamException;

    /**
     * Returns true when the wrapped component object needs to be unmarshalled
     * to its specific runtime object representation. For example: connector descriptor,
     * userdefined document properties, modules/characteristics object etc.,
     *
     * @param component the component to unmarshall (for configuration)
     * @return true if it needs unmarshalled,
     */
    boolean unmarshalWrappedObject(Component component);
  }

  /**
   * A ComponentRef holds a reference to a {@link Component}
   */
  interface ComponentRef
  {
    Component getComponent();
  }

  static class ComponentRefImpl implements ComponentRef
  {
    private final Component _comp;

    public ComponentRefImpl(Component comp)
    {
      _comp = comp;
    }

    @Override
    public Component getComponent()
    {
      return _comp;
    }
  }

  /**
   * Creates ComponentRef objects that contain a Component Object
   */
  private final class ComponentEntryFactory implements CacheLoader<ComponentEntryKey, ComponentRef>
  {
    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public ComponentRef load(@NonNull ComponentEntryKey key) throws Exception
    {
      return loadComponent(key);
    }
  }

  private static final class ComponentEntryKey
  {
    private final String _token;
    private final String _directory;
    private final String _topLevelDirectory;

    public ComponentEntryKey(String token, String dir)
    {
      this(token, dir, null);
    }

    public ComponentEntryKey(String token, String dir, String topLevelDir)
    {
      _token = token;
      _directory = dir;
      _topLevelDirectory = topLevelDir;
    }

    public boolean equals(Object o)
    {
      if (this == o)
      {
        return true;
      }

      if (o == null || getClass() != o.getClass())
      {
        return false;
      }

      ComponentEntryKey that = (ComponentEntryKey) o;

      return ObjectUtil.equals(_token, that._token) &&
              ObjectUtil.equals(_directory, that._directory) &&
              ObjectUtil.equals(_topLevelDirectory, that._topLevelDirectory);
    }

    /**
     * Only the token feeds the hash. Equal keys always share a token, so this stays consistent
     * with equals. Keys for the same id in different directories or top-level directories land in
     * the same bucket but still compare unequal.
     */
    public int hashCode()
    {
      int hash = 7;
      hash = 31 * hash + (null == _token ? 0 : _token.hashCode());

      return hash;
    }

    public String getToken()
    {
      return _token;
    }

    public String getDirectory()
    {
      return _directory;
    }

    public String getTopLevelDirectory()
    {
      return _topLevelDirectory;
    }
  }

  /**
   * Equality and hash use only the id. Name and properties are volatile, lazily filled values
   * shared across threads.
   */
  private static final class ComponentIndexEntry
  {
    private final String _id;

    private volatile String _name;

    private volatile Properties _properties;

    public ComponentIndexEntry(String id)
    {
      _id = id;
    }

    public boolean equals(Object o)
    {
      if (this == o)
      {
        return true;
      }

      if (o == null || getClass() != o.getClass())
      {
        return false;
      }

      ComponentIndexEntry that = (ComponentIndexEntry) o;

      return _id.equals(that._id);
    }

    public int hashCode()
    {
      return _id.hashCode();
    }

    public String getId()
    {
      return _id;
    }

    public String getName()
    {
      return _name;
    }

    public void setName(String name)
    {
      _name = name;
    }

    public Properties getProperties()
    {
      return _properties;
    }

    public void setProperties(Properties props)
    {
      _properties = props;
    }
  }

  /**
   * Runnable that purges all component factories
   */
  private static final class PurgeRunner implements Runnable
  {
    private final ContainerConfig _config;

    private PurgeRunner(ContainerConfig config)
    {
      _config = config;
    }

    @Override
    public void run()
    {
      // A failure for one account is logged, and the remaining accounts are still purged.
      for (AccountConfig accountConfig : _config.getContainerAccounts())
      {
        try
        {
          ComponentFactory factory = ComponentFactory.getInstance(accountConfig);

          if (factory != null)
          {
            // purge generic component cache
            factory.purgeCache();
          }
        }
        catch (Throwable t)
        {
          LogUtil.warning(logger, "Failed purging components for " + accountConfig, t);
        }
      }
    }
  }

  private static final class SimpleMetaData implements ComponentMetaData
  {
    private String _id;
    private String _type;
    private String _name;
    private Integer _version;
    private String _accountId;

    public String getId()
    {
      return _id;
    }

    @Override
    public void setId(String newId)
    {
      _id = newId;
    }

    public String getType()
    {
      return _type;
    }

    public void setType(String newType)
    {
      _type = newType;
    }

    public String getName()
    {
      return _name;
    }

    public void setName(String newName)
    {
      _name = newName;
    }

    public Integer getVersion()
    {
      return _version;
    }

    public void setVersion(Integer newVersion)
    {
      _version = newVersion;
    }

    public String getAccountId()
    {
      return _accountId;
    }

    @Override
    public void setAccountId(String newAccountId)
    {
      _accountId = newAccountId;
    }
  }

  /**
   * CopyOnWriteArraySet lets getSubComponentIds iterate while components are loaded or untracked.
   * The override is null for directories first seen through trackDirectoryComponents and empty for
   * resource directories.
   */
  private static final class DirectoryRef
  {
    private final String _overrideDir;
    private final Set<ComponentEntryKey> _subComponents;

    private DirectoryRef(String overrideDir)
    {
      _overrideDir = overrideDir;
      _subComponents = new CopyOnWriteArraySet<ComponentEntryKey>();
    }

    private String getOverrideDir()
    {
      return _overrideDir;
    }

    private boolean addSubComponent(ComponentEntryKey key)
    {
      return _subComponents.add(key);
    }

    private boolean removeSubComponent(ComponentEntryKey key)
    {
      return _subComponents.remove(key);
    }

    private Collection<String> getSubComponentIds(Collection<String> c)
    {
      for (ComponentEntryKey key : _subComponents)
      {
        c.add(key.getToken());
      }

      return c;
    }
  }
}
