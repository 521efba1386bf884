/*
 * Tests ComponentFactory for one account at a time: loading component XML from directories, search
 * by type, name and properties, load and refresh listeners, cache purging over JMX and from the
 * scheduler, a policy that preloads only primary components, a per-thread directory search stack,
 * resource keys, sub-component unmarshalling and deployment GUIDs. Each test makes an account
 * under the temp root and calls register, which builds the factory with an optional CachePolicy
 * and ComponentLoader and registers the companion services with it. The write helpers put
 * component files in place through TestAccounts.writeComponent. Recorder turns every listener
 * callback into a short string so whole event sequences can be compared.
 */
package com.elsatia.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.container.config.ContainerExecution;
import com.elsatia.jaxb.JAXBContexts;
import com.elsatia.model.customlibrary.CustomLibrary;
import com.elsatia.model.customlibrary.LibraryDeploymentType;
import com.elsatia.model.platform.AccountResourceType;
import com.elsatia.model.platform.Component;
import com.elsatia.model.platform.ComponentType;
import com.elsatia.restlet.jaxb.JAXBUtil;
import com.elsatia.schedule.Scheduler;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

class ComponentFactoryServiceTest {

    /**
     * Component type strings used throughout; LIBRARY_XML is the wrapped object of every library
     * component and unmarshals to a SCRIPTING CustomLibrary.
     */
    private static final String SETTINGS = "connector-settings";
    private static final String LIBRARY = "customlibrary";
    private static final String LIBRARY_XML = "<CustomLibrary type=\"SCRIPTING\"/>";

    @TempDir
    File root;

    /**
     * The one-argument overload passes null for both policy and loader, so those tests run on
     * whatever defaults ComponentFactory picks for null.
     */
    private static ComponentFactory register(AccountConfig account, ComponentFactory.CachePolicy policy,
            ComponentFactory.ComponentLoader loader) {
        ComponentFactory factory = new ComponentFactory(account, policy, loader).registerInstance();
        new ProcessAttachmentManager(account).registerInstance();
        new CustomLibraryManager(account).registerInstance();
        CertificateFactory.getInstance(account);
        ScriptCachingLoadListener.create(account);
        return factory;
    }

    private static ComponentFactory register(AccountConfig account) {
        return register(account, null, null);
    }

    /**
     * Tests pair an idle time of 1 second with a 1100 ms sleep so cached entries have been idle
     * long enough before a purge; lazy true makes the factory preload only primary components.
     */
    private static ComponentFactory.CachePolicy policy(int idleSeconds, boolean lazy) {
        return new ComponentFactory.CachePolicy() {
            @Override
            public int getMaxIdleTimeSeconds() {
                return idleSeconds;
            }

            @Override
            public boolean loadPrimaryComponentOnly() {
                return lazy;
            }
        };
    }

    /**
     * Returns the written file so a test can rewrite, edit or delete it afterwards.
     */
    private static File write(AccountConfig account, String dir, String id, String name) throws IOException {
        return TestAccounts.writeComponent(account, dir, id, SETTINGS, name, "<settings/>");
    }

    private static void process(AccountConfig account, String dir, String id) throws IOException {
        // The name is the upper-cased id, so "p2" is named "P2", which the lazy-policy test reads
        // back.
        TestAccounts.writeComponent(account, dir, id, "process", id.toUpperCase(), "<process/>");
    }

    private static void library(AccountConfig account, String dir, String id, String name) throws IOException {
        TestAccounts.writeComponent(account, dir, id, LIBRARY, name, LIBRARY_XML);
    }

    private static void writeWithEnv(AccountConfig account, String id, String name, String env) throws IOException {
        File file = write(account, "d", id, name);
        // Adds an env property by replacing the closing Component tag; if the written XML had no
        // such tag the replace would change nothing and the property would be missing.
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("</Component>",
                "<Properties><Property name=\"env\" value=\"" + env + "\"/></Properties></Component>"));
    }

    /**
     * Sorts in place in natural order, so assertions don't depend on the order searchComponents
     * returns ids.
     */
    private static List<String> sorted(List<String> ids) {
        ids.sort(null);
        return ids;
    }

    private static class Recorder implements LoadListener, RefreshListener {
        final List<String> events = new ArrayList<>();
        final boolean fail;

        Recorder(boolean fail) {
            this.fail = fail;
        }

        private void record(String event) {
            events.add(event);
            if (fail) {
                throw new IllegalStateException("listener fails");
            }
        }

        @Override
        public void componentLoaded(LoadedComponentMetaInfo info) {
            record("+" + info.getComponentId() + "@" + info.getDirectory());
        }

        @Override
        public void componentUnloaded(UnloadedComponentMetaInfo info) {
            record("-" + info.getComponentId() + "@" + info.getDirectory() + (info.isPermanent() ? "!" : "~"));
        }

        @Override
        public void componentsRefreshed(AccountConfig config, Collection<String> kept, Collection<String> removed,
                String dir) {
            // TreeSet sorts both collections, so the string doesn't depend on their iteration
            // order.
            record(new TreeSet<>(kept) + "/" + new TreeSet<>(removed) + "@" + dir);
        }
    }

    @Test
    void primaryComponentCarriesDeploymentGuid() throws Exception {
        ContainerConfig container = new ContainerConfig();
        container.setDeploymentGuidCacheEnabled(true);
        AccountConfig account = TestAccounts.newAccount(container, root);
        ComponentFactory factory = register(account);
        ProcessAttachmentManager attachments = ProcessAttachmentManager.getInstance(account);
        // Each primary type's object is unmarshalled into its own model package before the lookup.
        String[][] types = {{"process", "process"}, {"processroute", "processroute"}, {"webservice", "webservice"},
            {"flowservice", "flowservice"}, {"tpgroup", "tpgroup"}, {"mdm.universe", "universe"}};
        for (String[] type : types) {
            String id = type[1] + "1";
            String object = "<" + type[1] + "><a/></" + type[1] + ">";
            // Each component lives alone in deploy/<id>, attached and given a GUID before its
            // directory is added.
            TestAccounts.writeComponent(account, "deploy/" + id, id, type[0], id, object);
            attachments.attachProcess(id);
            attachments.updateDeploymentGuid(id, "guid-" + id);
            factory.addFactory("deploy/" + id);

            assertEquals("guid-" + id, factory.getPrimaryComponent(id, "deploy/" + id).getDeploymentGuid());
        }
    }

    @Test
    void deploymentGuidOnlyForAttachedPrimaryComponentWithCacheOn() throws Exception {
        ContainerConfig container = new ContainerConfig();
        container.setDeploymentGuidCacheEnabled(true);
        AccountConfig account = TestAccounts.newAccount(container, root);
        ComponentFactory factory = register(account);
        ProcessAttachmentManager attachments = ProcessAttachmentManager.getInstance(account);
        process(account, "deploy/p1", "p2");
        library(account, "deploy/l1", "l1", "L1");
        process(account, "deploy/p3", "p3");
        process(account, "other/p1", "p1");
        for (String id : List.of("p1", "p2", "l1")) {
            attachments.attachProcess(id);
            attachments.updateDeploymentGuid(id, "guid-" + id);
        }

        // Each null has one reason: p2 is attached but sits in deploy/p1, l1 is a library rather
        // than a primary type, p3 was never attached, and p9 has no file yet still yields a
        // non-null component.
        assertNull(factory.getPrimaryComponent("p2", "deploy/p1").getDeploymentGuid());
        assertNull(factory.getPrimaryComponent("l1", "deploy/l1").getDeploymentGuid());
        assertNull(factory.getPrimaryComponent("p3", "deploy/p3").getDeploymentGuid());
        assertNull(factory.getPrimaryComponent("p9", "deploy/p9").getDeploymentGuid());
        // p1 is attached with a GUID, but with the cache switched off no GUID is returned.
        container.setDeploymentGuidCacheEnabled(false);
        assertNull(factory.getPrimaryComponent("p1", "other/p1").getDeploymentGuid());
    }

    private ComponentFactory searchFixture(AccountConfig account) throws IOException {
        ComponentFactory factory = register(account);
        // s1 and s2 are settings differing only in env (prod and test); l1 is a library whose name
        // also starts with "Orders".
        writeWithEnv(account, "s1", "Orders In", "prod");
        writeWithEnv(account, "s2", "Orders Out", "test");
        library(account, "d", "l1", "Orders Lib");
        factory.addFactory("d");
        return factory;
    }

    @Test
    void searchesByTypeNameAndProperties() throws Exception {
        ComponentFactory factory = searchFixture(TestAccounts.newAccount(root));
        Properties prod = new Properties();
        prod.setProperty("env", "prod");

        // Of the settings whose names match "Orders.*", only s1 has env=prod.
        assertEquals(List.of("s1"), factory.searchComponents(SETTINGS, "Orders.*", prod, "d"));
    }

    @Test
    void searchMatchesWholeNamesAndEveryProperty() throws Exception {
        AccountConfig account = TestAccounts.newAccount(root);
        ComponentFactory factory = searchFixture(account);
        Properties prodEu = new Properties();
        prodEu.setProperty("env", "prod");
        prodEu.setProperty("region", "eu");

        // Null type, name and properties match everything in "d", including the library.
        assertEquals(List.of("l1", "s1", "s2"), sorted(factory.searchComponents(null, null, null, "d")));
        // A blank name pattern filters nothing, so both settings come back.
        assertEquals(List.of("s1", "s2"), sorted(factory.searchComponents(SETTINGS, " ", null, "d")));
        // "Orders" alone matches no name, so the pattern must match the whole name rather than a
        // prefix.
        assertEquals(List.of(), factory.searchComponents(SETTINGS, "Orders", null, "d"));
        // s1 has env=prod but no region, so every given property must match.
        assertEquals(List.of(), factory.searchComponents(SETTINGS, null, prodEu, "d"));
        // A directory never added gives an empty list rather than an error.
        assertEquals(List.of(), factory.searchComponents(null, null, null, "other"));

        write(account, "d", "s2", "Invoices");
        File nameless = write(account, "d", "s3", "");
        // s3 loses its name attribute entirely, checking that a nameless component doesn't break a
        // name search.
        Files.writeString(nameless.toPath(), Files.readString(nameless.toPath()).replace(" name=\"\"", ""));
        factory.refreshComponents(List.of("s2", "s3"), "d");
        assertEquals(List.of("s2"), factory.searchComponents(SETTINGS, "Inv.*", null, "d"));
    }

    /**
     * The listener is added after "a" loaded; with false as the last argument it is first told
     * about "a", so the sequence starts with "+a@d". Refreshing "a" gives a temporary unload then
     * a load ("-a@d~", "+a@d"), deleting it a permanent one ("-a@d!"). Deleting "b" after
     * removeListener records nothing.
     */
    @Test
    void loadListenersHearLoadsAndUnloads() throws Exception {
        AccountConfig account = TestAccounts.newAccount(root);
        ComponentFactory factory = register(account);
        write(account, "d", "a", "A");
        factory.addFactory("d");
        Recorder listener = new Recorder(false);
        factory.addListener(listener, SETTINGS, false);
        write(account, "d", "b", "B");
        factory.refreshComponents(List.of("b"), "d");
        factory.refreshComponents(List.of("a"), "d");
        factory.deleteComponents(List.of("a"), "d");
        factory.removeListener(listener, SETTINGS);
        factory.deleteComponents(List.of("b"), "d");

        assertEquals(List.of("+a@d", "+b@d", "-a@d~", "+a@d", "-a@d!"), listener.events);
    }

    /**
     * The listener added with false replays "a" but never hears of the library l1, since it
     * listens for settings only; the one added with true skips the already loaded "a". The failing
     * listener throws on every call, yet both keep receiving events.
     */
    @Test
    void loadListenersOfTheirTypeOnlyAndDespiteAFailingOne() throws Exception {
        AccountConfig account = TestAccounts.newAccount(root);
        ComponentFactory factory = register(account);
        write(account, "d", "a", "A");
        library(account, "d", "l1", "L1");
        factory.addFactory("d");
        Recorder failing = new Recorder(true);
        Recorder skipping = new Recorder(false);
        factory.addListener(failing, SETTINGS, false);
        factory.addListener(skipping, SETTINGS, true);
        write(account, "e", "b", "B");
        factory.addFactory("e");
        factory.deleteComponents(List.of("b"), "e");

        assertEquals(List.of("+a@d", "+b@e", "-b@e!"), failing.events);
        assertEquals(List.of("+b@e", "-b@e!"), skipping.events);
    }

    @Test
    void refreshAllReportsKeptAndRemovedComponents() throws Exception {
        AccountConfig account = TestAccounts.newAccount(root);
        ComponentFactory factory = register(account);
        write(account, "d", "a", "A");
        File b = write(account, "d", "b", "B");
        factory.addFactory("d");
        factory.getComponent("a", "d");
        factory.getComponent("b", "d");
        Recorder refreshes = new Recorder(false);
        factory.addRefreshListener(refreshes);
        Files.delete(b.toPath());
        write(account, "d", "c", "C");
        // "b" was loaded but its file is gone, and "c" was never fetched, so the refresh reports
        // kept [a, c] and removed [b].
        factory.refreshAllComponents("d");

        assertEquals(List.of("[a, c]/[b]@d"), refreshes.events);
        assertEquals(List.of("a", "c"), sorted(factory.searchComponents(null, null, null, "d")));
    }

    @Test
    void refreshDeleteAndCleanUpFollowTheFiles() throws Exception {
        AccountConfig account = TestAccounts.newAccount(root);
        ComponentFactory factory = register(account);
        write(account, "d", "a", "A");
        write(account, "d", "c", "C");
        factory.addFactory("d");
        factory.getComponent("a", "d");
        factory.getComponent("c", "d");
        Recorder failing = new Recorder(true);
        Recorder refreshes = new Recorder(false);
        factory.addRefreshListener(failing);
        factory.addRefreshListener(refreshes);

        // Rewriting the file and refreshing makes the next getComponent return the new name, A2.
        write(account, "d", "a", "A2");
        factory.refreshComponents(List.of("a"), "d");
        assertEquals("A2", factory.getComponent("a", "d").getName());
        factory.deleteComponents(List.of("a"), "d");
        assertEquals(List.of("c"), factory.searchComponents(null, null, null, "d"));
        // Only "c" is still cached after "a" was deleted; cleanUpFactory then drops the directory
        // and its cache entries, reported as "[]/[c]@d".
        assertEquals(1, factory.getCacheSize());
        factory.cleanUpFactory("d");
        assertEquals(List.of(), factory.searchComponents(null, null, null, "d"));
        assertEquals(0, factory.getCacheSize());
        factory.removeRefreshListener(refreshes);
        // Only the failing listener is still registered here, so it ends with one event more than
        // the three the other one saw.
        factory.refreshComponents(List.of("a"), "d");

        List<String> expected = List.of("[a]/[]@d", "[]/[a]@d", "[]/[c]@d");
        assertEquals(expected, refreshes.events);
        assertEquals(expected.size() + 1, failing.events.size());
    }

    @Test
    void cacheAndServiceOperationsOverJmx() throws Exception {
        AccountConfig account = TestAccounts.newAccount(root);
        ComponentFactory factory = register(account, policy(1, false), null);
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // The factory is reachable as an MBean under the name the account's service registry gives
        // SERVICE_NAME; single-argument operations are invoked with a String signature.
        ObjectName name = account.getServiceRegistry().getObjectName(ComponentFactory.SERVICE_NAME);
        String[] signature = {String.class.getName()};
        write(account, "d", "a", "A");
        write(account, "d", "b", "B");

        server.invoke(name, "addFactory", new Object[] {"d"}, signature);
        assertTrue(Arrays.asList((String[]) server.getAttribute(name, "AllDirectories")).contains("d"));
        factory.getComponent("a", "d");
        factory.getComponent("b", "d");
        Thread.sleep(1100);
        // Both entries are past the 1-second idle time but still counted, so idle entries stay in
        // the cache until purgeCache runs.
        assertEquals(2, server.getAttribute(name, "CacheSize"));
        server.invoke(name, "purgeCache", null, null);
        assertEquals(0, server.getAttribute(name, "CacheSize"));
        factory.getComponent("a", "d");
        // clearCache empties the cache even though "a" was just fetched and isn't idle.
        server.invoke(name, "clearCache", null, null);
        assertEquals(0, factory.getCacheSize());
        server.invoke(name, "cleanUpFactory", new Object[] {"d"}, signature);
        assertEquals(List.of(), factory.searchComponents(null, null, null, "d"));
    }

    @Test
    void stopEndsNotifications() throws Exception {
        AccountConfig account = TestAccounts.newAccount(root);
        ComponentFactory factory = register(account);
        Recorder recorder = new Recorder(false);
        factory.addListener(recorder, SETTINGS, false);
        factory.addRefreshListener(recorder);
        // After stop, no load, unload or refresh notification reaches the listeners registered
        // earlier.
        factory.stop();
        write(account, "d", "a", "A");
        factory.addFactory("d");
        factory.refreshComponents(List.of("a"), "d");
        factory.deleteComponents(List.of("a"), "d");

        assertEquals(List.of(), recorder.events);
    }

    private ComponentFactory lazyFixture(AccountConfig account) throws IOException {
        // Both processes sit in deploy/p1, and only p1 has the directory's name.
        ComponentFactory factory = register(account, policy(900, true), null);
        process(account, "deploy/p1", "p1");
        process(account, "deploy/p1", "p2");
        factory.addFactory("deploy/p1");
        return factory;
    }

    @Test
    void lazyPolicyIndexesOnlyPrimaryComponents() throws Exception {
        ComponentFactory factory = lazyFixture(TestAccounts.newAccount(root));

        // Only p1 is indexed for search, yet p2 still loads on demand by id.
        assertEquals(List.of("p1"), factory.searchComponents("process", null, null, "deploy/p1"));
        assertEquals("P2", factory.getComponent("p2", "deploy/p1").getName());
        assertTrue(factory.isPreloadedComponentType(ComponentType.PROCESS));
        assertFalse(factory.isPreloadedComponentType(SETTINGS));
        // Types that aren't preloaded under this policy can be neither searched nor listened for;
        // both throw UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class,
                () -> factory.searchComponents(SETTINGS, null, null, "deploy/p1"));
        assertThrows(UnsupportedOperationException.class,
                () -> factory.addListener(new Recorder(false), SETTINGS, true));
    }

    @Test
    void lazyPolicyRefreshesOnlyThePrimary() throws Exception {
        ComponentFactory factory = lazyFixture(TestAccounts.newAccount(root));
        Recorder refreshes = new Recorder(false);
        factory.addRefreshListener(refreshes);
        factory.refreshComponents(List.of("p1", "p2"), "deploy/p1");

        // Refreshing both ids reports p2 as removed and keeps only the primary p1.
        assertEquals(List.of("[p1]/[p2]@deploy/p1"), refreshes.events);
        assertEquals(List.of("p1"), factory.searchComponents("process", null, null, "deploy/p1"));
    }

    @Test
    void pushedDirectoriesAreSearchedFirst() throws Exception {
        AccountConfig account = TestAccounts.newAccount(root);
        ComponentFactory factory = register(account);
        write(account, "a", "x", "A");
        write(account, "b", "x", "B");
        write(account, "base", "x", "Base");

        // The last pushed directory is searched first, then earlier ones, then the directory
        // passed in; popping an empty stack throws IllegalStateException.
        factory.pushContextComponentDirectory("a");
        factory.pushContextComponentDirectory("b");
        assertEquals("B", factory.getComponent("x", "base").getName());
        factory.popContextComponentDirectory();
        assertEquals("A", factory.getComponent("x", "base").getName());
        factory.popContextComponentDirectory();
        assertEquals("Base", factory.getComponent("x", "base").getName());
        assertThrows(IllegalStateException.class, factory::popContextComponentDirectory);
    }

    @Test
    void searchStackServesMetadataFallsThroughAndIsPerThread() throws Exception {
        AccountConfig account = TestAccounts.newAccount(root);
        ComponentFactory factory = register(account);
        write(account, "a", "x", "A");
        write(account, "base", "x", "Base");
        write(account, "base", "y", "Y");

        factory.pushContextComponentDirectory("a");
        try {
            assertEquals("A", factory.getComponentMetaData("x", "base").getName());
            // Metadata from the pushed directory is the very instance getComponent returns for
            // "a".
            assertSame(factory.getComponent("x", "a"), factory.getComponentMetaData("x", "base"));
            // "y" is only in "base", so lookups fall through the pushed directory to it.
            assertEquals("Y", factory.getComponent("y", "base").getName());
            assertEquals("Y", factory.getComponentMetaData("y", "base").getName());
            assertEquals("Base",
                    CompletableFuture.supplyAsync(() -> factory.getComponent("x", "base").getName()).get());
        } finally {
            // Popping in finally keeps push and pop paired even when an assertion fails.
            factory.popContextComponentDirectory();
        }
    }

    @Test
    void resourceKeysResolveInResourceDirectories() throws Exception {
        AccountConfig account = TestAccounts.newAccount(root);
        String libraries = account.getResourceDeployDirectory(AccountResourceType.LIBRARY);
        library(account, libraries, "l1", "Resource");
        library(account, "component", "l1", "Plain");
        ComponentFactory factory = register(account);

        // From an ordinary directory the resource key resolves to the library resource directory,
        // and the component's id is the key itself. In the "component" directory the same key
        // finds the plain l1 file there.
        Component resource = factory.getComponent("res:LIBRARY:l1", "deploy/x");
        assertEquals("Resource", resource.getName());
        assertEquals("res:LIBRARY:l1", resource.getId());
        assertEquals("Plain", factory.getComponent("res:LIBRARY:l1", "component").getName());
    }

    @Test
    void resourceDirectoriesIndexKeysAndHaveNoOverride() throws Exception {
        AccountConfig account = TestAccounts.newAccount(root);
        String libraries = account.getResourceDeployDirectory(AccountResourceType.LIBRARY);
        library(account, libraries, "l1", "L1");
        library(account, "settings", "l2", "L2");
        ComponentFactory factory = register(account);

        // l2 exists only under "settings", so the resource key finds nothing and returns null. l3
        // was written after register and appears in the index only after refreshAllComponents.
        assertNull(factory.getComponent("res:LIBRARY:l2", "deploy/x"));
        library(account, libraries, "l3", "L3");
        factory.refreshAllComponents(libraries);
        assertEquals(List.of("res:LIBRARY:l1", "res:LIBRARY:l3"),
                sorted(factory.searchComponents(LIBRARY, null, null, libraries)));
    }

    @Test
    void unmarshalsSubComponentsOfLoadedComponents() throws Exception {
        AccountConfig account = TestAccounts.newAccount(root);
        // This loader unmarshals with the platform context only and returns false from
        // unmarshalWrappedObject, so the wrapped library stays as raw XML data for the
        // sub-component calls below.
        ComponentFactory.ComponentLoader domLoader = new ComponentFactory.ComponentLoader() {
            @Override
            public Component loadComponent(XMLInputFactory factory, File source) throws JAXBException {
                JAXBContext platform = JAXBContexts.getStaticContext("com.elsatia.model.platform");
                return (Component) JAXBUtil.unmarshal(platform, source);
            }

            @Override
            public boolean unmarshalWrappedObject(Component component) {
                return false;
            }
        };
        ComponentFactory factory = register(account, null, domLoader);
        library(account, "d", "l1", "L1");
        JAXBContext context = JAXBContexts.getStaticContext("com.elsatia.model.customlibrary");
        Object dom = factory.getComponent("l1", "d").getObject().getXmlData();

        // Raw XML data needs unmarshalling into a SCRIPTING CustomLibrary; once unmarshalled it
        // needs none, is returned as the same instance and needs no reload under the test's own
        // class loader.
        assertTrue(ComponentFactory.subComponentNeedsUnmarshalling(context, dom));
        CustomLibrary library = (CustomLibrary) ComponentFactory.unmarshalSubComponent(context, dom);
        assertEquals(LibraryDeploymentType.SCRIPTING, library.getType());
        assertFalse(ComponentFactory.subComponentNeedsUnmarshalling(context, library));
        assertSame(library, ComponentFactory.unmarshalSubComponent(context, library));
        assertFalse(ComponentFactory.subComponentNeedsReload(context, library, getClass().getClassLoader()));
    }

    @Test
    void subComponentRulesForContextsAndClassLoaders() throws Exception {
        JAXBContext context = JAXBContexts.getStaticContext("com.elsatia.model.customlibrary");
        Element dom = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(LIBRARY_XML))).getDocumentElement();
        Element other = dom.getOwnerDocument().createElement("Other");
        Object library = ComponentFactory.unmarshalSubComponent(context, dom);

        // With a null context nothing needs unmarshalling and the element comes back unchanged.
        assertFalse(ComponentFactory.subComponentNeedsUnmarshalling(null, dom));
        assertSame(dom, ComponentFactory.unmarshalSubComponent(null, dom));
        // An element the library context doesn't know makes unmarshalling throw JAXBException.
        assertThrows(JAXBException.class, () -> ComponentFactory.unmarshalSubComponent(context, other));
        // A DOM element with a null class loader needs no reload.
        assertFalse(ComponentFactory.subComponentNeedsReload(context, dom, null));
        try (URLClassLoader child = new URLClassLoader(new URL[0], getClass().getClassLoader());
                URLClassLoader unrelated = new URLClassLoader(new URL[0], null)) {
            // A child of the test's class loader needs no reload, but a loader with a null parent
            // and no URLs does.
            assertFalse(ComponentFactory.subComponentNeedsReload(context, library, child));
            assertTrue(ComponentFactory.subComponentNeedsReload(context, library, unrelated));
        }
    }

    @Test
    void schedulerPurgesEveryAccountAtMinute30() throws Exception {
        ContainerConfig container = new ContainerConfig();
        TestAccounts.newAccount(container, root);
        AccountConfig first = TestAccounts.newAccount(container, root);
        AccountConfig second = TestAccounts.newAccount(container, root);
        ComponentFactory firstFactory = register(first, policy(1, false), null);
        ComponentFactory secondFactory = register(second, policy(1, false), null);
        write(first, "d", "a", "A");
        write(second, "d", "a", "A");
        firstFactory.getComponent("a", "d");
        secondFactory.getComponent("a", "d");
        Thread.sleep(1100);

        // Both factories use a 1-second idle time and entries are past it, yet minute 29 purges
        // nothing. Minute 30 of the container's one scheduler purges the idle entries of both
        // accounts.
        Scheduler.getInstance(container).runDueEntries(29);
        assertEquals(1, firstFactory.getCacheSize());
        Scheduler.getInstance(container).runDueEntries(30);
        assertEquals(0, firstFactory.getCacheSize());
        assertEquals(0, secondFactory.getCacheSize());
    }

    @Test
    @SuppressWarnings("deprecation")
    void deprecatedGetInstanceFollowsCurrentAccount() {
        ContainerConfig container = new ContainerConfig();
        AccountConfig first = TestAccounts.newAccount(container, root);
        AccountConfig second = TestAccounts.newAccount(container, root);
        ComponentFactory firstFactory = register(first);
        ComponentFactory secondFactory = register(second);
        try {
            // The deprecated no-argument getInstance returns the factory of the account set as
            // current on this thread. Resetting it to null in finally keeps the account from
            // leaking into later tests on the same thread.
            ContainerExecution.setCurrentAccountConfig(first);
            assertSame(firstFactory, ComponentFactory.getInstance());
            ContainerExecution.setCurrentAccountConfig(second);
            assertSame(secondFactory, ComponentFactory.getInstance());
        } finally {
            ContainerExecution.setCurrentAccountConfig(null);
        }
    }
}
