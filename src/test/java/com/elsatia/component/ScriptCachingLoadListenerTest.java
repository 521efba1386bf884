/*
 * Checks that process components loaded or deleted through ComponentFactory in a directory other
 * than the account's component directory lose their compiled-script cache folders, while processes
 * in the component directory and components of other types keep theirs. Each test first calls
 * register(), which sets the account field that caches() reads. It then writes component XML,
 * plants cache folders and calls addFactory or deleteComponents, and finally checks which folders
 * still exist.
 */
package com.elsatia.component;

import static org.junit.jupiter.api.Assertions.*;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptCachingLoadListenerTest {

    @TempDir
    File dir;

    private AccountConfig account;

    /**
     * Plants four cache folders for one id: the subfolders groovy and groovy2 under both the
     * account's cached_scripts folder and the local script cache folder, each holding a
     * Script1.class directory. The mkdirs assertion fails if the folder is already there, so the
     * same id can be planted again only after the earlier folders were removed.
     */
    private List<File> caches(String id) {
        List<File> caches = new ArrayList<>();
        File[] roots = {new File(account.getAccountDirectory(), "cached_scripts"),
                account.getLocalScriptCacheDirectory()};
        for (File root : roots) {
            for (String groovy : new String[] {"groovy", "groovy2"}) {
                File cache = new File(root, groovy + "/" + id);
                assertTrue(new File(cache, "Script1.class").mkdirs());
                caches.add(cache);
            }
        }
        return caches;
    }

    private static void assertExist(boolean exist, List<File> files) {
        for (File file : files) {
            assertEquals(exist, file.exists(), file.getPath());
        }
    }

    /**
     * The container gets a local directory so that the account has local storage, which the
     * assertion checks before the factory and the listener are set up for that account.
     */
    private ComponentFactory register() {
        ContainerConfig container = new ContainerConfig();
        container.setLocalDirectory(new File(dir, "local"));
        account = TestAccounts.newAccount(container, dir);
        assertTrue(account.hasLocalStorage());
        ComponentFactory factory = new ComponentFactory(account).registerInstance();
        ScriptCachingLoadListener.create(account);
        return factory;
    }

    @Test
    void processOutsideTheComponentDirectoryLosesItsCachedScripts() throws Exception {
        ComponentFactory factory = register();
        String componentDirectory = account.getComponentDirectory();
        TestAccounts.writeComponent(account, "deploy", "p1", "process", "P1", "<process/>");
        TestAccounts.writeComponent(account, componentDirectory, "p2", "process", "P2", "<process/>");
        List<File> p1 = caches("p1");
        List<File> p2 = caches("p2");

        factory.addFactory("deploy");
        factory.addFactory(componentDirectory);
        assertExist(false, p1);
        assertExist(true, p2);

        // Re-planting p1 works only because addFactory removed its folders; otherwise mkdirs would
        // fail the test here.
        p1 = caches("p1");
        factory.deleteComponents(List.of("p1"), "deploy");
        factory.deleteComponents(List.of("p2"), componentDirectory);
        assertExist(false, p1);
        assertExist(true, p2);
    }

    @Test
    void otherTypesKeepTheirCaches() throws Exception {
        ComponentFactory factory = register();
        TestAccounts.writeComponent(account, "deploy", "p1", "process", "P1", "<process/>");
        // A connector-settings component with an empty Object, in the same directory as p1, must
        // keep its caches.
        TestAccounts.writeComponent(account, "deploy", "c1", "connector-settings", "C1", "");
        List<File> p1 = caches("p1");
        List<File> kept = caches("c1");

        factory.addFactory("deploy");
        assertExist(false, p1);
        assertExist(true, kept);
    }
}
