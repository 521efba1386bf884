/*
 * Provides one account-level purge task that removes aged generic component XML files from an
 * account's component directory. getPurgeTasks wraps purgeGenericComponents in an
 * AccountPurgeTask. That method lists the .xml files and takes each component id from the file
 * name. It uses shouldPurge to check the modification time against the cutoff and to exclude
 * certificate types. It then deletes the selected components through the ComponentFactory and
 * removes their files.
 */
package com.elsatia.component.purge;

import com.elsatia.component.ComponentFactory;
import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.model.platform.Component;
import com.elsatia.model.platform.ComponentType;
import com.elsatia.purge.AccountPurgeTask;
import com.elsatia.purge.PurgeContext;
import com.elsatia.purge.PurgeLimits;
import com.elsatia.purge.PurgeTaskProvider;
import com.elsatia.util.FileUtil;
import com.elsatia.util.FileUtil7;
import com.elsatia.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides component purge tasks
 *
 */
public class ComponentPurgeTasks implements PurgeTaskProvider {

    private static final Logger LOG = LogUtil.getLogger(ComponentPurgeTasks.class);

    @Override
    public PurgeTasks getPurgeTasks(ContainerConfig containerConfig) throws Exception {
        // The anonymous task ignores the PurgeContext; only the limits and account config reach
        // the purge logic.
        List<AccountPurgeTask> accountPurgeTasks = Arrays.<AccountPurgeTask> asList(
                new AccountPurgeTask() {
                    @Override
                    public void purge(PurgeLimits limits, AccountConfig accountConfig, PurgeContext purgeContext) {
                        purgeGenericComponents(limits, accountConfig);
                    }
                });
        // Only the account-task argument of PurgeTasks is filled; the other three are passed as
        // null.
        return new PurgeTasks(null, accountPurgeTasks, null, null);
    }

    private static void purgeGenericComponents(PurgeLimits limits, AccountConfig accountConfig) {
        // When component purging is disabled in the limits, the directory is not even listed.
        if (limits.isComponentPurgeEnabled()) {
            ComponentFactory componentFactory = ComponentFactory.getInstance(accountConfig);
            long cutoff = limits.getComponentCutoffTime();
            // Ids and files are gathered during the scan and deleted together afterwards; the set
            // also absorbs any duplicate id.
            Set<String> deletedComponents = new HashSet<>();
            List<File> deletedFiles = new ArrayList<>();
            String componentDirectory = accountConfig.getComponentDirectory();
            for (File componentXml : FileUtil.listFiles(accountConfig.toComponentDirectoryFile(componentDirectory),
                    FileUtil.filterBySuffix(".xml"))) {
                String componentId = getComponentId(componentXml);
                try {
                    if (shouldPurge(componentFactory, componentId, componentXml, componentDirectory, cutoff)) {
                        deletedComponents.add(componentId);
                        deletedFiles.add(componentXml);
                    }
                } catch (IOException e) {
                    LogUtil.warnDebug(LOG, "Error purging component file", e);
                }
            }
            // With no candidates, neither the factory deletion nor the file deletion runs.
            if (!deletedComponents.isEmpty()) {
                LOG.log(Level.INFO, "PURGE: Purging {0} generic components from Account {1}", new Object[] {
                        deletedComponents.size(), accountConfig });
                // Components are removed through the factory first, then their XML files are
                // deleted from disk.
                componentFactory.deleteComponents(deletedComponents, componentDirectory);
                FileUtil.deleteQuietly(deletedFiles.toArray(new File[deletedFiles.size()]));
            }
        }
    }

    private static boolean shouldPurge(ComponentFactory componentFactory, String componentId, File componentXml,
            String componentDirectory, long cutoff) throws IOException {
        BasicFileAttributes attributes = FileUtil7.readAttributes(componentXml);
        // A directory whose name ends in .xml passes the listing filter but is rejected here by
        // isDirectory.
        if (PurgeLimits.shouldPurge(attributes.lastModifiedTime().toMillis(), cutoff) && !attributes.isDirectory()) {
            // certificate components are never purged
            Component component = componentFactory.getComponent(componentId, componentDirectory);
            // The component is loaded only for aged files, to read its type; certificate and PGP
            // certificate components return false and are kept.
            return !ComponentType.CERTIFICATE.matchesType(component)
                    && !ComponentType.PGPCERTIFICATE.matchesType(component);
        }
        return false;
    }

    private static String getComponentId(File componentXml) {
        String name = componentXml.getName();
        // Removes the four-character suffix, so "orders.xml" gives "orders"; this relies on the
        // listing filter passing only names ending in .xml.
        return name.substring(0, name.length() - ".xml".length());
    }
}
