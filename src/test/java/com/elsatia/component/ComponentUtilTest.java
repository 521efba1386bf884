/*
 * Tests for ComponentUtil's static helpers: mapping a directory and id to a component file,
 * reading properties and references from a loaded component, reading hard references from
 * unmarshalled process actions, and checking UUID strings. The load helper builds a whole account
 * with every component service registered. It writes a process component, splices extra Properties
 * and References XML into it, and loads it through the factory. It also sets the account and file
 * fields, which is why only tests that call load first may use them.
 */
package com.elsatia.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.jaxb.JAXBContexts;
import com.elsatia.model.platform.Component;
import com.elsatia.restlet.jaxb.JAXBUtil;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

class ComponentUtilTest {

    @TempDir
    File root;
    private AccountConfig account;
    private File file;

    /**
     * Registers the same set of per-account services the other component tests set up, so loading
     * the component has everything it needs.
     */
    private Component load(String id, String lists) throws Exception {
        account = TestAccounts.newAccount(root);
        ComponentFactory factory = new ComponentFactory(account).registerInstance();
        new ProcessAttachmentManager(account).registerInstance();
        new CustomLibraryManager(account).registerInstance();
        CertificateFactory.getInstance(account);
        ScriptCachingLoadListener.create(account);
        String dir = account.getComponentDirectory();
        file = TestAccounts.writeComponent(account, dir, id, "process", id, "<process/>");
        // Inserts the extra lists as the last children of the Component element; this relies on
        // the written XML containing the closing tag.
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("</Component>", lists + "</Component>"));
        factory.addFactory(dir);
        return factory.getComponent(id, dir);
    }

    /**
     * Unmarshals an action element with the static JAXB context for the process model package,
     * producing the objects getHardReference inspects.
     */
    private static Object action(String xml) throws Exception {
        return JAXBUtil.unmarshal(JAXBContexts.getStaticContext("com.elsatia.model.process"),
                DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(xml))).getDocumentElement());
    }

    @Test
    void looksUpComponentsAndShapes() throws Exception {
        Component c = load("p1", "<References><Ref refId=\"shape1.connection\" compId=\"conn1\"/></References>"
                + "<Properties><Property name=\"cert-type\" value=\"PUBLIC\"/></Properties>");
        Object connector = action("<connectoraction connectionId=\"conn1\" operationId=\"op1\"/>");

        // Maps directory plus id to exactly the file that writeComponent created.
        assertEquals(file, ComponentUtil.toComponentFile(account.getComponentDirectory(), "p1", account));
        assertEquals("PUBLIC", ComponentUtil.getProperty(c, "cert-type"));
        assertEquals("conn1", ComponentUtil.getReference(c, "shape1.connection"));
        // The suffix after the shape name picks the attribute: connection reads connectionId and
        // operation reads operationId from a connector action, while myTradingPartner reads
        // myTradingPartnerId from a trading partner action.
        assertEquals("conn1", ComponentUtil.getHardReference("shape1.connection", connector));
        assertEquals("op1", ComponentUtil.getHardReference("shape1.operation", connector));
        assertEquals("tp1", ComponentUtil.getHardReference("shape1.myTradingPartner",
                action("<tradingpartneraction myTradingPartnerId=\"tp1\"/>")));
        // A well-formed 8-4-4-4-12 hex UUID is accepted, and a plain id such as conn1 is rejected.
        assertTrue(ComponentUtil.isValidUUID("9f0c7c52-3a4e-4a57-9d11-5a0b5c1e2f3a"));
        assertFalse(ComponentUtil.isValidUUID("conn1"));
    }

    @Test
    void lookupsTakeTheFirstMatchOrGiveNull() throws Exception {
        Component c = load("p1", "<References><Ref refId=\"r\" compId=\"a\"/><Ref refId=\"r\" compId=\"b\"/></References>"
                + "<Properties><Property name=\"n\" value=\"1\"/><Property name=\"n\" value=\"2\"/></Properties>");

        // With duplicate names, the first entry in document order wins: 1 rather than 2, and a
        // rather than b.
        assertEquals("1", ComponentUtil.getProperty(c, "n"));
        assertEquals("a", ComponentUtil.getReference(c, "r"));
        // Properties and references are looked up separately, so a name present in only one of
        // them gives null from the other.
        assertNull(ComponentUtil.getProperty(c, "r"));
        assertNull(ComponentUtil.getReference(c, "n"));
    }

    @Test
    void hardReferencesNeedTheMatchingAction() throws Exception {
        Object connector = action("<connectoraction connectionId=\"conn1\"/>");
        Object partner = action("<tradingpartneraction myTradingPartnerId=\"tp1\"/>");

        // A key whose suffix doesn't fit the action's type gives null rather than an error.
        assertNull(ComponentUtil.getHardReference("shape1.connection", partner));
        assertNull(ComponentUtil.getHardReference("shape1.operation", partner));
        assertNull(ComponentUtil.getHardReference("shape1.myTradingPartner", connector));
        // The shape2 key gives null here, although the same connectionId is returned for a shape1
        // key in looksUpComponentsAndShapes.
        assertNull(ComponentUtil.getHardReference("shape2.connection", connector));
    }
}
