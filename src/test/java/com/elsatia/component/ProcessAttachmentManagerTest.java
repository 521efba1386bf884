/*
 * Tests for ProcessAttachmentManager, which marks a process as attached by keeping a regular file
 * named after the process id in the account's process directory. That file holds Java Properties,
 * such as deploymentGuid and any names passed to updateProcessAttachmentProperty. The manager is
 * also exposed over JMX once registered. The static getters read a process's file given only the
 * account, so they work whether or not a manager is registered.
 */
package com.elsatia.component;

import static org.junit.jupiter.api.Assertions.*;

import com.elsatia.container.config.AccountConfig;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessAttachmentManagerTest {

    /**
     * JMX operation signature for the single String parameter that isProcessAttached and
     * detachProcess take.
     */
    private static final String[] SIG = {String.class.getName()};

    @TempDir
    File dir;

    @Test
    void attachesListsDetachesAndDescribesAlsoOverJmx() throws Exception {
        AccountConfig account = TestAccounts.newAccount(dir);
        ProcessAttachmentManager manager = new ProcessAttachmentManager(account).registerInstance();
        assertSame(manager, ProcessAttachmentManager.getInstance(account));
        manager.attachProcess("p1");
        manager.attachProcess("p2");
        // Attaching creates a regular file named after the process id.
        assertTrue(new File(account.getProcessDirectory(), "p1").isFile());
        assertEquals(Set.of("p1", "p2"), new HashSet<>(manager.getAttachedProcesses()));
        manager.detachProcess("p1");
        assertFalse(manager.isProcessAttached("p1"));

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = account.getServiceRegistry().getObjectName(ProcessAttachmentManager.SERVICE_NAME);
        // Over JMX the AttachedProcesses attribute arrives as a String array, and operations need
        // the explicit signature.
        assertArrayEquals(new String[] {"p2"}, (String[]) server.getAttribute(name, "AttachedProcesses"));
        assertEquals(true, server.invoke(name, "isProcessAttached", new Object[] {"p2"}, SIG));
        server.invoke(name, "detachProcess", new Object[] {"p2"}, SIG);
        assertFalse(manager.isProcessAttached("p2"));
        assertEquals(false, server.invoke(name, "isProcessAttached", new Object[] {"p2"}, SIG));
        assertEquals(List.of(), manager.getAttachedProcesses());
    }

    @Test
    void onlyRegularFilesAreAttachmentsAndReattachKeepsProperties() throws Exception {
        AccountConfig account = TestAccounts.newAccount(dir);
        ProcessAttachmentManager manager = new ProcessAttachmentManager(account).registerInstance();
        assertEquals(List.of(), manager.getAttachedProcesses());
        // Detaching a process that was never attached returns without error.
        manager.detachProcess("none");
        File directory = new File(account.getProcessDirectory(), "d");
        assertTrue(directory.mkdirs());
        // A directory in the process directory isn't counted as an attachment, only regular files
        // are.
        assertFalse(manager.isProcessAttached("d"));
        assertEquals(List.of(), manager.getAttachedProcesses());

        manager.attachProcess("p1");
        manager.updateDeploymentGuid("p1", "g1");
        manager.attachProcess("p1");
        // Attaching p1 again keeps the properties already stored in its file.
        assertEquals("g1", ProcessAttachmentManager.getDeploymentGuid("p1", account));
    }

    @Test
    void storesAttachmentPropertiesInTheAttachmentFile() throws Exception {
        AccountConfig account = TestAccounts.newAccount(dir);
        ProcessAttachmentManager manager = new ProcessAttachmentManager(account);
        manager.attachProcess("p1");
        manager.updateDeploymentGuid("p1", "guid-1");
        manager.updateProcessAttachmentProperty("p1", "v1", "other");
        // p2 isn't attached, so this update neither attaches it nor stores the value.
        manager.updateProcessAttachmentProperty("p2", "v2", "other");
        assertFalse(manager.isProcessAttached("p2"));
        assertNull(ProcessAttachmentManager.getProcessAttachmentProperty("p2", account, "other"));
        // getInstance gives null until registerInstance is called, although reading the deployment
        // guid works without it.
        assertNull(ProcessAttachmentManager.getInstance(account));
        assertEquals("guid-1", ProcessAttachmentManager.getDeploymentGuid("p1", account));

        manager.registerInstance();
        assertEquals("v1", ProcessAttachmentManager.getProcessAttachmentProperty("p1", account, "other"));
        Properties stored = new Properties();
        // Reads the file back with Properties.load to show the guid and the extra property are
        // stored as plain keys in one file.
        try (Reader in = Files.newBufferedReader(new File(account.getProcessDirectory(), "p1").toPath())) {
            stored.load(in);
        }
        assertEquals("guid-1", stored.getProperty("deploymentGuid"));
        assertEquals("v1", stored.getProperty("other"));
        assertEquals(List.of("p1"), manager.getAttachedProcesses());
    }

    @Test
    void unreadableAttachmentFileFailsAfterRetriesWithTheLastCause() throws Exception {
        AccountConfig account = TestAccounts.newAccount(dir);
        ProcessAttachmentManager manager = new ProcessAttachmentManager(account).registerInstance();
        manager.attachProcess("p1");
        File file = new File(account.getProcessDirectory(), "p1");
        Files.writeString(file.toPath(), "deploymentGuid=\\uZZZZ\n");

        // Both the update and the static getter report the parse failure as an IOException whose
        // cause is that IllegalArgumentException.
        IOException e = assertThrows(IOException.class, () -> manager.updateDeploymentGuid("p1", "g2"));
        assertInstanceOf(IllegalArgumentException.class, e.getCause());
        e = assertThrows(IOException.class, () -> ProcessAttachmentManager.getDeploymentGuid("p1", account));
        assertInstanceOf(IllegalArgumentException.class, e.getCause());
        // The failed update leaves the file content exactly as it was.
        assertEquals("deploymentGuid=\\uZZZZ\n", Files.readString(file.toPath()));
    }
}
