package com.elsatia.component;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.container.config.RequestUtil;
import com.elsatia.container.config.management.ManagementUtil;
import com.elsatia.jaxb.JAXBContexts;
import com.elsatia.model.customlibrary.ChecksumAlgorithm;
import com.elsatia.model.customlibrary.CustomJar;
import com.elsatia.model.customlibrary.CustomLibrary;
import com.elsatia.model.customlibrary.LibraryDeploymentType;
import com.elsatia.model.platform.Component;
import com.elsatia.model.platform.ComponentType;
import com.elsatia.restlet.client.ResponseUtil;
import com.elsatia.restlet.jaxb.JAXBUtil;
import com.elsatia.schedule.ScheduleEntry;
import com.elsatia.schedule.ScheduleGroup;
import com.elsatia.schedule.ScheduleTime;
import com.elsatia.schedule.Scheduler;
import com.elsatia.util.AtomicFileOutputStream;
import com.elsatia.util.BaseFileVisitor;
import com.elsatia.util.CollectionUtil;
import com.elsatia.util.DigestUtil;
import com.elsatia.util.FileUtil;
import com.elsatia.util.FileUtil7;
import com.elsatia.util.FileVisitResult;
import com.elsatia.util.IOUtil;
import com.elsatia.util.LogUtil;
import com.elsatia.util.ObjectUtil;
import com.elsatia.util.QuietDirectoryStream;
import com.elsatia.util.StreamUtil;
import com.elsatia.util.StringUtil;
import com.elsatia.util.URLUtil;
import com.elsatia.util.management.Service;
import com.elsatia.util.retry.RetryException;
import com.elsatia.util.retry.Retryable;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.restlet.Client;
import org.restlet.data.Method;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;

/**
 * Manager for Custom Library deployment.
 *
 */
public class CustomLibraryManager implements Service {
    
    private static final Logger LOG = LogUtil.getLogger(CustomLibraryManager.class);
    
    /**
     * Service name for this manager.
     */
    public static final String SERVICE_NAME = "CustomLibraryManager";
    
    
    private static final String CUSTOM_LIBRARY_SEGMENT = "customlibrary";
    private static final String SCRIPT_CL_DIR = "script";
    private static final String NAME_SEPARATOR = "_";
    private static final String IGNORED_JARS_FILE = "ignored_jars.txt";
    
    private static final String CUSTOM_LIBRARY_CLEANUP_GROUP = "internal-customlibrary-cleanup";
    
    // run cleanup every 30 minutes at 20 minutes after the hour, and 20 minutes after each half hour
    private static final ScheduleTime CLEANUP_SCHEDULE = new ScheduleTime().setMinutes(20, 50);
    
    private static JAXBContext CL_JAXB_CONTEXT = null;
    
    /**
     * A file filter that matches jar files.
     */
    public static final FileFilter JAR_FILE_FILTER = FileUtil.toFileFilter(FileUtil.filterBySuffix(".jar"));
    
    
    /**
     * Listener.
     */
    public static interface Listener {
        /**
         * Listener method called when a Custom Library is either deployed or undeployed.
         *
         * @param meta Metadata about the refresh.
         */
        public void customLibraryRefreshed(CustomLibraryRefreshMetaInfo meta);
    }
    
    /**
     * The copy-on-write list lets notifyRefresh iterate while listeners are added or removed,
     * without any locking.
     */
    private final List<Listener> _listeners = new CopyOnWriteArrayList<Listener>();
    private final AccountConfig _accountConfig;
    
    public CustomLibraryManager(AccountConfig accountConfig) {
        _accountConfig = accountConfig;
    }
    
    /**
     * Registers this instance with its account configuration.
     *
     * @return This manager for call chaining.
     */
    public CustomLibraryManager registerInstance() {
        // The control permission is checked before this manager becomes visible in the account's
        // service registry.
        ManagementUtil.checkControlPermission();
        _accountConfig.getServiceRegistry().register(this);
        return this;
    }
    
    
    /**
     * Statically initilizes the Custom Library clean-up maintenance task. The clean up will run on a fixed schedule
     * from the time this call is made until the maintenance tasks are stopped.
     * 
     * @param config
     *            The container configuration within which the Atom is running.
     */
    public static void initMaintenanceTasks(final ContainerConfig config) {
        initMaintenanceTasks(config, true);
    }
    
    /**
     * Statically initilizes the Custom Library clean-up maintenance task. The clean up will run on a fixed schedule
     * from the time this call is made until the maintenance tasks are stopped.
     * 
     * @param config
     *            The container configuration within which the Atom is running.
     * @param isHead
     *            true if the shared userlib directory should be cleaned up as well
     */
    public static void initMaintenanceTasks(final ContainerConfig config, final boolean isHead) {
        Scheduler.getInstance(config).addScheduleGroup(new ScheduleGroup(CUSTOM_LIBRARY_CLEANUP_GROUP, null, true)
                .addEntry(new ScheduleEntry(new Runnable() {
            
            private final AtomicBoolean _isRunning = new AtomicBoolean(false);
            
            @Override
            public void run() {
                // The single Runnable instance keeps one flag, so a scheduled run that overlaps
                // one still in progress is skipped rather than queued.
                if (!_isRunning.compareAndSet(false, true)) {
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.fine("Not running new cleanup task since the previous run has not completed yet.");
                    }
                    return;
                }
                
                try {
                    runCleanUpJobs(config, isHead);
                } finally {
                    // The flag is cleared in finally, so an exception in one run does not block
                    // later runs.
                    _isRunning.set(false);
                }
            }
        }, CLEANUP_SCHEDULE)));
        
    }
    
    public static void stopMaintenanceTasks(final ContainerConfig config) {
        Scheduler.getInstance(config).removeScheduleGroup(CUSTOM_LIBRARY_CLEANUP_GROUP, null);
    }
    
    public static CustomLibraryManager getInstance(final AccountConfig accountConfig) {
        return (CustomLibraryManager) accountConfig.getService(SERVICE_NAME);
    }
    
    /**
     * The context is created lazily, once, under the class lock.
     */
    private synchronized static JAXBContext getClJaxbContext() {
        if (CL_JAXB_CONTEXT == null) {
            CL_JAXB_CONTEXT = JAXBContexts.getStaticContext("com.elsatia.model.platform:com.elsatia.model."
                    + ComponentType.CUSTOM_LIBRARY.getType());
        }
        return CL_JAXB_CONTEXT;
    }

    public void addListener(final Listener listener) {
        _listeners.add(listener);
    }
    
    public void removeListener(final Listener listener) {
        _listeners.remove(listener);
    }
    
    /**
     * Deploys a Custom Library component with the given id. This method will download the component file to the
     * given component file and update the jar files under the userlib directory.
     * 
     * @param componentId
     *            The id of the Custom Library.
     * @param version
     *            The version of the Custom Library.
     * @param directory
     *            The component path directory for the component.
     * @param componentFile
     *            The file the component xml is written to.
     * @throws Exception
     *             If there was an error.
     * @return The refresh meta information for this deploy, or null if there was nothing to deploy.
     */
    public CustomLibraryRefreshMetaInfo deployCustomLibrary(String componentId, Integer version,
            String directory, File componentFile) throws Exception {                
        CustomLibraryRefreshMetaInfo meta;
        // The lock covers reading the old descriptor, downloading, writing jars and updating the
        // ignored list. Cleanup takes the same monitor, so it never deletes jars while a deploy or
        // undeploy is in progress.
        synchronized (this) {
            // load the library from disk before downloading the new version so we know which jar files should be deleted
            CustomLibrary currentVersion = componentFile.exists() ? (CustomLibrary) loadCustomLibrary(componentFile)
                    .getObject().getXmlData() : null;
            
            FileUtil.ensureParentDir(componentFile);
            
            // download the component xml file
            ComponentUtil.downloadComponent(componentId, version, componentFile, _accountConfig);
            
            CustomLibrary newVersion = (CustomLibrary) loadCustomLibrary(componentFile).getObject().getXmlData();
            if (newVersion == null) {
                LOG.log(Level.WARNING, "Request to deploy a null custom library: {0}", componentId);
            }
            
            // The manager starts with the old jars that no other library of this type still uses.
            // Each deployFile below takes its file back out, so only jars dropped by the new
            // version stay as undeploy files.
            FileManager manager = new FileManager(
                    detectFilesForUndeploy(componentId, directory, currentVersion));
            
            // If newVersion is null but currentVersion is not, the method carries on and every
            // remaining old jar is undeployed. The meta type is then taken from currentVersion.
            if (newVersion == null && currentVersion == null) {
                // nothing to deploy or undeploy
                return null;
            }
            
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Deploying custom library: " + componentId);
            }
            
            // DEPLOY FILES
            if (newVersion != null) {
                for (CustomJar jar : newVersion.getFiles()) {
                    // check for files with this name in the userlib folder
                    // there are several scenarios at this point:
                    // 1. There is no file in the folder, download it
                    // 2. There is a file with the same name, but different content
                    // * This would happen if there is another Custom Library with
                    // the same file name in its deployment list
                    // * In this case the jar is written under a unique name with the jar guid appended
                    // 3. There is a file with the same name and same content - mark as deployed.
                    // Files are not deleted here; undeployed files are added to the ignored jars list instead.

                    List<File> possibleNewFiles = getCandidateDestinationJarFiles(jar, newVersion.getType(),
                            newVersion.getConnectorType());
                    
                    // filenames are as follows:
                    // 1-the actual file name without the appended guid
                    // 2-the file name with the appended guid
                    File originalName = possibleNewFiles.get(0);
                    File uniqueName = possibleNewFiles.get(1);
                    // If the plain name is free, it is used. If it holds different bytes, the
                    // guid-suffixed name is downloaded. If it holds identical bytes, it is reused
                    // without downloading.
                    if (!originalName.exists()) {
                        // #1 - new
                        manager.deployFile(originalName);
                        doDownload(jar, originalName);
                    } else {
                        if (!isSameContent(originalName, jar)) {
                            // #2
                            // we are going to write out the name with the jar guid appended to it.
                            manager.deployFile(uniqueName);
                            doDownload(jar, uniqueName);
                        } else {
                            manager.deployFile(originalName);
                        }
                    }
                }
            }
            
            // merge the files list together
            Set<File> filesToCopy = new HashSet<File>();
            filesToCopy.addAll(manager.getDeployFiles());
            
            // At least one version is non-null here, because the both-null case returned earlier.
            meta = new CustomLibraryRefreshMetaInfo(newVersion != null ? newVersion.getType() : currentVersion
                    .getType(), newVersion != null ? newVersion.getConnectorType() : currentVersion.getConnectorType(),
                    _accountConfig, filesToCopy);
            
            // update the black list files
            File ignoredJarsFile = getIgnoredJarsBlacklistFile(meta.getDeploymentType(), meta.getConnectorType());
            updateDelayDeleteFiles(ignoredJarsFile, manager.getUndeployFiles(), manager.getDeployFiles());
            
            // The ignored list goes out with the jars only when it exists on disk.
            if (FileUtil.isReadableFile(ignoredJarsFile)) {
                filesToCopy.add(ignoredJarsFile);
            }
            
            if (_accountConfig.getContainerConfig().isContainerUsingLocalJarDir()) {
                copyLocalCustomLibraries(meta.getDeploymentType(), filesToCopy);
            }

        }
        
        // notify listeners
        notifyRefresh(meta);
        return meta;
    }
    
    public void copyLocalCustomLibraries(LibraryDeploymentType type, Set<File> updateLibFiles) throws IOException {

        File accountLocalUserLib = _accountConfig.getLocalUserLibDirectory();
        FileUtil.ensureDir(accountLocalUserLib);
        if (FileUtil.isReadableDirectory(accountLocalUserLib)) {
            for (File customJar : updateLibFiles) {
                File parentDir = customJar.getParentFile();
                // GENERAL jars are copied flat into the local userlib. Others keep their parent
                // folder name, for example userlib/script/a.jar becomes
                // <localUserLib>/script/a.jar.
                if (type == LibraryDeploymentType.GENERAL) {
                    FileUtil.copy(customJar, new File(accountLocalUserLib, customJar.getName()));
                } else {
                    File parentLocalDir = FileUtil.makePath(accountLocalUserLib, parentDir.getName());
                    FileUtil.ensureDir(parentLocalDir);
                    FileUtil.copy(customJar, new File(parentLocalDir, customJar.getName()));
                }
            }
        }
    }
    
    /**
     * Un-deploy a Custom Library component with the given id. This method will update the directory containing ignored
     * jar file list. undeployed jar files will not be deleted from userlib folder
     * 
     * @param componentId
     *            The id of the Custom Library.
     * @param directory
     *            The component path directory for the component.
     * @param componentFile
     *            The component xml file of the deployed Custom Library.
     * @throws IOException
     *             If there was an error.
     * @return The refresh meta information for this undeploy, or null if there was nothing to undeploy.
     */
    public CustomLibraryRefreshMetaInfo unDeployCustomLibrary(String componentId, String directory,
            File componentFile) throws IOException {
        CustomLibraryRefreshMetaInfo meta;
        
        synchronized (this) {
            // load the library from disk so we know which jar files should be deleted
            CustomLibrary currentVersion = componentFile.exists() ? (CustomLibrary) loadCustomLibrary(componentFile)
                    .getObject().getXmlData() : null;
            
            if (currentVersion == null) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Un-deploying a custom library with empty component xml: " + componentId);
                }
                return null;
            }
            
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Un-deploying custom library: " + componentId);
            }

            File ignoredJarsFile = getIgnoredJarsBlacklistFile(currentVersion.getType(),
                    currentVersion.getConnectorType());
            
            // files to be copied
            Set<File> filesToCopy = new HashSet<File>();
            
            // update delay delete files
            updateDelayDeleteFiles(ignoredJarsFile, detectFilesForUndeploy(componentId, directory, currentVersion),
                    null);
            
            // remove the component file after we are finished with it
            FileUtil.deleteQuietly(componentFile);
            
            // add black list file into the list of files to be copied
            if (FileUtil.isReadableFile(ignoredJarsFile)) {
                filesToCopy.add(ignoredJarsFile);
            }
            meta = new CustomLibraryRefreshMetaInfo(currentVersion.getType(), currentVersion.getConnectorType(),
                    _accountConfig, filesToCopy);
            
            if (_accountConfig.getContainerConfig().isContainerUsingLocalJarDir()) {
                // Here only the ignored list is copied, which keeps the local directory's cleanup
                // list in step with userlib.
                copyLocalCustomLibraries(meta.getDeploymentType(), filesToCopy);
            }
            
        }
        
        // notify listeners
        notifyRefresh(meta);
        return meta;
    }
    
    /**
     * Listeners run on the caller's thread after the manager lock is released. An exception from
     * one listener propagates and the later listeners are not called.
     */
    public void notifyRefresh(CustomLibraryRefreshMetaInfo meta) {
        for (Listener listener : _listeners) {
            listener.customLibraryRefreshed(meta);
        }
    }
    
    private static boolean isSameContent(File actualFile, CustomJar customJar) {
        // The length is checked first, so the MD5 is computed only when the sizes agree.
        return actualFile.length() == customJar.getSize().longValue()
                && DigestUtil.generateMD5ForFile(actualFile, "").equals(customJar.getMd5());
    }
    
    private Set<File> detectFilesForUndeploy(final String componentId, final String directory,
            final CustomLibrary currentVersion) {
        if (currentVersion == null) {
            return Collections.emptySet();
        }
        
        // A library with no files has nothing to release, so the directory scan is skipped.
        if (CollectionUtil.isEmpty(currentVersion.getFiles())) {
            return Collections.emptySet();
        }
        
        Set<CustomJar> unDeployedFiles = new HashSet<CustomJar>();
        unDeployedFiles.addAll(currentVersion.getFiles());
        
        // load all custom library definitions to find out if there are files used by others
        Map<String, CustomLibrary> customLibraryIndex = loadAllCustomLibrariesWithType(
                _accountConfig.toComponentDirectoryFile(directory), currentVersion.getType());
        
        // remove this instances out of the index
        customLibraryIndex.remove(componentId);
        
        return checkFilesForUndeploy(unDeployedFiles,
                buildListOfCurrentJarFiles(customLibraryIndex, currentVersion), currentVersion);
    }
    
    /**
     * Create a list of files that can be undeployed.
     * 
     * @param jarsToUndeploy
     *            list of jar files from the custom library component descriptor to undeploy.
     * @param jarsStillHasReferences
     *            list of jars that are still being used by other custom library components of the same type.
     * @param currentVersion
     *            The current deployed version of the custom library with the files to undeploy.
     * @return The files that can be undeployed.
     */
    private Set<File> checkFilesForUndeploy(Set<CustomJar> jarsToUndeploy, Set<CustomJar> jarsStillHasReferences,
            CustomLibrary currentVersion) {
        // This relies on CustomJar equality. Any jar also listed by another library of the same
        // type is kept.
        jarsToUndeploy.removeAll(jarsStillHasReferences);
        
        Set<String> originalNamesStillInNeed = new HashSet<String>();
        for (CustomJar jar : jarsStillHasReferences) {
            originalNamesStillInNeed.add(jar.getName());
        }
        
        Set<File> filesToUndeployed = new HashSet<File>();
        for (CustomJar undeployJar : jarsToUndeploy) {
            List<File> files = getCandidateDestinationJarFiles(undeployJar, currentVersion.getType(),
                    currentVersion.getConnectorType());
            
            File originalFile = files.get(0);
            File uniqueFile = files.get(1);
            
            // A guid-suffixed file belongs only to this jar, so it is always released. A
            // plain-named file is released only when no other library of this type uses that name
            // and its size and MD5 still match this jar.
            if (uniqueFile.exists()) {
                // if the entire file name exists this particular jar is CURRENTLY deployed
                // this is the normal case
                filesToUndeployed.add(uniqueFile);
            } else {
                // check to see if there is not another file that is currently using us...
                // only delete files that have no references.
                if (!originalNamesStillInNeed.contains(undeployJar.getName()) && originalFile.exists()
                        && isSameContent(originalFile, undeployJar)) {
                    filesToUndeployed.add(originalFile);
                }
            }
        }
        return filesToUndeployed;
    }
    
    private static Set<CustomJar> buildListOfCurrentJarFiles(Map<String, CustomLibrary> customLibraryIndex,
            CustomLibrary currentVersion) {
        Set<CustomJar> files = new HashSet<CustomJar>();
        for (Map.Entry<String, CustomLibrary> entry : customLibraryIndex.entrySet()) {
            if (entry.getValue().getType() == currentVersion.getType()) {
                files.addAll(entry.getValue().getFiles());
            }
        }
        return files;
    }
    
    
    private static Map<String, CustomLibrary> loadAllCustomLibrariesWithType(final File directory,
            final LibraryDeploymentType type) {
        Map<String, CustomLibrary> customLibraries = new HashMap<String, CustomLibrary>();
        // try-with-resources closes the directory stream even if parsing a descriptor throws.
        try (QuietDirectoryStream<File> files = FileUtil7.listFiles(directory, FileUtil.filterBySuffix(".xml"), LOG)) {
            for (File file : files) {
                Component comp = loadCustomLibrary(file);
                // A descriptor that cannot be parsed throws IllegalStateException from
                // loadCustomLibrary and ends the whole scan.
                CustomLibrary cl = comp.getObject() != null ? (CustomLibrary) comp.getObject().getXmlData() : null;
                if (cl != null && type == cl.getType()) {
                    customLibraries.put(comp.getId(), cl);
                }
            }
        }
        return customLibraries;
    }
    
    private static Component loadCustomLibrary(File file) {
        try {
            return (Component) JAXBUtil.unmarshal(getClJaxbContext(), file);
        } catch (JAXBException e) {
            throw new IllegalStateException("Unable to load custom library component from " + file.getAbsolutePath(), e);
        }
    }
    
    
    
    private File getIgnoredJarsBlacklistFile(LibraryDeploymentType type, String connectorType) {
        return FileUtil.makePath(getDeployDirectory(type, connectorType), IGNORED_JARS_FILE);
    }
    
    /**
     * Returns a list of file names that could be used to write this custom jar.
     * 
     * @param jar
     *            The Custom Library jar to deploy.
     * @param type
     *            The type of Custom Library.
     * @param connectorType
     *            Optional connector type if this is a {@link LibraryDeploymentType#CONNECTOR} type library.
     * @return A list of possible file names.
     */
    private List<File> getCandidateDestinationJarFiles(CustomJar jar, LibraryDeploymentType type, String connectorType) {
        List<File> files = new ArrayList<File>();
        File originalName = getDeployJarFile(jar, type, connectorType);
        files.add(originalName);
        files.add(getUniqueFilename(originalName, jar.getGuid()));
        return files;
    }
    
    /**
     * The guid goes between the base name and the extension, for example userlib/foo.jar with guid
     * abc becomes userlib/foo_abc.jar. The extension part must carry its own dot, because none is
     * added here.
     */
    private static File getUniqueFilename(File originalFile, String guid) {
        // we insert the guid just before the extension
        String[] nameAndExtension = FileUtil.getFilenameAndExtension(originalFile.getAbsolutePath()); // it better be
                                                                                                     // *.jar also
        return new File(nameAndExtension[0] + NAME_SEPARATOR + guid + nameAndExtension[1]);
        
    }
    
    private File getDeployJarFile(CustomJar jar, LibraryDeploymentType type, String connectorType) {
        return FileUtil.makePath(getDeployDirectory(type, connectorType), jar.getName());
    }
    
    /**
     * GENERAL maps to userlib, SCRIPTING to userlib/script, and CONNECTOR to
     * userlib/<connectorType>. A CONNECTOR with a blank connector type, or any other type, throws
     * IllegalArgumentException.
     */
    private File getDeployDirectory(LibraryDeploymentType type, String connectorType) {
        File userLib = _accountConfig.getUserLibDirectory();
        
        if (type == LibraryDeploymentType.GENERAL) {
            return userLib;
        } else if (type == LibraryDeploymentType.SCRIPTING) {
            return FileUtil.makePath(userLib, SCRIPT_CL_DIR);
        } else if (type == LibraryDeploymentType.CONNECTOR && !StringUtil.isBlank(connectorType)) {
            return FileUtil.makePath(userLib, connectorType);
        } else {
            throw new IllegalArgumentException("Could not determine deployment location for this deployment type: "
                    + type);
        }
    }
    
    /**
     * Downloads a Custom Library Jar file.
     * 
     * @param jar
     *            The jar to download.
     * @param outputFile
     *            The file to write the jar in to.
     * @throws IOException
     *             If there was an error downloading the file.
     */
    private void doDownload(final CustomJar jar, final File outputFile) throws IOException {
        try {
            // A failure that outlasts MEDIUM_RETRY is reported as an IOException naming the jar.
            new Retryable<Void>(ContainerConfig.MEDIUM_RETRY) {
                
                @Override
                protected Void execute() throws Exception {
                    downloadJarFile(jar, outputFile, _accountConfig);
                    return null;
                }
            }.call();
        } catch (RetryException e) {
            throw new IOException("Could not download jar file: " + jar.getName(), e);
        }
    }
    
    private static void downloadJarFile(final CustomJar customJar, final File jarFile,
            final AccountConfig accountConfig) throws IOException {
        final ContainerConfig config = accountConfig.getContainerConfig();
        Client client = RequestUtil.newClient();
        String customJarUrl = URLUtil.makeUrlString(accountConfig.getContainerAccountUrl(), CUSTOM_LIBRARY_SEGMENT,
                customJar.getGuid());
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Downloading custom jar file: " + customJar.getName() + " from " + customJarUrl);
        }
        Response response = client.handle(RequestUtil.formatRequest(Method.GET, customJarUrl, config));
        
        // A missing jar (404) is logged and skipped without an exception, so Retryable does not
        // retry it and the deploy goes on. The caller has already recorded the target file as
        // deployed before this download starts.
        if (Status.CLIENT_ERROR_NOT_FOUND.equals(response.getStatus())) {
            LOG.log(
                    Level.WARNING,
                    "Custom jar file: {0} does not exist on {1}. Skipping this file.",
                    new Object[] { customJar.getName(), customJarUrl });
            return;
        } else if (!response.getStatus().isSuccess()) {
            throw new IOException("Unable to download custom jar file: " + ResponseUtil.getMessage(response));
        }
        Representation repr = response.getEntity();
        
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Writing custom jar file to " + jarFile);
        }
        
        FileUtil.ensureDir(jarFile.getParentFile());
        AtomicFileOutputStream fos = null;
        try {
            // The jar is written through an atomic stream, and closeComplete is reached only after
            // the checksum has matched. On a mismatch or any other exception, only closeQuietly in
            // the finally block runs.
            fos = new AtomicFileOutputStream(jarFile, true);
            
            // make sure we get the correct checksum type, if it is null default to md5
            String checksum = customJar.getChecksum();
            ChecksumAlgorithm checksumType = customJar.getChecksumType();
            // With no checksum type, MD5 is used and the expected value comes from getMd5, not
            // getChecksum. The comparison below is an exact string match against byte2hex output.
            if (checksumType == null) {
                checksumType = ChecksumAlgorithm.MD_5;
                checksum = customJar.getMd5();
            }
            
            String calculatedChecksum = StringUtil.byte2hex(StreamUtil.copyWithDigest(repr.getStream(), fos,
                    checksumType.value()));
            
            // The stream is flushed before the checksum check, so the whole body has been written
            // when the result is judged.
            fos.flush();
            if (!calculatedChecksum.equals(checksum)) {
                throw new IllegalStateException(String.format(
                        "Downloaded custom jar file: %s has mismatched content. Expected checksum: %s. "
                                + "Downloaded checksum: %s", customJar.getName(), checksum, calculatedChecksum));
            }
            fos.closeComplete();
        } finally {
            IOUtil.closeQuietly(fos);
        }
    }
    
    @Override
    public String getName() {
        return SERVICE_NAME;
    }
    
    @Override
    public void stop() {
    }
    
    /**
     * Updating delay delete list from un-deploy files and deploy files.
     * 
     * @param ignoredBlackListFile
     *            The file that has the list of file we attempt to delete but failed at some point.
     * @param undeployedFiles
     *            The list of file we are trying to removed or attempt to remove again.
     * @param deployedFiles
     *            The list of file we currently deploy, to remove these from black listed file to avoid deleting later.
     */
    private static void updateDelayDeleteFiles(File ignoredBlackListFile, Set<File> undeployedFiles,
            Set<File> deployedFiles) {
        try {
            Set<String> currentList = loadFromFile(ignoredBlackListFile);
            boolean hasUpdate = false;
            
            // add un-deploy files to the list if they exist and not found in existing list
            if (!CollectionUtil.isEmpty(undeployedFiles)) {
                for (File file : undeployedFiles) {
                    // Only files that still exist are added, thanks to the short-circuit. Only
                    // bare names are stored, so each list applies to the directory it lives in.
                    hasUpdate |= file.exists() && currentList.add(file.getName());
                }
            }
            
            // remove deploy files from delay delete list
            if (!CollectionUtil.isEmpty(deployedFiles)) {
                for (File file : deployedFiles) {
                    // Names being deployed again are taken off the list, so cleanup will not
                    // delete a jar that is back in use.
                    hasUpdate |= currentList.remove(file.getName());
                }
            }
            
            // The file is rewritten only when the set changed, which avoids touching it on every
            // call.
            if (hasUpdate) {
                saveToFile(currentList, ignoredBlackListFile);
            }
        } catch (IOException e) {
            // An IOException here escapes deploy or undeploy as an IllegalStateException. Jars
            // already downloaded stay on disk.
            throw new IllegalStateException("Unable to update ignored files for later delete to : "
                    + ignoredBlackListFile.getAbsolutePath(), e);
        }
    }
    
    /**
     * Helper method to attempt all un deployed files again. this method only try-to-delete files on a best effort
     */
    private synchronized void removeUnDeployedFiles() {
        deleteUnDeployedFiles(_accountConfig.getUserLibDirectory());
    }
    
    private synchronized void removeUnDeployedLocalFiles() {
        deleteUnDeployedFiles(_accountConfig.getLocalUserLibDirectory());
    }
    
    private void deleteUnDeployedFiles(File userLibDir) {
        if (!FileUtil.isReadableDirectory(userLibDir)) {
            return;
        }
        
        try {
            // Every directory in the tree is visited, including the script and connector
            // subfolders, and each one reads and rewrites its own ignored_jars.txt.
            FileUtil7.walkFileTree(userLibDir, new BaseFileVisitor() {
                
                @Override
                public FileVisitResult preVisitDirectory(File dir) throws IOException {
                    File ignoredJarsFile = FileUtil.makePath(dir, IGNORED_JARS_FILE);
                    Set<String> currentList = loadFromFile(ignoredJarsFile);
                    boolean hasUpdate = false;
                    
                    // The explicit iterator allows removal while looping. A name whose delete
                    // fails stays listed and is retried on the next scheduled run.
                    for (Iterator<String> it = currentList.iterator(); it.hasNext();) {
                        String filename = it.next();
                        File f = FileUtil.makePath(dir, filename);
                        
                        if (f.exists()) {
                            if (!f.delete()) {
                                LOG.warning("Unable to remove un-deployed jar file: " + filename);
                                continue;
                            }
                        }
                        
                        // file is deleted or not exist
                        it.remove();
                        hasUpdate = true;
                    }
                    
                    if (hasUpdate) {
                        saveToFile(currentList, ignoredJarsFile);
                    }
                    return FileVisitResult.CONTINUE;
                }
            }, LOG);
        } catch (IOException e) {
            LogUtil.warning(LOG,
                    "Error occurred when cleaning up jar black list files for: " + userLibDir.getAbsolutePath(), e);
        }
    }
    
    /**
     * Deletes un-deployed jar files listed in the ignored jars files for all ready accounts.
     * 
     * @param config
     *            The configuration to run over.
     * @param isHead
     *            true if the shared userlib directory should be cleaned up as well
     */
    public static void runCleanUpJobs(ContainerConfig config, boolean isHead) {
        // Only READY accounts without a registered manager are skipped. isHead controls the shared
        // userlib, while the local jar dir is cleaned whenever the container uses one.
        for (AccountConfig account : config.getContainerAccounts(ContainerConfig.AccountState.READY)) {
            CustomLibraryManager clMgr = CustomLibraryManager.getInstance(account);
            if (clMgr != null) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Cleanup un-deployed jar files for account: " + account.getAccountId());
                }

                if (isHead) {
                    clMgr.removeUnDeployedFiles();
                }
                if (config.isContainerUsingLocalJarDir()) {
                    clMgr.removeUnDeployedLocalFiles();
                }
            }
        }
    }
    
    /**
     * Load the delay delete jar file, if this file do not exists, the result set is an empty set.
     * 
     * @param ignoredJarsFile
     *            The file that has delay delete file names.
     * @return A set of file names which should be deleted when possible.
     * @throws IOException
     *             If the file exists but can not be read.
     */
    private static Set<String> loadFromFile(File ignoredJarsFile) throws IOException {
        Set<String> files = new HashSet<String>();
        // A missing file gives an empty set. Blank lines are trimmed away and duplicate names
        // collapse.
        if (!ignoredJarsFile.exists()) {
            return files;
        }
        
        for (String name : Files.readAllLines(ignoredJarsFile.toPath(), StandardCharsets.UTF_8)) {
            String trimmedName = StringUtil.trimToNull(name);
            if (trimmedName != null) {
                files.add(trimmedName);
            }
        }
        return files;
    }
    
    /**
     * Write the file names to ignored jar file.
     * 
     * @param filesToRemove
     *            A set of file names that should be removed when possible.
     * @param ignoredJarsFile
     *            The file that has names to be deleted.
     * @throws IOException
     *             If the file cannot be written.
     */
    private static void saveToFile(Set<String> filesToRemove, File ignoredJarsFile) throws IOException {
        AtomicFileOutputStream fos = null;
        OutputStreamWriter outWriter = null;
        BufferedWriter bf = null;
        try {
            FileUtil.ensureDir(ignoredJarsFile.getParentFile());
    
            // The write is atomic, and the writer chain is flushed before closeComplete so the
            // whole list lands in the file.
            fos = new AtomicFileOutputStream(ignoredJarsFile, true);
            outWriter = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
            bf = new BufferedWriter(outWriter);
    
            for (String filename : filesToRemove) {
                bf.write(filename);
                bf.newLine();
            }
    
            bf.flush();
            outWriter.flush();
            fos.flush();
            fos.closeComplete();
            
        } finally {
            IOUtil.closeQuietly(bf, outWriter, fos);
        }
    }
    
    /**
     * Utility method to return a file filter which match the file entry in the blacklist file.
     * 
     * @param dir
     *            The custom library deployed folder, we need to compare it with the dir in the blacklist file.
     * @return The jar file filter that doesn't include jars in the black list.
     */
    public static FileFilter getJarBlackListFileFilter(File dir) {
        // extract black listed jars from the folder that matching jars folder.
        final File jarBlackListFile = FileUtil.makePath(dir, IGNORED_JARS_FILE);
        Set<String> files;
        try {
            files = loadFromFile(jarBlackListFile);
        } catch (IOException e) {
            LogUtil.warning(LOG, "Could not load jar black list from: " + jarBlackListFile.getAbsolutePath(), e);
            // If the list cannot be read, nothing is filtered beyond the .jar suffix.
            return JAR_FILE_FILTER;
        }
        
        if (CollectionUtil.isEmpty(files)) {
            // no black listed jars found, return only jar files
            return JAR_FILE_FILTER;
        } else {
            return FileUtil.matchAllFilter(JAR_FILE_FILTER, new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // A jar is rejected only when its name is listed and it sits directly in dir.
                    // A jar with the same name in a subfolder is still accepted.
                    return !files.contains(pathname.getName()) || !ObjectUtil.equals(dir, pathname.getParentFile());
                }
            });
        }
    }
    
    /**
     * This tracks the files kept by a deploy and the old files released by it. A file marked
     * deployed is always removed from the released set.
     */
    private static class FileManager {
        private final Set<File> _undeployedFiles;
        private final Set<File> _deployedFiles = new HashSet<File>();
        
        FileManager(Set<File> undeployedFiles) {
            _undeployedFiles = undeployedFiles;
        }
        
        void deployFile(File fileToDeploy) {
            _deployedFiles.add(fileToDeploy);
            _undeployedFiles.remove(fileToDeploy);
        }
        
        Set<File> getUndeployFiles() {
            return _undeployedFiles;
        }
        
        Set<File> getDeployFiles() {
            return _deployedFiles;
        }
        
    }
    
}
