/*
 * Tests for ComponentFactory, the per-account service that indexes component XML files by
 * directory and type, loads and caches components, and tells listeners about loads and unloads.
 * Before each test a new account is created under a temporary directory and a factory is
 * registered for it. The tests check four things: that registration exposes the factory over JMX
 * and schedules a purge job, how directories are searched and re-initialized, how overrides and
 * forced reloads change lookups, and that metadata can be read without caching the component.
 */
package com.elsatia.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsatia.component.management.ComponentFactoryMXBean;
import com.elsatia.container.config.AccountConfig;
import com.elsatia.model.certificate.CertificateModel;
import com.elsatia.model.certificate.Type;
import com.elsatia.model.platform.AccountResourceType;
import com.elsatia.model.platform.Component;
import com.elsatia.model.platform.ComponentMetaData;
import com.elsatia.schedule.Scheduler;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.JMX;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComponentFactoryTest {
    /**
     * Certificate component body whose Type is PUBLIC;
     * getComponentParsesStampsAndUnmarshalsTheObject expects exactly that enum value after
     * unmarshalling.
     */
    private static final String CERT = "<Certificate><Type>PUBLIC</Type><CertificateData>AA==</CertificateData></Certificate>";

    /**
     * JUnit gives each test a new empty directory, so accounts and component files never leak
     * between tests.
     */
    @TempDir
    File root;
    AccountConfig account;
    ComponentFactory factory;

    @BeforeEach
    void register() {
        account = TestAccounts.newAccount(root);
        // registerInstance returns the same factory, so one line can both build it and make it the
        // instance that getInstance(account) returns.
        factory = new ComponentFactory(account).registerInstance();
    }

    @Test
    void registerInstanceMakesTheFactoryTheAccountsServiceOverJmxWithPurgeAndResources() throws Exception {
        assertSame(factory, ComponentFactory.getInstance(account));
        // The proxy goes through the platform MBean server under the object name the account's
        // service registry gives for SERVICE_NAME, so the directory check below reads the
        // registered bean rather than the Java object.
        ComponentFactoryMXBean bean = JMX.newMXBeanProxy(ManagementFactory.getPlatformMBeanServer(),
                account.getServiceRegistry().getObjectName(ComponentFactory.SERVICE_NAME), ComponentFactoryMXBean.class);
        // Registration alone is enough to put a job named internal-purge-components on the
        // container's scheduler.
        assertTrue(Scheduler.getInstance(account.getContainerConfig()).isScheduled("internal-purge-components", null));
        // The deploy directory of every AccountResourceType is already known right after
        // registration, without any addFactory call.
        for (AccountResourceType type : AccountResourceType.values()) {
            assertTrue(bean.getAllDirectories().contains(account.getResourceDeployDirectory(type)));
        }
    }

    @Test
    void directoriesAreIndexedByTypeAndReinitializedByUnloadingFirst() throws Exception {
        TestAccounts.writeComponent(account, "deploy", "p1", "process", "One", "<process/>");
        TestAccounts.writeComponent(account, "deploy", "p2", "process", "Two", "<process/>");
        TestAccounts.writeComponent(account, "deploy", "c1", "certificate", "Cert", CERT);
        // addFactory indexes the directory, after which searchComponents(type, null, null, dir)
        // returns the ids of that type only, so p1 and p2 never appear in the certificate search.
        factory.addFactory("deploy");
        assertTrue(factory.getAllDirectories().contains("deploy"));
        List<String> processes = factory.searchComponents("process", null, null, "deploy");
        // The order of the returned ids isn't part of the contract, so the list is sorted before
        // comparing.
        processes.sort(null);
        assertEquals(Arrays.asList("p1", "p2"), processes);
        assertEquals(Arrays.asList("c1"), factory.searchComponents("certificate", null, null, "deploy"));

        List<String> events = new ArrayList<>();
        factory.addListener(new LoadListener() {
            public void componentLoaded(LoadedComponentMetaInfo info) {
                events.add("loaded " + info.getComponentId());
            }

            public void componentUnloaded(UnloadedComponentMetaInfo info) {
                events.add("unloaded " + info.getComponentId() + " " + info.isPermanent());
            }
        }, "certificate", false);
        // After this call the certificate listener holds three events in this order: a load, an
        // unload flagged permanent, and a load, all for c1.
        factory.initializeWithOverride("overrides", "deploy");
        assertEquals(Arrays.asList("loaded c1", "unloaded c1 true", "loaded c1"), events);
        // A second initialization of the same directory adds exactly two more events, an unload
        // and then a load of c1, giving 3 + 2 = 5.
        factory.initializeFactory("deploy");
        assertEquals(5, events.size());

        // With this container switch the factory finds files by directory stream instead; the
        // search must still return the same ids.
        account.getContainerConfig().setUseDirectoryStreamWhenFindingComponents(true);
        TestAccounts.writeComponent(account, "streamed", "p3", "process", "Three", "<process/>");
        factory.addFactory("streamed");
        assertEquals(Arrays.asList("p3"), factory.searchComponents("process", null, null, "streamed"));
    }

    @Test
    void getComponentParsesStampsAndUnmarshalsTheObject() throws Exception {
        TestAccounts.writeComponent(account, "deploy", "c1", "certificate", "Cert", CERT);
        factory.addFactory("deploy");
        Component component = factory.getComponent("c1", "deploy");
        assertEquals("Cert", component.getName());
        // The account id comes from the account the factory serves, which is what "stamps" in the
        // test name refers to.
        assertEquals(account.getAccountId(), component.getAccountId());
        // assertInstanceOf returns the cast object, so the certificate model can be checked
        // directly.
        CertificateModel model = assertInstanceOf(CertificateModel.class, component.getObject().getXmlData());
        assertEquals(Type.PUBLIC, model.getType());
    }

    @Test
    void lookupsFallBackToOverridesAndAreCachedUntilForcedToReload() throws Exception {
        // Makes "overrides" the fallback for "deploy" lookups; the asserts below show that lookups
        // under another directory fall back to "settings" instead.
        factory.initializeWithOverride("overrides", "deploy");
        TestAccounts.writeComponent(account, "settings", "s1", "process", "Settings", "<process/>");
        TestAccounts.writeComponent(account, "overrides", "o1", "process", "Override", "<process/>");
        assertEquals("Override", factory.getComponent("o1", "deploy").getName());
        assertEquals("Settings", factory.getComponent("s1", "other").getName());
        // s1 exists only in settings, and deploy falls back only to overrides, so this gives null.
        assertNull(factory.getComponent("s1", "deploy"));
        // A blank id gives null rather than an error.
        assertNull(factory.getComponent(" ", "deploy"));
        assertNull(factory.getComponent("missing", "deploy"));

        File file = TestAccounts.writeComponent(account, "deploy", "p1", "process", "Old", "<process/>");
        Component first = factory.getComponent("p1", "deploy");
        int size = factory.getCacheSize();
        // The second lookup returns the cached instance and adds no cache entry.
        assertSame(first, factory.getComponent("p1", "deploy"));
        assertEquals(size, factory.getCacheSize());
        TestAccounts.writeComponent(account, "deploy", "p1", "process", "New", "<process/>");
        // Rewriting the file on disk doesn't invalidate the cache, so the old name "Old" is still
        // returned.
        assertEquals("Old", factory.getComponent("p1", "deploy").getName());
        // The third argument true forces a reload from disk, giving a new object that carries the
        // name "New".
        Component reloaded = factory.getComponent("p1", "deploy", true);
        assertNotSame(first, reloaded);
        assertEquals("New", reloaded.getName());
        assertTrue(file.isFile());
    }

    @Test
    void metaDataIsReadWithoutLoadingTheObject() throws Exception {
        TestAccounts.writeComponent(account, "deploy", "c1", "certificate", "Cert", CERT);
        ComponentMetaData metaData = factory.getComponentMetaData("c1", "deploy");
        // A freshly written component reports version 1, and the values read here match what
        // writeComponent was given.
        assertEquals(Arrays.asList("c1", "certificate", "Cert", 1),
                Arrays.asList(metaData.getId(), metaData.getType(), metaData.getName(), metaData.getVersion()));
        // No addFactory call is made here, and the cache stays empty, so reading metadata doesn't
        // load or cache the component.
        assertEquals(0, factory.getCacheSize());
        assertNull(factory.getComponentMetaData("missing", "deploy"));
    }
}
