/*
 * Checks the account purge task that ComponentPurgeTasks builds for a container. It deletes old
 * component files from the account's component directory and drops them from the registered
 * ComponentFactory. Certificates, PGP certificates, components in another directory, recent files
 * and directories are left in place. Files are back-dated with setLastModified, and the purge runs
 * with a cutoff one day before now.
 */
package com.elsatia.component.purge;

import static org.junit.jupiter.api.Assertions.*;

import com.elsatia.component.ComponentFactory;
import com.elsatia.component.TestAccounts;
import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.purge.AccountPurgeTask;
import com.elsatia.purge.PurgeContext;
import com.elsatia.purge.PurgeLimits;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComponentPurgeTasksTest {

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @TempDir
    File dir;

    @Test
    void purgesOldComponentsButNotCertificates() throws Exception {
        ContainerConfig container = new ContainerConfig();
        AccountConfig account = TestAccounts.newAccount(container, dir);
        ComponentFactory factory = new ComponentFactory(account).registerInstance();
        String componentDirectory = account.getComponentDirectory();
        long now = System.currentTimeMillis();
        File old = TestAccounts.writeComponent(account, componentDirectory, "old", "process", "Old", "<process/>");
        File cert = TestAccounts.writeComponent(account, componentDirectory, "cert", "certificate", "Cert",
                "<Certificate pwEncrypted=\"false\"><Type>PUBLIC</Type></Certificate>");
        File pgp = TestAccounts.writeComponent(account, componentDirectory, "pgp", "pgpcertificate", "Pgp", "<key/>");
        File settings = TestAccounts.writeComponent(account, "settings", "set", "process", "Set", "<process/>");
        File fresh = TestAccounts.writeComponent(account, componentDirectory, "new", "process", "New", "<process/>");
        // Four files get an age of two days, which puts them before the cutoff of now - DAY; "new"
        // keeps its current time, so it is after the cutoff.
        for (File file : List.of(old, cert, pgp, settings)) {
            assertTrue(file.setLastModified(now - 2 * DAY));
        }
        factory.addFactory(componentDirectory);
        // The component is loaded before the purge, so the later null result shows that the purge
        // also drops it from the factory, not only from disk.
        assertNotNull(factory.getComponent("old", componentDirectory));

        // The container yields exactly one account task. With the first PurgeLimits argument
        // false, the old process survives the run.
        List<AccountPurgeTask> tasks = new ComponentPurgeTasks().getPurgeTasks(container).getAccountTasks();
        assertEquals(1, tasks.size());
        tasks.get(0).purge(new PurgeLimits(false, now - DAY), account, new PurgeContext());
        assertTrue(old.exists());
        // The same cutoff with the first argument true deletes the old process file.
        tasks.get(0).purge(new PurgeLimits(true, now - DAY), account, new PurgeContext());

        assertFalse(old.exists());
        assertNull(factory.getComponent("old", componentDirectory));
        assertFalse(factory.searchComponents(null, null, null, componentDirectory).contains("old"));
        // Old certificate and pgpcertificate components, and the old process in the "settings"
        // directory, all stay, as does the recent one.
        assertTrue(cert.exists() && pgp.exists() && settings.exists() && fresh.exists());
        assertEquals(List.of("cert"), factory.searchComponents("certificate", null, null, componentDirectory));
        assertNotNull(factory.getComponent("new", componentDirectory));
    }

    @Test
    void oldDirectoryNamedLikeAComponentStays() throws Exception {
        ContainerConfig container = new ContainerConfig();
        AccountConfig account = TestAccounts.newAccount(container, dir);
        new ComponentFactory(account).registerInstance();
        // A directory whose name ends in .xml, like a component file, and that is older than the
        // cutoff must not be removed with its contents.
        File directory = new File(account.toComponentDirectoryFile(account.getComponentDirectory()), "d.xml");
        assertTrue(new File(directory, "keep").mkdirs());
        assertTrue(directory.setLastModified(System.currentTimeMillis() - 2 * DAY));

        new ComponentPurgeTasks().getPurgeTasks(container).getAccountTasks().get(0)
                .purge(new PurgeLimits(true, System.currentTimeMillis() - DAY), account, new PurgeContext());
        assertTrue(new File(directory, "keep").exists());
    }
}
