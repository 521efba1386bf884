/*
 * Checks ComponentParsingUtil.analyzeComponent, which fills a component's References and
 * Properties lists from its Object XML. load() writes a component into a fresh account, optionally
 * appends existing lists, and reads it back through a ComponentFactory. The factory uses either
 * its own loader, which yields typed objects such as ProcessModel, or DOM_LOADER, which leaves the
 * Object content as a DOM Node. analyzed() runs the analysis and flattens both lists into one
 * sorted string, so each check is a single string comparison that does not depend on order.
 */
package com.elsatia.component.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.elsatia.component.CertificateFactory;
import com.elsatia.component.ComponentFactory;
import com.elsatia.component.CustomLibraryManager;
import com.elsatia.component.ProcessAttachmentManager;
import com.elsatia.component.ScriptCachingLoadListener;
import com.elsatia.component.TestAccounts;
import com.elsatia.container.config.AccountConfig;
import com.elsatia.jaxb.JAXBContexts;
import com.elsatia.model.platform.Component;
import com.elsatia.model.process.ProcessModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.w3c.dom.Node;

class ComponentParsingUtilTest {

    /**
     * A process with three shapes, which yields one reference per referenced id, keyed by shape
     * name.
     */
    private static final String PROCESS = """
            <process><shapes>
              <shape name="shape1" shapetype="connectoraction">
                <configuration><connectoraction connectionId="conn1" operationId="op1"/></configuration>
              </shape>
              <shape name="shape2" shapetype="map"><configuration><map mapId="map1"/></configuration></shape>
              <shape name="shape3" shapetype="processcall"><configuration><processcall processId="proc2"/></configuration></shape>
            </shapes></process>""";
    /**
     * The connector action shape gives two references, with .connection and .operation suffixes;
     * the map and process call shapes give one each.
     */
    private static final String PROCESS_REFS = "shape1.connection=conn1 shape1.operation=op1 shape2=map1 shape3=proc2";

    /**
     * A loader that unmarshals the whole file with the static JAXB context for the platform model
     * package. It reads through an event reader from the factory that is passed in, and the try
     * block closes the stream.
     */
    private static final ComponentFactory.ComponentLoader DOM_LOADER = new ComponentFactory.ComponentLoader() {
        @Override
        public Component loadComponent(XMLInputFactory factory, File source)
                throws JAXBException, IOException, XMLStreamException {
            try (InputStream in = new FileInputStream(source)) {
                return (Component) JAXBContexts.getStaticContext("com.elsatia.model.platform").createUnmarshaller()
                        .unmarshal(factory.createXMLEventReader(in));
            }
        }

        @Override
        public boolean unmarshalWrappedObject(Component component) {
            return false;
        }
    };

    @TempDir
    File root;

    /**
     * Each call makes a new account with a random id, so several components loaded in one test
     * never share a directory. A null loader makes the factory use its own loading.
     */
    private Component load(ComponentFactory.ComponentLoader loader, String id, String type, String object,
            String lists) throws Exception {
        AccountConfig account = TestAccounts.newAccount(root);
        ComponentFactory factory = new ComponentFactory(account, null, loader).registerInstance();
        new ProcessAttachmentManager(account).registerInstance();
        new CustomLibraryManager(account).registerInstance();
        CertificateFactory.getInstance(account);
        ScriptCachingLoadListener.create(account);
        String dir = account.getComponentDirectory();
        // The directory is added before the file is written, so the test expects getComponent to
        // find a component that was not on disk when addFactory ran.
        factory.addFactory(dir);
        File file = TestAccounts.writeComponent(account, dir, id, type, id, object);
        // Existing References and Properties elements are inserted just before the closing
        // Component tag, after Object; with an empty string the file is unchanged.
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("</Component>", lists + "</Component>"));
        return factory.getComponent(id, dir);
    }

    /**
     * Mutates the component in place, then maps references to "refId=compId" and properties to
     * "name:value". An absent list becomes "refs:null" or "props:null", and everything is sorted
     * and joined with spaces. For the process above: "props:null" sorts before the "shape1..."
     * tokens, since "p" precedes "s".
     */
    private static String analyzed(Component c, boolean replaceRefs, boolean replaceProps) {
        ComponentParsingUtil.analyzeComponent(c, replaceRefs, replaceProps);
        return Stream.concat(
                c.getReferences() == null ? Stream.of("refs:null")
                        : c.getReferences().getRefs().stream().map(r -> r.getRefId() + "=" + r.getCompId()),
                c.getProperties() == null ? Stream.of("props:null")
                        : c.getProperties().getProperties().stream().map(p -> p.getName() + ":" + p.getValue()))
                .sorted().collect(Collectors.joining(" "));
    }

    @Test
    void analyzesProcessLoadedByFactory() throws Exception {
        Component c = load(null, "p1", "process", PROCESS, "");

        // The factory's own loader turns process XML into a ProcessModel.
        assertInstanceOf(ProcessModel.class, c.getObject().getXmlData());
        assertEquals("props:null " + PROCESS_REFS, analyzed(c, true, true));
    }

    @Test
    void replacesListsOnlyWhenAsked() throws Exception {
        Component c = load(null, "p1", "process", PROCESS, "<References><Ref refId='old' compId='x'/></References>"
                + "<Properties><Property name='old' value='v'/></Properties>");

        // With both flags false the existing lists are left as they are; ":" sorts before "=", so
        // the property token comes first.
        assertEquals("old:v old=x", analyzed(c, false, false));
        // Only the references are replaced, with the ones derived from the process shapes.
        assertEquals("old:v " + PROCESS_REFS, analyzed(c, true, false));
        // The references from the previous call stay. The expected string has neither "old:v" nor
        // "props:null", so the properties list is left present but empty.
        assertEquals(PROCESS_REFS, analyzed(c, false, true));
        Component failing = load(null, "w1", "webservice.external", "<WebProxy/>",
                "<References><Ref refId='old' compId='x'/></References>");
        // For this web proxy with an empty body, the old reference survives even with replaceRefs
        // true, and no properties are added.
        assertEquals("old=x props:null", analyzed(failing, true, true));
        Component empty = load(null, "p2", "process", "<process><shapes/></process>", "");
        // A process without shapes and without existing lists gives neither list.
        assertEquals("props:null refs:null", analyzed(empty, true, true));
    }

    static Stream<Arguments> types() {
        // Each row gives a component type, its Object XML and the expected tokens in any order.
        // For example, documentcache with profile pr1 gives docCacheProfile=pr1 and props:null.
        // crossref uses the same XML but is expected to give nothing, so the result depends on the
        // type and not only on the elements. In the connector-action row, field f1 becomes a
        // reference while f2 does not. In the last process row, ids that are a space, the text
        // "null" or empty produce no references.
        return Stream.of(
                Arguments.of("connector-settings", "<HttpSettings><SSLOptions clientsslalias='k1' trustedcertalias='t1'/>"
                        + "</HttpSettings>", "client-sslcert=k1 public-sslcert=t1 props:null"),
                Arguments.of("connector-action", "<Operation><Configuration><Op requestProfile='rq' responseProfile='rs'>"
                        + "<field id='f1' value='9f0c7c52-3a4e-4a57-9d11-5a0b5c1e2f3a'/><field id='f2' value='v2'/>"
                        + "</Op></Configuration><Caching docCache='dc1'/></Operation>", "request-profile=rq "
                        + "response-profile=rs f1=9f0c7c52-3a4e-4a57-9d11-5a0b5c1e2f3a documentCache=dc1 props:null"),
                Arguments.of("transform.map", "<Map fromProfile='pf' toProfile='pt'><DocumentCacheJoins>"
                        + "<DocumentCacheJoin docCacheJoinId='1' docCache='dc1'/></DocumentCacheJoins><Functions>"
                        + "<FunctionStep key='2' id='fn1'/><FunctionStep key='3'><Configuration>"
                        + "<ConnectorCall connectionId='c1' operationId='o1'/></Configuration></FunctionStep>"
                        + "</Functions></Map>", "fromProfile=pf toProfile=pt docCache1=dc1 function-2=fn1 "
                        + "function-3-connection=c1 function-3-operation=o1 props:null"),
                Arguments.of("transform.function", "<MapFunction><Steps><FunctionStep key='1'><Configuration>"
                        + "<CrossRefLookup crossRefTableId='x1'/></Configuration></FunctionStep></Steps></MapFunction>",
                        "function-1-table=x1 props:null"),
                Arguments.of("profile.edi", "<EdiProfile><ProfileProperties><EdiGeneralInfo standard='x12'/><EdiOptions>"
                        + "<EdiX12Options transmission='850'/></EdiOptions></ProfileProperties></EdiProfile>",
                        "refs:null standard:x12 docType:850"),
                Arguments.of("profile.db", "<DatabaseProfile><ProfileProperties><DatabaseGeneralInfo executionType='read'/>"
                        + "</ProfileProperties></DatabaseProfile>", "refs:null dbsubtype:read"),
                Arguments.of("certificate", "<Certificate><Type>PUBLIC</Type></Certificate>", "refs:null cert-type:PUBLIC"),
                Arguments.of("tradingpartner", "<TradingPartner standard='x12' classification='tradingpartner' "
                        + "organizationId='org1' identifier='i1'><PartnerInfo><X12PartnerInfo><X12ControlInfo>"
                        + "<ISAControlInfo interchangeidqual='ZZ' interchangeid='ACME'/><GSControlInfo applicationcode='A'/>"
                        + "</X12ControlInfo></X12PartnerInfo></PartnerInfo><PartnerCommunication><X12PartnerCommunication>"
                        + "<CommunicationOptions><CommunicationOption method='as2' partnerSettingsId='s1'>"
                        + "<CommunicationSettings docType='850'><SettingsObject><AS2SendSettings sslAlias='c2'/>"
                        + "</SettingsObject></CommunicationSettings></CommunicationOption></CommunicationOptions>"
                        + "</X12PartnerCommunication></PartnerCommunication><DocumentTypes>"
                        + "<DocumentType type='850' profileId='pr1'/></DocumentTypes></TradingPartner>",
                        "organization=org1 as2-channel=s1 as2-tradingpartner-sslcert-850=c2 tp-docType-850-profile=pr1 "
                        + "standard:x12 classification:tradingpartner organization:org1 identifier:i1 "
                        + "interchangeidqual:ZZ interchangeid:ACME applicationcode:A as2:true"),
                Arguments.of("tporganization", """
                        <TradingPartnerOrganization>
                          <ContactInfo contactname="Ann" phone="555" email="ann@example.com"/>
                        </TradingPartnerOrganization>""",
                        "refs:null organization-name:Ann organization-phone:555 organization-email:ann@example.com"),
                Arguments.of("documentcache", "<DocumentCache profile='pr1'/>", "docCacheProfile=pr1 props:null"),
                Arguments.of("flowservice", "<FlowService><flowDatabase profileId='d0'/><flowDatabase profileId='d1'/>"
                        + "</FlowService>", "database.profile.0=d0 database.profile.1=d1 props:null"),
                Arguments.of("tpgroup", "<TradingPartnerGroup><TradingPartnerEntry keyIndex='1' partnerId='tp1'/>"
                        + "</TradingPartnerGroup>", ".tradingPartner.1=tp1 props:null"),
                Arguments.of("webservice", "<WebService><metaInfo organizationId='org1'/><profileOverrides>"
                        + "<override key='req' componentId='p1'/></profileOverrides></WebService>",
                        "publisher=org1 req=p1 props:null"),
                Arguments.of("webservice.external", "<WebProxy><metaInfo organizationId='org2'/></WebProxy>",
                        "publisher=org2 props:null"),
                Arguments.of("tpcommoptions", "<TPCommOptions><TradingPartnerCommunicationOption>"
                        + "<EdiPartnerCommunicationSettings docType='850'><SettingsObject><FTPSettings>"
                        + "<SSLOptions clientsslalias='k3'/></FTPSettings></SettingsObject></EdiPartnerCommunicationSettings>"
                        + "</TradingPartnerCommunicationOption></TPCommOptions>", "ftp-sslcert-850=k3 props:null"),
                Arguments.of("process", "<process><shapes><shape name='shape1' shapetype='connectoraction'><configuration>"
                        + "<connectoraction connectionId=' ' operationId='null'/></configuration></shape>"
                        + "<shape name='shape2' shapetype='processcall'><configuration><processcall processId=''/>"
                        + "</configuration></shape></shapes></process>", "props:null refs:null"),
                Arguments.of("crossref", "<DocumentCache profile='pr1'/>", "props:null refs:null"));
    }

    @ParameterizedTest
    @MethodSource("types")
    void analyzesEachTypeOnDomObjects(String type, String object, String expected) throws Exception {
        Component c = load(DOM_LOADER, "c1", type, object, "");

        // With DOM_LOADER the Object content must remain a DOM Node, so the analysis is exercised
        // on its DOM path.
        assertInstanceOf(Node.class, c.getObject().getXmlData());
        // The expected tokens are sorted the same way as the output of analyzed, so the row may
        // list them in any order, but each token must contain no space.
        assertEquals(Stream.of(expected.split(" ")).sorted().collect(Collectors.joining(" ")), analyzed(c, true, true));
    }
}
