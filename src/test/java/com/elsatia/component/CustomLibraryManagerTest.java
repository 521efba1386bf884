/*
 * Tests for CustomLibraryManager, which fetches custom library descriptors and jar files from the
 * platform and places the jars under the account's user lib directories. Each test starts a stub
 * platform server that serves files from a temporary platform directory, points the container at
 * it, and registers the component services for a new account. The deploy helper first writes a
 * descriptor and the jar bytes where the server serves them, then calls deployCustomLibrary; every
 * successful deploy or undeploy adds one event to heard. The tests cover where jars land by
 * library type, name clashes, ignored_jars.txt lists, checksum and missing-jar handling, local jar
 * directories, and the scheduled clean-up of listed jars.
 */
package com.elsatia.component;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.model.customlibrary.LibraryDeploymentType;
import com.elsatia.schedule.Scheduler;
import com.elsatia.stub.PlatformServer;
import com.elsatia.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomLibraryManagerTest {

    @TempDir
    File root;

    private PlatformServer server;
    private ContainerConfig container;
    private AccountConfig account;
    private CustomLibraryManager manager;
    private File platform;
    private File userLib;
    /**
     * Refresh events in arrival order; several asserts pick events by index, so each successful
     * deploy or undeploy must add exactly one.
     */
    private final List<CustomLibraryRefreshMetaInfo> heard = new ArrayList<>();

    @BeforeEach
    void setUp() throws IOException {
        platform = new File(root, "platform");
        platform.mkdirs();
        server = new PlatformServer(platform, 0).start();
        container = new ContainerConfig();
        // The container learns the server address from getBaseUrl after start, so the port chosen
        // for 0 needn't be known in advance.
        container.setPlatformUrl(server.getBaseUrl());
        account = TestAccounts.newAccount(container, new File(root, "accounts"));
        new ComponentFactory(account).registerInstance();
        new ProcessAttachmentManager(account).registerInstance();
        manager = new CustomLibraryManager(account).registerInstance();
        CertificateFactory.getInstance(account);
        ScriptCachingLoadListener.create(account);
        manager.addListener(heard::add);
        userLib = account.getUserLibDirectory();
    }

    @AfterEach
    void tearDown() {
        server.stop();
        // The cleanup schedule belongs to the container's scheduler, so it is stopped here to keep
        // it from outliving the test.
        CustomLibraryManager.stopMaintenanceTasks(container);
    }

    /**
     * Files are served under account/<accountId>/ on the stub server, and parent directories are
     * created so the caller can write at once.
     */
    private File platformFile(String path) {
        File file = new File(platform, "account/" + account.getAccountId() + "/" + path);
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * Stores the bytes where the manager downloads jar <guid> and returns a CustomJar element
     * carrying their MD5 hex and byte length; for content "A" the size is 1.
     */
    private String jar(String name, String guid, String content) throws Exception {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        Files.write(platformFile("customlibrary/" + guid).toPath(), bytes);
        String md5 = StringUtil.byte2hex(MessageDigest.getInstance("MD5").digest(bytes));
        return "<CustomJar name=\"" + name + "\" guid=\"" + guid + "\" md5=\"" + md5 + "\" size=\"" + bytes.length
                + "\"/>";
    }

    private CustomLibraryRefreshMetaInfo deploy(String id, int version, String type, String jars) throws Exception {
        // A type such as CONNECTOR:sftp becomes type="CONNECTOR" connectorType="sftp" through the
        // replace, while GENERAL and SCRIPTING pass through unchanged.
        String object = "<CustomLibrary type=\"" + type.replace(":", "\" connectorType=\"") + "\">" + jars
                + "</CustomLibrary>";
        Files.write(platformFile("component/" + id + "/" + version).toPath(),
                TestAccounts.componentXml(id, "customlibrary", id, object).getBytes(StandardCharsets.UTF_8));
        // The descriptor is served at component/<id>/<version>, and its local copy goes to the
        // file ComponentUtil maps for the id.
        return manager.deployCustomLibrary(id, version, account.getComponentDirectory(), descriptor(id));
    }

    private File descriptor(String id) {
        return ComponentUtil.toComponentFile(account.getComponentDirectory(), id, account);
    }

    private static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    private static Set<String> ignored(File dir) throws IOException {
        return new HashSet<>(Files.readAllLines(new File(dir, "ignored_jars.txt").toPath()));
    }

    @Test
    void deploysGeneralScriptingAndConnectorLibraries() throws Exception {
        CustomLibraryRefreshMetaInfo meta = deploy("gen", 1, "GENERAL", jar("a.jar", "g1", "A"));
        deploy("scr", 1, "SCRIPTING", jar("s.jar", "g2", "S"));
        deploy("con", 2, "CONNECTOR:sftp", jar("c.jar", "g3", "C"));

        // General jars go to the user lib root, scripting jars to script/, and connector jars to a
        // folder named after the connector type.
        assertEquals("A", read(new File(userLib, "a.jar")));
        assertEquals("S", read(new File(userLib, "script/s.jar")));
        assertEquals("C", read(new File(userLib, "sftp/c.jar")));
        assertTrue(read(descriptor("con")).contains("connectorType=\"sftp\""));
        // filesToCopy of a general deploy holds just the placed jar.
        assertEquals(Set.of(new File(userLib, "a.jar")), meta.getFilesToCopy());
        assertEquals(3, heard.size());
        assertEquals(LibraryDeploymentType.CONNECTOR, heard.get(2).getDeploymentType());
        assertEquals("sftp", heard.get(2).getConnectorType());
    }

    @Test
    void clashingReusedAndDroppedJars() throws Exception {
        deploy("lib1", 1, "GENERAL", jar("a.jar", "g1", "A") + jar("b.jar", "g2", "B"));
        // a.jar is already placed with a different guid, so the first copy keeps the name and this
        // one is stored as a_g3.jar.
        deploy("lib2", 1, "GENERAL", jar("a.jar", "g3", "other A"));
        assertEquals("A", read(new File(userLib, "a.jar")));
        assertEquals("other A", read(new File(userLib, "a_g3.jar")));

        CustomLibraryRefreshMetaInfo meta = deploy("lib3", 1, "GENERAL", jar("b.jar", "g4", "B"));
        // The last request the server saw was the descriptor, so b.jar with the same content
        // wasn't downloaded again and the existing b.jar is reused.
        assertTrue(server.getLastRequestPath().endsWith("/component/lib3/1"));
        assertFalse(new File(userLib, "b_g4.jar").exists());
        assertEquals(Set.of(new File(userLib, "b.jar")), meta.getFilesToCopy());

        deploy("lib1", 2, "GENERAL", jar("a.jar", "g1", "A"));
        deploy("lib2", 2, "GENERAL", jar("d.jar", "g5", "D"));
        // lib2 version 2 drops a.jar (g3), so a_g3.jar is listed in ignored_jars.txt but left on
        // disk.
        assertEquals(Set.of("a_g3.jar"), ignored(userLib));
        assertTrue(new File(userLib, "a_g3.jar").exists());
        // heard.get(4) is the lib2 version 2 event, the fifth deploy, and its files to copy
        // include the ignored list.
        assertTrue(heard.get(4).getFilesToCopy().contains(new File(userLib, "ignored_jars.txt")));

        deploy("lib2", 3, "GENERAL", jar("a.jar", "g3", "other A") + jar("d.jar", "g5", "D"));
        // Deploying the listed jar again removes it from the list, which stays on disk as an empty
        // file.
        assertEquals(Set.of(), ignored(userLib));
    }

    @Test
    void checksumMismatchAndMissingJar() throws Exception {
        String bad = jar("bad.jar", "g1", "good");
        // The MD5 was computed for "good" but the server now serves "bad", so the download fails
        // verification.
        Files.write(platformFile("customlibrary/g1").toPath(), "bad".getBytes(StandardCharsets.UTF_8));
        IOException e = assertThrows(IOException.class, () -> deploy("lib", 1, "GENERAL", bad));
        assertTrue(e.getMessage().contains("bad.jar"), e.getMessage());
        // The mismatch message sits two causes down, and the failed deploy writes no files and
        // fires no event.
        assertTrue(e.getCause().getCause().getMessage().contains("mismatched content"));
        assertArrayEquals(new String[0], userLib.list());
        assertTrue(heard.isEmpty());

        // Guid g9 is never written to the server; that jar is skipped without an error while b.jar
        // is still deployed.
        deploy("lib2", 1, "GENERAL", "<CustomJar name=\"gone.jar\" guid=\"g9\" md5=\"0\" size=\"1\"/>"
                + jar("b.jar", "g2", "B"));
        assertEquals("B", read(new File(userLib, "b.jar")));
        assertFalse(new File(userLib, "gone.jar").exists());
    }

    @Test
    void localJarDirectoryGetsDeployedJarsAndIgnoredList() throws Exception {
        container.setLocalDirectory(new File(root, "local"));
        // With a local jar directory enabled, deployed jars land under the local user lib
        // directory, keeping the same type sub-folders.
        container.setContainerUsingLocalJarDir(true);
        File localLib = account.getLocalUserLibDirectory();
        deploy("gen", 1, "GENERAL", jar("a.jar", "g1", "A"));
        deploy("scr", 1, "SCRIPTING", jar("s.jar", "g2", "S"));
        assertEquals("A", read(new File(localLib, "a.jar")));
        assertEquals("S", read(new File(localLib, "script/s.jar")));

        manager.unDeployCustomLibrary("scr", account.getComponentDirectory(), descriptor("scr"));
        // Undeploy lists the jar in the ignored file of the local script folder, and redeploying
        // clears the entry.
        assertEquals(Set.of("s.jar"), ignored(new File(localLib, "script")));
        deploy("scr", 2, "SCRIPTING", jar("s.jar", "g2", "S"));
        assertEquals(Set.of(), ignored(new File(localLib, "script")));
    }

    @Test
    void undeployListsJarsDeletesDescriptorAndTellsListeners() throws Exception {
        deploy("con", 1, "CONNECTOR:ftp", jar("a.jar", "g1", "A") + jar("b.jar", "g2", "B"));
        File dir = new File(userLib, "ftp");

        CustomLibraryRefreshMetaInfo meta = manager.unDeployCustomLibrary("con", account.getComponentDirectory(),
                descriptor("con"));
        // Undeploy lists every jar of the library and keeps the files on disk; it deletes the
        // local descriptor and returns only the ignored list as the file to copy.
        assertEquals(Set.of("a.jar", "b.jar"), ignored(dir));
        assertTrue(new File(dir, "a.jar").exists());
        assertFalse(descriptor("con").exists());
        assertEquals(Set.of(new File(dir, "ignored_jars.txt")), meta.getFilesToCopy());
        assertEquals("ftp", heard.get(1).getConnectorType());

        // A second undeploy of a library with no descriptor left returns null and fires no event.
        assertNull(manager.unDeployCustomLibrary("con", account.getComponentDirectory(), descriptor("con")));
        assertEquals(2, heard.size());
    }

    @Test
    void maintenanceTasksCleanUpListedJars() throws Exception {
        deploy("gen", 1, "GENERAL", jar("a.jar", "g1", "A"));
        deploy("keep", 1, "GENERAL", jar("k.jar", "g2", "K"));
        manager.unDeployCustomLibrary("gen", account.getComponentDirectory(), descriptor("gen"));
        Scheduler scheduler = Scheduler.getInstance(container);

        CustomLibraryManager.initMaintenanceTasks(container);
        assertTrue(scheduler.isScheduled("internal-customlibrary-cleanup", null));
        // The cleanup job leaves a.jar after runDueEntries(19) and deletes it after
        // runDueEntries(20); it deletes only listed jars, so k.jar stays and the list is emptied.
        scheduler.runDueEntries(19);
        assertTrue(new File(userLib, "a.jar").exists());
        scheduler.runDueEntries(20);
        assertFalse(new File(userLib, "a.jar").exists());
        assertTrue(new File(userLib, "k.jar").exists());
        assertEquals(Set.of(), ignored(userLib));

        CustomLibraryManager.stopMaintenanceTasks(container);
        assertFalse(scheduler.isScheduled("internal-customlibrary-cleanup", null));
    }

    @Test
    void cleanUpOfSharedAndLocalUserLib() throws Exception {
        container.setLocalDirectory(new File(root, "local"));
        container.setContainerUsingLocalJarDir(true);
        File localScript = new File(account.getLocalUserLibDirectory(), "script");
        deploy("scr", 1, "SCRIPTING", jar("s.jar", "g1", "S"));
        manager.unDeployCustomLibrary("scr", account.getComponentDirectory(), descriptor("scr"));

        // With false, the scheduled run deletes the listed jar from the local script folder only;
        // the shared copy is deleted by the direct runCleanUpJobs call with true.
        CustomLibraryManager.initMaintenanceTasks(container, false);
        Scheduler.getInstance(container).runDueEntries(50);
        assertFalse(new File(localScript, "s.jar").exists());
        assertTrue(new File(userLib, "script/s.jar").exists());

        CustomLibraryManager.runCleanUpJobs(container, true);
        assertFalse(new File(userLib, "script/s.jar").exists());
        assertEquals(Set.of(), ignored(new File(userLib, "script")));
    }

    @Test
    void jarFilterLeavesOutListedJars() throws Exception {
        deploy("l1", 1, "GENERAL", jar("a.jar", "g1", "A"));
        deploy("l2", 1, "GENERAL", jar("b.jar", "g2", "B"));
        deploy("l3", 1, "SCRIPTING", jar("s.jar", "g3", "S"));
        manager.unDeployCustomLibrary("l1", account.getComponentDirectory(), descriptor("l1"));

        assertEquals(List.of("b.jar"), names(userLib));
        assertEquals(List.of("s.jar"), names(new File(userLib, "script")));
    }

    private static List<String> names(File dir) {
        List<String> names = new ArrayList<>();
        // The filter passes only jars not in the directory's ignored list; since the result is
        // just b.jar, the script sub-folder and ignored_jars.txt are left out as well, and sorting
        // fixes the order.
        for (File file : dir.listFiles(CustomLibraryManager.getJarBlackListFileFilter(dir))) {
            names.add(file.getName());
        }
        names.sort(null);
        return names;
    }
}
