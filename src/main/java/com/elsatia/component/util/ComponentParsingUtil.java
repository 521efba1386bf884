/*
 * Derives the references a platform component makes to other components, plus a few searchable
 * properties, by walking the XML form of that component. analyzeComponent is the entry point.
 * determineRefs marshals the component, parses it into a JDOM tree and hands the body element to
 * one parser per component type. Each parser descends through shapes, steps, parameters, settings
 * or partner nodes and appends to two lists shared by the whole walk. Every reference pairs a
 * path-like ref ID, built from prefixes, shape names, keys and suffixes, with a component ID read
 * from an attribute or element text. The lists are written back only after the walk finishes and
 * only when the caller asks; parseComponentMetaData separately reads root attributes from a StAX
 * stream.
 */
package com.elsatia.component.util;

import com.elsatia.component.ComponentUtil;
import com.elsatia.model.platform.Component;
import com.elsatia.model.platform.ComponentMetaData;
import com.elsatia.restlet.jaxb.JAXBUtil;
import com.elsatia.util.LogUtil;
import com.elsatia.util.ObjectUtil;
import com.elsatia.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.jdom.Element;
import org.jdom.input.DOMBuilder;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * This class generates components references from a component XML object model
 *
 */
public class ComponentParsingUtil {
    /**
     * Used for two cases: a failed parse in analyzeComponent is logged at WARNING, and a component
     * ID rejected by Ref.setCompId in appendRef is logged at INFO.
     */
    private final static Logger LOG = LogUtil.getLogger(ComponentParsingUtil.class);
    // Map function types.
    private final static String FUNCTION_TYPE_CONNECTOR_CALL = "ConnectorCall";
    private final static String FUNCTION_TYPE_CROSSREF = "CrossRefLookup";
    private final static String FUNCTION_TYPE_SQL = "SqlLookup";
    private final static String FUNCTION_TYPE_DOCUMENT_CACHE = "DocumentCacheLookup";
    private final static String FUNCTION_TYPE_SCRIPTING = "Scripting";
    private final static String FUNCTION_TYPE_DEFINED_PROCESS = "DefinedProcessProperty";
    // Process parameter types.
    private final static String PARAMETER_TYPE_PROFILE = "profileelement";
    private final static String PARAMETER_TYPE_STATIC = "staticparameter";
    private final static String PARAMETER_TYPE_PROCESS = "processparameter";
    private final static String PARAMETER_TYPE_SQL = "sqlparameter";
    private final static String PARAMETER_TYPE_SP = "spparameter";
    private final static String PARAMETER_TYPE_TRACK = "trackparameter";
    private final static String PARAMETER_TYPE_DATE = "dateparameter";
    private final static String PARAMETER_TYPE_KEYGEN = "keygenparameter";
    private final static String PARAMETER_TYPE_CONNECTOR = "connectorparameter";
    private final static String PARAMETER_TYPE_CROSSREF = "crossrefparameter";
    private final static String PARAMETER_TYPE_TRADING_PARTNER = "tradingpartnerparameter";
    private final static String PARAMETER_TYPE_DOCUMENT_CACHE = "documentcacheparameter";
    private final static String PARAMETER_TYPE_DEFINED_PROCESS = "definedprocessparameter";

    // Settings types.
    private final static String SETTINGS_TYPE_AS2_SERVER = "AS2ServerSettings";
    private final static String SETTINGS_TYPE_AS2_SEND = "AS2SendSettings";
    private final static String SETTINGS_TYPE_FTP = "FTPSettings";
    private final static String SETTINGS_TYPE_HTTP = "HttpSettings";
    private final static String SETTINGS_TYPE_HTTP_SERVER = "AS2Settings";
    // Process shape types.
    private final static String SHAPE_TYPE_BRANCH = "branch";
    private final static String SHAPE_TYPE_CLEANSE = "cleanse";
    private final static String SHAPE_TYPE_CONNECTOR_ACTION = "connectoraction";
    private final static String SHAPE_TYPE_DATA_PROCESS = "dataprocess";
    private final static String SHAPE_TYPE_DECISION = "decision";
    private final static String SHAPE_TYPE_DOCUMENT_PROPERTIES = "documentproperties";
    private final static String SHAPE_TYPE_EXCEPTION = "exception";
    private final static String SHAPE_TYPE_MAP = "map";
    private final static String SHAPE_TYPE_MESSAGE = "message";
    private final static String SHAPE_TYPE_PROCESS_CALL = "processcall";
    private final static String SHAPE_TYPE_PROGRAM_COMMAND = "programcmd";
    private final static String SHAPE_TYPE_ROUTE = "route";
    private final static String SHAPE_TYPE_START = "start";
    private final static String SHAPE_TYPE_STOP = "stop";
    private final static String SHAPE_TYPE_TRADING_PARTNER_ACTION = "tradingpartneraction";
    private final static String SHAPE_TYPE_BUSINESS_RULES = "businessrules";
    private final static String SHAPE_TYPE_DOC_CACHE_LOAD = "doccacheload";
    private final static String SHAPE_TYPE_DOC_CACHE_RETRIEVE = "doccacheretrieve";
    private final static String SHAPE_TYPE_DOC_CACHE_REMOVE = "doccacheremove";
    private final static String SHAPE_TYPE_CHANGE_DATA_CAPTURE = "changedatacapture";
    private final static String SHAPE_TYPE_NOTIFY = "notify";
    // Map data processing shape step types.
    private final static String STEP_TYPE_REPLACE = "dataprocessreplace";
    private final static String STEP_TYPE_ZIP = "dataprocesszip";
    private final static String STEP_TYPE_UNZIP = "dataprocessunzip";
    private final static String STEP_TYPE_SPLIT = "documentsplit";
    private final static String STEP_TYPE_CHAR_CODE = "dataprocesscharcode";
    private final static String STEP_TYPE_CONVERT_TO_FF = "dataprocessconverttoflatfile";
    private final static String STEP_TYPE_COMBINE = "dataprocesscombine";
    private final static String STEP_TYPE_MIME_FORMAT = "dataprocessmimeformat";
    private final static String STEP_TYPE_MIME_PARSE = "dataprocessmimeparse";
    private final static String STEP_TYPE_XSLT = "dataprocessxslt";
    private final static String STEP_TYPE_PGP_ENCRYPT = "dataprocesspgpencrypt";
    private final static String STEP_TYPE_PGP_DECRYPT = "dataprocesspgpdecrypt";
    private final static String STEP_TYPE_SCRIPT = "dataprocessscript";
    // Shape types and steps types which don't have relationships.
    private static final Set<String> REFERENCELESS_TYPES = new HashSet<>();
    /**
     * parseShapeNode returns before reading a shape's configuration when its shapetype is in this
     * set, so branch and stop shapes never contribute refs.
     */
    private static final Set<String> REFERENCELESS_SHAPE_TYPES = new HashSet<>();
    /**
     * parseDataProcessStep stops at a step whose detail element name is in this set, before the
     * switch on step types is reached.
     */
    private static final Set<String> REFERENCELESS_STEP_TYPES = new HashSet<>();
    /**
     * parseParameterDetailNode returns at once for these parameter element names, so static,
     * process, track, keygen and date parameters add nothing, and neither do their nested
     * children.
     */
    private static final Set<String> REFERENCELESS_PARAMETER_TYPES = new HashSet<>();

    // Various node names and ref names.
    private static final String DOCUMENT_CACHE = "documentCache";
    private static final String MY_COMPANY_INFO = "myCompanyInfo";
    private static final String COMPONENT_ID = "componentId";
    private static final String KEY_INDEX = "keyIndex";
    private static final String PARTNER_ID = "partnerId";
    private static final String PROFILE_ID = "profileId";
    private static final String CLASSIFICATION = "classification";
    private static final String ORGANIZATION_ID = "organizationId";
    private static final String SSL_CERT = "sslcert";
    private static final String SSL_ALIAS = "sslAlias";
    private static final String REQUEST_PROFILE = "requestProfile";
    private static final String RESPONSE_PROFILE = "responseProfile";
    private static final String SIGNING_CERT = "signingCert";
    private static final String SIGN_ALIAS = "signAlias";
    private static final String PARAMETERS = "parameters";
    private static final String MY_PARTNER_INFO = "myPartnerInfo";
    private static final String ENCRYPTION_CERT = "encryptionCert";
    private static final String ENCRYPT_ALIAS = "encryptAlias";
    private static final String MDN_CERT = "mdnCert";
    private static final String MDN_ALIAS = "mdnAlias";
    private static final String DOC_CACHE = "docCache";
    private static final String CONNECTION = "connection";
    private static final String CONNECTION_ID = "connectionId";
    private static final String OPERATION_ID = "operationId";
    private static final String STANDARD = "standard";
    private static final String DOC_TYPE = "docType";
    /**
     * Appended to ref IDs that point at a profile, so a base of "shape3" becomes "shape3-profile".
     */
    private static final String PROFILE_REF = "-profile";
    private static final String CLIENT_SSL_ALIAS = "clientSSLAlias";
    private static final String CONFIGURATION = "Configuration";
    private static final String REQUEST_PROFILE_GENERIC = "request-profile";
    private static final String RESPONSE_PROFILE_GENERIC = "response-profile";
    private static final String GENERIC_CONNECTION_CONFIG = "GenericConnectionConfig";
    private static final String MQTT_SETTINGS = "MQTTSettings";
    private static final String OFTP_CONNECTION_SETTINGS = "OFTPConnectionSettings";
    private static final String CLIENT_PRIVATE_SSL_ALIAS = "clientPrivateSSLAlias";
    private static final String QUEUE_SETTINGS = "QueueSettings";
    private static final String MLLP_SEND_SETTINGS = "MLLPSendSettings";
    private static final String SSL_OPTIONS = "SSLOptions";
    /**
     * Serves as the fallback prefix for FTP settings and is inserted after the prefix in HTTP and
     * MQTT client certificate IDs.
     */
    private static final String CLIENT = "client-";
    private static final String ATTACHMENT_CACHE = "attachmentCache";
    /**
     * Marks the trusted or public side of a certificate pair: a top-level HTTP setting gets
     * "public-sslcert", and MQTT gets "public-sslcert_" followed by the certificate ID.
     */
    private static final String PUBLIC = "public-";
    private static final String FUNCTION_STEP = "FunctionStep";


    // Static initialize nodes which don't potentially have any relationships.
    static {
        // The lookup sets are filled once, when the class is initialised, and after that they are
        // only read by the parsers.
        REFERENCELESS_TYPES.add("crossref");
        REFERENCELESS_TYPES.add("profile.flatfile");
        REFERENCELESS_TYPES.add("profile.xml");
        REFERENCELESS_TYPES.add("unknown");
        REFERENCELESS_SHAPE_TYPES.add(SHAPE_TYPE_BRANCH);
        REFERENCELESS_SHAPE_TYPES.add(SHAPE_TYPE_STOP);
        REFERENCELESS_STEP_TYPES.add(STEP_TYPE_REPLACE);
        REFERENCELESS_STEP_TYPES.add(STEP_TYPE_ZIP);
        REFERENCELESS_STEP_TYPES.add(STEP_TYPE_UNZIP);
        REFERENCELESS_STEP_TYPES.add(STEP_TYPE_CHAR_CODE);
        REFERENCELESS_PARAMETER_TYPES.add(PARAMETER_TYPE_STATIC);
        REFERENCELESS_PARAMETER_TYPES.add(PARAMETER_TYPE_PROCESS);
        REFERENCELESS_PARAMETER_TYPES.add(PARAMETER_TYPE_TRACK);
        REFERENCELESS_PARAMETER_TYPES.add(PARAMETER_TYPE_KEYGEN);
        REFERENCELESS_PARAMETER_TYPES.add(PARAMETER_TYPE_DATE);
    }

    /**
     * All members are static, and the private constructor keeps the class from being instantiated.
     */
    private ComponentParsingUtil() {

    }

    /**
     * Reads the id, type, name, version and accountId attributes of the root Component element
     * into the given metadata, without reading any further.
     */
    public static <C extends ComponentMetaData> C parseComponentMetaData(XMLEventReader reader, C metaData)
            throws XMLStreamException {
        // The loop discards every event before the first start element, such as the start of the
        // document or a comment, so the first element found is treated as the root Component.
        while (reader.hasNext()) {
            XMLEvent event = reader.nextEvent();
            if (event.isStartElement()) {
                StartElement root = event.asStartElement();
                metaData.setId(getAttribute(root, "id"));
                metaData.setType(getAttribute(root, "type"));
                metaData.setName(getAttribute(root, "name"));
                String version = getAttribute(root, "version");
                // The version text is trimmed and then parsed, so " 3 " becomes 3 and a missing
                // attribute becomes null; a non-numeric value makes Integer.valueOf throw
                // NumberFormatException, which is not an XMLStreamException and passes straight to
                // the caller.
                metaData.setVersion(version != null ? Integer.valueOf(version.trim()) : null);
                metaData.setAccountId(getAttribute(root, "accountId"));
                // Returning at once leaves the reader just past the root start tag, so the caller
                // can keep reading the same stream.
                return metaData;
            }
        }
        // Reached only when the stream ends without any start element, for example an empty or
        // prolog-only document.
        throw new XMLStreamException("No Component element found");
    }

    private static String getAttribute(StartElement element, String name) {
        // The QName has no namespace, so an attribute with the same local name but a namespace
        // prefix does not match, and null is returned as for an absent attribute.
        Attribute attribute = element.getAttributeByName(new QName(name));
        return attribute != null ? attribute.getValue() : null;
    }

    /**
     * Rebuilds the component's reference and property lists from its own XML. Each flag decides
     * whether the freshly derived list replaces what the component already holds. With a flag off,
     * or when parsing fails, the derived list is discarded and the component is left as it was.
     */
    public static void analyzeComponent(Component component, boolean replaceRefs, boolean replaceProps) {
        // Both lists are local, so a parse that fails halfway never touches the component;
        // analyzeComponent copies them over only after determineRefs returns normally.
        List<Component.References.Ref> refs = new ArrayList<>();
        List<Component.Properties.Property> props = new ArrayList<>();
        try {
            // Any exception thrown while parsing is logged as a warning and swallowed. The partial
            // lists are then dropped, so the component keeps the refs and props it had.
            determineRefs(component, refs, props);
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace. The return skips both
            // replace blocks, so the flags have no effect on a failed parse.
            LOG.log(Level.WARNING, String.format(
                    "Error while extracting refs and props from Component XML Object, the error is %s",
                    e.getMessage()));
            return;
        }

        // When a References container already exists it is emptied and refilled, so a derived list
        // that is empty clears the old refs: a component holding 3 refs whose XML now yields none
        // ends with 0. When no container exists, one is created only if at least one ref was
        // found.
        if (replaceRefs) {
            Component.References references = component.getReferences();
            if (references != null) {
                component.getReferences().getRefs().clear();
                component.getReferences().getRefs().addAll(refs);
            } else {
                if (!refs.isEmpty()) {
                    Component.References newReferences = new Component.References();
                    newReferences.getRefs().addAll(refs);
                    component.setReferences(newReferences);
                }
            }

        }
        // Same rule as for refs: an existing Properties container is always emptied and refilled,
        // while a new one is attached only when at least one property was derived.
        if (replaceProps) {
            Component.Properties properties = component.getProperties();
            if (properties != null) {
                component.getProperties().getProperties().clear();
                component.getProperties().getProperties().addAll(props);
            } else {
                if (!props.isEmpty()) {
                    Component.Properties newProperties = new Component.Properties();
                    newProperties.getProperties().addAll(props);
                    component.setProperties(newProperties);
                }
            }

        }
    }
    private static void determineRefs(
            Component component,
            List<Component.References.Ref> refs,
            List<Component.Properties.Property> props
    ) throws IOException, SAXException, ParserConfigurationException, JAXBException {
        // Setting ACCESS_EXTERNAL_DTD and ACCESS_EXTERNAL_SCHEMA to an empty string allows no
        // protocols, so external DTDs or schemas named in the marshalled XML are not fetched while
        // parsing.
        DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
        df.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        df.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        // The component is marshalled with JAXBUtil.marshalTemp, parsed to a W3C DOM, then turned
        // into a JDOM tree, because every parser below works on org.jdom.Element.
        Document componentDocument = df
                .newDocumentBuilder()
                .parse(JAXBUtil.marshalTemp(component));
        org.jdom.Document jdomDoc = new DOMBuilder().build(componentDocument);
        // The root's "Object" child wraps the type-specific body, and its first child element is
        // the node each parser receives; getFirstChild gives null when "Object" has no child
        // elements, and every parser reached by the switch starts by returning on a null node.
        Element objectElement = jdomDoc.getRootElement().getChild("Object");
        Element componentElement = getFirstChild(objectElement);

        // Dispatch is on the component's type string. tradingpartner fills both lists, four
        // profile, certificate and organisation types fill only properties, and any type not
        // listed leaves both lists empty, so analyzeComponent then clears existing refs or
        // properties when asked to replace them.
        switch (component.getType()) {
            case "process":
                parseProcess(componentElement, refs);
                break;
            case "connector-settings":
                // Standalone settings and operations are parsed with an empty prefix and suffix,
                // giving bare IDs such as "sslcert"; communication options reach the same parsers
                // with method-specific prefixes instead.
                parseSettings(componentElement, "", "", refs);
                break;
            case "connector-action":
                parseAction(componentElement, "", "", refs);
                break;
            case "transform.map":
                parseMap(componentElement, refs);
                break;
            case "transform.function":
                parseMapFunction(componentElement, refs);
                break;
            case "profile.edi":
                parseEdiProfile(componentElement, props);
                break;
            case "profile.db":
                parseDBProfile(componentElement, props);
                break;
            case "certificate":
                parseCertificate(componentElement, props);
                break;
            case "tradingpartner":
                parseTradingPartner(componentElement, refs, props);
                break;
            case "tporganization":
                parseOrganization(componentElement, props);
                break;
            case "documentcache":
                parseDocumentCache(componentElement, refs);
                break;
            case "flowservice":
                parseFlowService(componentElement, refs);
                break;

            case "tpgroup":
                parseTPGroup(componentElement, refs);
                break;
            case "webservice":
                parseWebService(componentElement, refs);
                break;
            case "webservice.external":
                parseWebProxy(componentElement, refs);
                break;
            case "tpcommoptions":
                parseTPCommonOptions(componentElement, refs);
                break;
            default:
                break;
        }

    }

    /**
     * Parses a shared communication channel: the method comes from the settings element's name,
     * and nothing is read when no method is recognised.
     */
    private static void parseTPCommonOptions(Element partnerElement, List<Component.References.Ref> refs) {
        if (partnerElement != null) {
            Element methodNode = partnerElement.getChild("TradingPartnerCommunicationOption");
            String method = getMethodType(methodNode);
            if (!StringUtil.isBlank(method)) {
                parseSharedCommunicationChannelNode(method, methodNode, refs);
            }
        }
    }

    /**
     * Maps the first child of SettingsObject to a method name by the start of its element name.
     * For example "FTPSettings" gives "ftp", while "SFTPSettings" gives "sftp" because it does not
     * start with "FTP". A missing settings node or an unmatched name gives "", which callers treat
     * as blank.
     */
    private static String getMethodType(Element commOptionNode) {
        Element commSettingsNode = commOptionNode.getChild("EdiPartnerCommunicationSettings");
        String method = "";
        if (commSettingsNode != null) {
            Element settingsNode = commSettingsNode.getChild("SettingsObject");
            if (settingsNode != null) {
                Element settingsTypeNode = getFirstChild(settingsNode);
                String nodeName = settingsTypeNode != null ? settingsTypeNode.getName() : "";
                if (nodeName.startsWith("AS2")) {
                    method = "as2";
                } else if (nodeName.startsWith("Http")) {
                    method = "http";
                } else if (nodeName.startsWith("FTP")) {
                    method = "ftp";
                } else if (nodeName.startsWith("Disk")) {
                    method = "disk";
                } else if (nodeName.startsWith("OFTP")) {
                    method = "oftp";
                } else if (nodeName.startsWith("SFTP")) {
                    method = "sftp";
                }
            }
        }
        return method;
    }

    /**
     * A published proxy yields a single "publisher" ref, taken from the organizationId attribute
     * of its metaInfo child.
     */
    private static void parseWebProxy(Element webProxyNode, List<Component.References.Ref> refs) {
        if (webProxyNode == null) {
            return;
        }
        Element metaInfoNode = webProxyNode.getChild("metaInfo");
        appendRef(refs, "publisher", metaInfoNode, ORGANIZATION_ID);
    }

    /**
     * Adds the publisher ref first, then one ref per override element, using the override's own
     * key attribute as the ref ID and its componentId attribute as the target.
     */
    private static void parseWebService(Element webServiceNode, List<Component.References.Ref> refs) {
        if (webServiceNode == null) {
            return;
        }
        Element metaInfoNode = webServiceNode.getChild("metaInfo");
        appendRef(refs, "publisher", metaInfoNode, ORGANIZATION_ID);
        Element profileOverridesNode = webServiceNode.getChild("profileOverrides");
        if (profileOverridesNode == null) {
            return;
        }
        List<Element> overrideNodes = profileOverridesNode.getChildren("override");
        for (Element overrideNode : overrideNodes
        ) {
            appendRef(refs, overrideNode.getAttributeValue("key"), overrideNode, COMPONENT_ID);
        }
    }

    /**
     * Each partner entry's keyIndex is appended to the ID, so entry "2" gives ".tradingPartner.2".
     * The leading dot comes from the missing shape name that process shapes would put in front.
     */
    private static void parseTPGroup(Element tpGroupNode, List<Component.References.Ref> refs) {
        if (tpGroupNode == null) {
            return;
        }
        List<Element> tradingPartnerEntryNodes = tpGroupNode.getChildren("TradingPartnerEntry");
        for (Element tradingPartnerEntryNode : tradingPartnerEntryNodes
        ) {
            String keyIndex = tradingPartnerEntryNode.getAttributeValue(KEY_INDEX);
            appendRef(refs, ".tradingPartner." + keyIndex, tradingPartnerEntryNode, PARTNER_ID);
        }
    }

    /**
     * The counter follows document order, so the first flowDatabase gives "database.profile.0" and
     * the second gives "database.profile.1". It is a position, not an attribute value.
     */
    private static void parseFlowService(Element flowServiceNode, List<Component.References.Ref> refs) {
        if (flowServiceNode == null) {
            return;
        }
        List<Element> flowDatabases = flowServiceNode.getChildren("flowDatabase");
        int profileIndex = 0;
        for (Element flowDatabaseNode : flowDatabases
        ) {
            parseFlowDatabaseNode(flowDatabaseNode, refs, profileIndex);
            profileIndex = profileIndex + 1;
        }
    }

    private static void parseFlowDatabaseNode(
            Element flowDatabaseNode,
            List<Component.References.Ref> refs,
            int profileIndex
    ) {
        appendRef(refs, "database.profile." + profileIndex, flowDatabaseNode, PROFILE_ID);
    }

    private static void parseDocumentCache(Element documentCacheNode, List<Component.References.Ref> refs) {
        if (documentCacheNode == null) {
            return;
        }
        // The cache's profile is read from the attribute named "profile" and stored under the
        // fixed ID "docCacheProfile".
        appendRef(refs, "docCacheProfile", documentCacheNode, "profile");
    }

    /**
     * Each child of shapes is parsed on its own, and its name attribute becomes the prefix of
     * every ref the shape produces.
     */
    private static void parseProcess(Element processElement, List<Component.References.Ref> refs) {
        if (processElement == null) {
            return;
        }

        Element shapesElement = processElement.getChild("shapes");
        List<Element> shapes = shapesElement.getChildren();

        for (Element shapeNode : shapes) {
            parseShapeNode(shapeNode, refs);
        }
    }

    /**
     * Chooses the handler by the settings element's name. Prefix and suffix are wrapped around
     * most certificate IDs through wrapRefId; MQTT uses the prefix only, and queue, MLLP and
     * generic connection settings use fixed IDs.
     */
    private static void parseSettings(
            Element settingsNode,
            String prefix,
            String suffix,
            List<Component.References.Ref> refs
    ) {
        if (settingsNode == null) {
            return;
        }
        String nodeName = settingsNode.getName();
        if (ObjectUtil.equals(nodeName, SETTINGS_TYPE_AS2_SERVER)) {
            appendRefsForAS2ServerSettings(settingsNode, prefix, suffix, refs);
        } else if (ObjectUtil.equals(nodeName, SETTINGS_TYPE_AS2_SEND)) {
            // AS2 send settings carry two certificates, the server SSL cert under "sslAlias" and
            // the client cert under "clientsslAlias", read from the same element.
            appendRef(refs, wrapRefId(prefix, suffix, SSL_CERT), settingsNode, SSL_ALIAS);
            appendRef(refs, wrapRefId(prefix, suffix, "clientsslcert"), settingsNode, "clientsslAlias");
        } else if (ObjectUtil.equals(nodeName, SETTINGS_TYPE_FTP)) {
            Element sslNode = settingsNode.getChild(SSL_OPTIONS);
            if (sslNode == null) {
                return;
            }
            // FTP certificates live under SSLOptions. "client-" is passed to
            // StringUtil.defaultIfBlank as the fallback for the prefix, and a communication
            // option's prefix such as "ftp-" with suffix "-default" gives "ftp-sslcert-default".
            appendRef(refs,
                    wrapRefId(StringUtil.defaultIfBlank(prefix, CLIENT), suffix, SSL_CERT),
                    sslNode,
                    "clientsslalias"
            );
        } else if (ObjectUtil.equals(nodeName, SETTINGS_TYPE_HTTP)) {
            appendRefsForHttpSettings(settingsNode, prefix, suffix, refs);
        } else if (ObjectUtil.equals(nodeName, SETTINGS_TYPE_HTTP_SERVER)) {
            // The element name "AS2Settings" is what this file names the HTTP server settings
            // type; only the server certificate under sslAlias is read.
            appendRef(refs, wrapRefId(prefix, suffix, SSL_CERT), settingsNode, SSL_ALIAS);
        } else if (ObjectUtil.equals(nodeName, GENERIC_CONNECTION_CONFIG)) {
            addGenericConnectionConfigRefs(settingsNode, refs);
        } else if (ObjectUtil.equals(nodeName, OFTP_CONNECTION_SETTINGS)) {
            // The ref ID is built from the name clientPrivateSSLAlias, while the value is read
            // from the clientSSLAlias attribute of the settings element.
            appendRef(
                    refs,
                    wrapRefId(prefix, suffix, CLIENT_PRIVATE_SSL_ALIAS),
                    settingsNode,
                    CLIENT_SSL_ALIAS
            );
        } else if (ObjectUtil.equals(nodeName, MQTT_SETTINGS)) {
            // MQTT receives only the prefix; its IDs end in the certificate ID itself rather than
            // a suffix.
            appendRefsForMQTT(settingsNode, prefix, refs);
        } else if (ObjectUtil.equals(nodeName, QUEUE_SETTINGS)) {
            appendRefsForQueueSettings(settingsNode, refs);
        } else if (ObjectUtil.equals(nodeName, MLLP_SEND_SETTINGS)) {
            Element sslOptionsNode = settingsNode.getChild(SSL_OPTIONS);
            if (sslOptionsNode != null) {
                // MLLP refs use fixed IDs equal to their attribute names and ignore prefix and
                // suffix, so every MLLP setting produces the same two ref IDs.
                appendRef(refs, CLIENT_SSL_ALIAS, sslOptionsNode, CLIENT_SSL_ALIAS);
                appendRef(refs, SSL_ALIAS, sslOptionsNode, SSL_ALIAS);
            }
        }

    }

    /**
     * The queue component ID is the element's text, not an attribute, and is stored under the
     * fixed ID "queue".
     */
    private static void appendRefsForQueueSettings(Element settingsNode, List<Component.References.Ref> refs) {
        Element queueComponentIdNode = settingsNode.getChild("queueComponentId");
        if (queueComponentIdNode == null) {
            return;
        }
        appendRef(refs, "queue", queueComponentIdNode.getText());
    }

    /**
     * With an empty prefix the two IDs are "client-sslcert" and "public-sslcert". With the HTTP
     * option prefix "http-" and the empty suffix HTTP options always get, they become
     * "http-client-sslcert" and "http-trusted-sslcert".
     */
    private static void appendRefsForHttpSettings(
            Element settingsNode,
            String prefix,
            String suffix,
            List<Component.References.Ref> refs
    ) {
        Element sslNode = settingsNode.getChild(SSL_OPTIONS);
        if (sslNode == null) {
            return;
        }
        appendRef(refs, wrapRefId(prefix + CLIENT, suffix, SSL_CERT), sslNode, "clientsslalias");
        // The second ID changes the prefix locally: "public-" replaces a blank prefix, while a
        // non-blank prefix gets "trusted-" appended.
        prefix += StringUtil.isBlank(prefix) ? PUBLIC : "trusted-";
        appendRef(refs, wrapRefId(prefix, suffix, SSL_CERT), sslNode, "trustedcertalias");
    }

    /**
     * Each certificate ID becomes part of its ref ID. With an empty prefix and certificate text
     * "c1", the IDs are "client-sslcert_c1" and "public-sslcert_c1", so different certificates
     * never share an ID.
     */
    private static void appendRefsForMQTT(Element settingsNode, String prefix, List<Component.References.Ref> refs) {
        Element sslCertNode = settingsNode.getChild("sslCert");
        if (sslCertNode != null) {
            appendRef(refs,
                    wrapRefId(prefix + CLIENT + SSL_CERT + '_', "", sslCertNode.getText()),
                    sslCertNode.getText()
                    );
        }
        Element clientSslCertNode = settingsNode.getChild("clientSslCert");
        if (clientSslCertNode == null) {
            return;
        }
        appendRef(
                refs,
                wrapRefId(prefix + PUBLIC + SSL_CERT + '_', "", clientSslCertNode.getText()),
                clientSslCertNode.getText()
        );
    }

    /**
     * When defaultPartnerSettings exists, both certificate aliases are read from it. Otherwise
     * only sslAlias is read, directly from the settings element, and no client cert ref is made.
     */
    private static void appendRefsForAS2ServerSettings(
            Element settingsNode,
            String prefix,
            String suffix,
            List<Component.References.Ref> refs
    ) {
        Element defaultPartnerSettingsNode = settingsNode.getChild("defaultPartnerSettings");
        if (defaultPartnerSettingsNode != null) {
            appendRef(refs, wrapRefId(prefix, suffix, SSL_CERT), defaultPartnerSettingsNode, SSL_ALIAS);
            appendRef(refs,
                    wrapRefId(prefix, suffix, "clientsslcert"),
                    defaultPartnerSettingsNode,
                    "clientsslAlias"
            );
        } else {
            appendRef(refs, wrapRefId(prefix, suffix, SSL_CERT), settingsNode, SSL_ALIAS);
        }
    }

    /**
     * Every child of the config is checked for an OAuth2Config element, so several fields can each
     * contribute a signature key ref.
     */
    private static void addGenericConnectionConfigRefs(Element settingsNode, List<Component.References.Ref> refs) {
        List<Element> fieldNode = settingsNode.getChildren();
        for (Element field : fieldNode
        ) {
            Element oAuth2ConfigNode = field.getChild("OAuth2Config");
            if (oAuth2ConfigNode != null) {
                parseOAuth2ConfigNode(oAuth2ConfigNode, refs);
            }
        }
    }


    /**
     * The signature key's componentId is both the target and the end of the ref ID, e.g.
     * "signatureKey_" followed by that ID, so each distinct key gets its own ref ID.
     */
    private static void parseOAuth2ConfigNode(Element oAuth2ConfigNode, List<Component.References.Ref> refs) {

        Element jwtParametersNode = oAuth2ConfigNode.getChild("jwtParameters");
        if (jwtParametersNode != null) {
            Element signatureKeyNode = jwtParametersNode.getChild("signatureKey");
            if (signatureKeyNode != null) {
                appendRef(refs, wrapRefId("signatureKey_", "", signatureKeyNode.getAttributeValue(COMPONENT_ID)), signatureKeyNode, COMPONENT_ID);
            }
        }
    }

    /**
     * An operation holds its action under Configuration and may name a document cache under
     * Caching. The method returns early when Configuration is missing, so Caching is then not read
     * either.
     */
    private static void parseAction(
            Element operationNode,
            String prefix,
            String suffix,
            List<Component.References.Ref> refs
    ) {
        if (operationNode == null) {
            return;
        }
        Element configNode = operationNode.getChild(CONFIGURATION);
        if (configNode == null) {
            return;
        }
        Element actionNode = getFirstChild(configNode);
        parseActionNode(actionNode, prefix, suffix, refs);
        Element cachingNode = operationNode.getChild("Caching");
        if (cachingNode == null) {
            return;
        }
        appendRef(refs, DOCUMENT_CACHE, cachingNode, DOC_CACHE);
    }

    /**
     * Chooses by the action element's name. Named AS2, database, HTTP, OFTP, SAP JCo and JMS
     * actions have their own handlers, and every other action falls to generic request and
     * response profiles plus UUID-valued fields.
     */
    private static void parseActionNode(
            Element actionNode,
            String prefix,
            String suffix,
            List<Component.References.Ref> refs
    ) {
        if (actionNode == null) {
            return;
        }
        String nodeName = actionNode.getName();
        if (ObjectUtil.equals(nodeName, "AS2PartnerObject")) {
            addAS2PartnerObjectRefs(actionNode, refs, prefix, suffix);
        } else if (ObjectUtil.equals(nodeName, "AS2SendAction")) {
            addAS2SendActionRefs(actionNode, refs, prefix, suffix);
        } else if (ObjectUtil.equals(nodeName, "AS2ServerListenAction")) {
            addAS2ServerListenActionRefs(actionNode, refs, prefix, suffix);
        } else if (ObjectUtil.equals(nodeName, "DatabaseGetAction")) {
            Element profileNode = actionNode.getChild("ReadProfile");
            if (profileNode == null) {
                return;
            }
            // Get and send database actions share the ref ID "db-profile" and differ only in
            // whether the profile sits under ReadProfile or WriteProfile.
            appendRef(refs, "db-profile", profileNode, PROFILE_ID);
        } else if (ObjectUtil.equals(nodeName, "DatabaseSendAction")) {
            Element profileNode = actionNode.getChild("WriteProfile");
            if (profileNode == null) {
                return;
            }
            appendRef(refs, "db-profile", profileNode, PROFILE_ID);
        } else if (ObjectUtil.equals(nodeName, "HttpGetAction")) {
            addHttpActionRefs(refs, actionNode, "http-requestprofile-GET", "http-responseprofile-GET");
        } else if (ObjectUtil.equals(nodeName, "HttpSendAction")) {
            addHttpActionRefs(refs, actionNode, "http-requestprofile-POST", "http-responseprofile-POST");
        } else if (ObjectUtil.equals(nodeName, "OFTPServerListenAction")) {
            addOFTPRefs(actionNode, refs, prefix, suffix);
        } else if (ObjectUtil.equals(nodeName, "SAPJCOGetAction")) {
            addSAPJCOGETRefs(actionNode, refs);
        } else if (ObjectUtil.equals(nodeName, "SAPJCOListenAction")) {
            addSAPJCOLISTENRefs(actionNode, refs);
        } else if (ObjectUtil.equals(nodeName, "SAPJCOSendAction")) {
            addSAPJCOSENDRefs(actionNode, refs);
        } else if (ObjectUtil.equals(nodeName, "JMSGetAction")) {
            addJMSGetActionRefs(actionNode, refs);
        } else {
            // In the fallback branch the profile attributes are read only if present, because
            // appendRef skips a blank value.
            appendRef(refs, REQUEST_PROFILE_GENERIC, actionNode, REQUEST_PROFILE);
            appendRef(refs, RESPONSE_PROFILE_GENERIC, actionNode, RESPONSE_PROFILE);
            getFieldElementRefs(actionNode, refs);
        }
    }

    /**
     * Only fields whose value attribute passes ComponentUtil.isValidUUID become refs, with the
     * field's own id attribute as the ref ID, so fields holding ordinary settings are left out.
     */
    private static void getFieldElementRefs(Element actionNode, List<Component.References.Ref> refs) {
        List<Element> fieldElements = actionNode.getChildren("field");
        if (fieldElements != null) {
            for (Element element : fieldElements) {
                if (ComponentUtil.isValidUUID(element.getAttributeValue("value"))) {
                    appendRef(refs, element.getAttributeValue("id"), element, "value");
                }
            }
        }
    }

    /**
     * SAP JCo actions read their profiles from requestProfileId and responseProfileId, but store
     * them under the same generic IDs as other connectors.
     */
    private static void addSAPJCOGETRefs(Element actionNode, List<Component.References.Ref> refs) {
        appendRef(refs, REQUEST_PROFILE_GENERIC, actionNode, "requestProfileId");
        appendRef(refs, RESPONSE_PROFILE_GENERIC, actionNode, "responseProfileId");
    }

    private static void addSAPJCOLISTENRefs(Element actionNode, List<Component.References.Ref> refs) {
        appendRef(refs, RESPONSE_PROFILE_GENERIC, actionNode, "responseProfileId");
    }
    private static void addSAPJCOSENDRefs(Element actionNode, List<Component.References.Ref> refs) {
        appendRef(refs, REQUEST_PROFILE_GENERIC, actionNode, "requestProfileId");
    }

    /**
     * JMS get actions point to a destination profile, read from destinationProfileId.
     */
    private static void addJMSGetActionRefs(Element actionNode, List<Component.References.Ref> refs) {
        appendRef(refs, "destination-profile", actionNode, "destinationProfileId");
    }
    /**
     * The ID depends on where the action sits. Reached through parseAction, its parent is
     * Configuration and the generic "request-profile" and "response-profile" are used. Inside an
     * ActionObject of a communication option, the method-specific IDs such as
     * "http-requestprofile-GET" are kept.
     */
    private static void addHttpActionRefs(
            List<Component.References.Ref> refs,
            Element actionNode,
            String requestRefId,
            String responseRefId
    ) {
        String parentNodeName = actionNode.getParentElement().getName();
        if (parentNodeName.equals(CONFIGURATION)) {
            requestRefId = REQUEST_PROFILE_GENERIC;
            responseRefId = RESPONSE_PROFILE_GENERIC;
        }
        appendRef(refs, requestRefId, actionNode, REQUEST_PROFILE);
        appendRef(refs, responseRefId, actionNode, RESPONSE_PROFILE);
    }

    /**
     * When sending, the own-company side supplies the signing certificate, and the partner side
     * supplies the encryption and MDN certificates.
     */
    private static void addAS2SendActionRefs(
            Element actionNode, List<Component.References.Ref> refs,
            String prefix,
            String suffix
    ) {
        Element partnerGroupNode = actionNode.getChild("AS2PartnerGroup");
        if (partnerGroupNode != null) {
            Element myCompanyInfoNode = partnerGroupNode.getChild(MY_COMPANY_INFO);
            if (myCompanyInfoNode != null) {
                appendRef(refs,
                        wrapRefId(prefix, suffix, SIGNING_CERT),
                        myCompanyInfoNode,
                        SIGN_ALIAS
                );
            }
            Element myPartnerInfoNode = partnerGroupNode.getChild(MY_PARTNER_INFO);
            if (myPartnerInfoNode != null) {
                appendRef(refs,
                        wrapRefId(prefix, suffix, ENCRYPTION_CERT),
                        myPartnerInfoNode,
                        ENCRYPT_ALIAS
                );
                appendRef(refs, wrapRefId(prefix, suffix, MDN_CERT), myPartnerInfoNode, MDN_ALIAS);
            }
        }

    }

    /**
     * The partner and the default partner share the same attribute layout. For the default
     * partner, "mytradingpartner" in the prefix becomes "defaulttradingpartner", so
     * "as2-mytradingpartner-" turns into "as2-defaulttradingpartner-" and the two sets of IDs stay
     * apart.
     */
    private static void addAS2PartnerObjectRefs(
            Element actionNode, List<Component.References.Ref> refs,
            String prefix,
            String suffix
    ) {

        Element infoNode = actionNode.getChild("partnerInfo");
        if (infoNode != null) {
            addAS2PartnerInfoRefs(refs, prefix, suffix, infoNode);
        }
        Element defaultPartnerInfoNode = actionNode.getChild("defaultPartnerInfo");
        if (defaultPartnerInfoNode != null) {
            prefix = prefix.replace("mytradingpartner", "defaulttradingpartner");
            addAS2PartnerInfoRefs(refs, prefix, suffix, defaultPartnerInfoNode);
        }

    }

    /**
     * Four certificate IDs are wrapped with prefix and suffix. The attachment cache uses the fixed
     * ID "documentcache" and is not wrapped.
     */
    private static void addAS2PartnerInfoRefs(
            List<Component.References.Ref> refs,
            String prefix,
            String suffix,
            Element infoNode
    ) {
        appendRef(refs, wrapRefId(prefix, suffix, SIGNING_CERT), infoNode, SIGN_ALIAS);
        appendRef(refs, wrapRefId(prefix, suffix, ENCRYPTION_CERT), infoNode, ENCRYPT_ALIAS);
        appendRef(refs, wrapRefId(prefix, suffix, MDN_CERT), infoNode, MDN_ALIAS);
        appendRef(refs, wrapRefId(prefix, suffix, "partnerSslClientCert"), infoNode, CLIENT_SSL_ALIAS);
        Element listenerAttachmentSettingNode = infoNode.getChild("ListenAttachmentSettings");
        if (listenerAttachmentSettingNode != null) {
            appendRef(refs, "documentcache", listenerAttachmentSettingNode, ATTACHMENT_CACHE);
        }

    }

    /**
     * On the listening side the roles are reversed from addAS2SendActionRefs: the own company
     * supplies the encryption and MDN certificates, and the partner supplies the signing
     * certificate.
     */
    private static void addAS2ServerListenActionRefs(
            Element actionNode, List<Component.References.Ref> refs,
            String prefix,
            String suffix
    ) {
        Element partnerGroupNode = actionNode.getChild("AS2PartnerGroup");
        if (partnerGroupNode != null) {
            Element myCompanyInfoNode = partnerGroupNode.getChild(MY_COMPANY_INFO);
            if (myCompanyInfoNode != null) {
                appendRef(refs,
                        wrapRefId(prefix, suffix, ENCRYPTION_CERT),
                        myCompanyInfoNode,
                        ENCRYPT_ALIAS
                );
                appendRef(refs, wrapRefId(prefix, suffix, MDN_CERT), myCompanyInfoNode, MDN_ALIAS);
            }
            Element myPartnerInfoNode = partnerGroupNode.getChild(MY_PARTNER_INFO);
            if (myPartnerInfoNode != null) {
                appendRef(refs,
                        wrapRefId(prefix, suffix, SIGNING_CERT),
                        myPartnerInfoNode,
                        SIGN_ALIAS
                );
            }
        }
        Element mdnOptionsNode = actionNode.getChild("AS2MDNOptions");
        if (mdnOptionsNode != null) {
            // The MDN options' SSL cert is read from an attribute with the same name as the ref.
            appendRef(refs, wrapRefId(prefix, suffix, "mdnSSLCert"), mdnOptionsNode, "mdnSSLCert");
        }
    }

    /**
     * Reads four own-company certificates, then the partner set for both myPartnerInfo and
     * defaultPartnerInfo. Both partner calls pass the same prefix and suffix, so matching
     * certificates in the two nodes produce refs with the same ID.
     */
    private static void addOFTPRefs(
            Element actionNode, List<Component.References.Ref> refs,
            String prefix,
            String suffix
    ) {
        Element oftpPartnerGroupNode = actionNode.getChild("OFTPPartnerGroup");
        if (oftpPartnerGroupNode != null) {
            Element myCompanyInfoNode = oftpPartnerGroupNode.getChild(MY_COMPANY_INFO);
            if (myCompanyInfoNode != null) {
                appendRef(refs,
                        wrapRefId(prefix, suffix, "decrypting-certificate"),
                        myCompanyInfoNode,
                        "decrypting-certificate"
                );
                appendRef(refs,
                        wrapRefId(prefix, suffix, "signing-eerp-certificate"),
                        myCompanyInfoNode,
                        "signing-eerp-certificate"
                );
                appendRef(refs,
                        wrapRefId(prefix, suffix, "signing-certificate"),
                        myCompanyInfoNode,
                        "signing-certificate"
                );
                appendRef(refs,
                        wrapRefId(prefix, suffix, "session-authentication-certificate"),
                        myCompanyInfoNode,
                        "session-authentication-certificate"
                );
            }
            Element myPartnerInfoNode = oftpPartnerGroupNode.getChild(MY_PARTNER_INFO);
            if (myPartnerInfoNode != null) {
                addPartnerRefs(refs, prefix, suffix, myPartnerInfoNode);
            }
            Element defaultPartnerInfoNode = oftpPartnerGroupNode.getChild("defaultPartnerInfo");
            if (defaultPartnerInfoNode != null) {
                addPartnerRefs(refs, prefix, suffix, defaultPartnerInfoNode);
            }
        }

    }

    /**
     * Each attribute name is also the base of its ref ID. With an empty prefix and suffix,
     * "encrypting-certificate" is both the ID and the attribute read.
     */
    private static void addPartnerRefs(
            List<Component.References.Ref> refs,
            String prefix,
            String suffix,
            Element myPartnerInfoNode
    ) {
        appendRef(refs,
                wrapRefId(prefix, suffix, "encrypting-certificate"),
                myPartnerInfoNode,
                "encrypting-certificate"
        );
        appendRef(refs,
                wrapRefId(prefix, suffix, "verifying-eerp-certificate"),
                myPartnerInfoNode,
                "verifying-eerp-certificate"
        );
        appendRef(refs,
                wrapRefId(prefix, suffix, "verifying-signature-certificate"),
                myPartnerInfoNode,
                "verifying-signature-certificate"
        );
        appendRef(refs,
                wrapRefId(prefix, suffix, "session-challenge-certificate"),
                myPartnerInfoNode,
                "session-challenge-certificate"
        );
        appendRef(refs,
                wrapRefId(prefix, suffix, CLIENT_SSL_ALIAS),
                myPartnerInfoNode,
                CLIENT_SSL_ALIAS
        );
    }

    /**
     * A map refers to its source and target profiles, to document caches used in joins, and to the
     * components used by its function steps.
     */
    private static void parseMap(Element mapNode, List<Component.References.Ref> refs) {
        if (mapNode == null) {
            return;
        }
        appendRef(refs, "fromProfile", mapNode, "fromProfile");
        appendRef(refs, "toProfile", mapNode, "toProfile");

        Element documentCacheJoinsNode = mapNode.getChild("DocumentCacheJoins");
        if (documentCacheJoinsNode != null) {
            List<Element> documentCacheJoinElements = documentCacheJoinsNode.getChildren("DocumentCacheJoin");

            for (Element documentCacheJoinElement : documentCacheJoinElements){
                parseDocumentCacheJoin(documentCacheJoinElement, refs);
            }
        }
        Element functionsNode = mapNode.getChild("Functions");

        if (functionsNode == null) {
            return;
        }

        List<Element> steps = functionsNode.getChildren(FUNCTION_STEP);

        for (Element step : steps) {
            parseFunctionStep(step, refs);
        }
    }

    /**
     * The join's docCacheJoinId is appended straight after "docCache", so join "2" gives
     * "docCache2" and each join gets its own ref ID.
     */
    private static void parseDocumentCacheJoin(
            Element documentCacheJoin,
            List<Component.References.Ref> refs
    ) {
        appendRef(
                refs,
                DOC_CACHE + documentCacheJoin.getAttributeValue("docCacheJoinId"),
                documentCacheJoin,
                DOC_CACHE
        );
    }

    /**
     * A standalone map function keeps its steps under Steps, while a map keeps them under
     * Functions; both go through parseFunctionStep.
     */
    private static void parseMapFunction(Element mapFunctionNode, List<Component.References.Ref> refs) {
        if (mapFunctionNode == null) {
            return;
        }

        Element stepsNode = mapFunctionNode.getChild("Steps");
        if (stepsNode == null) {
            return;
        }

        List<Element> steps = stepsNode.getChildren(FUNCTION_STEP);

        for (Element step : steps) {
            parseFunctionStep(step, refs);
        }
    }

    /**
     * A step whose id attribute is not blank refers directly to a component stored under
     * "function-<key>", e.g. "function-3". Otherwise its inline Configuration is examined for
     * lookups.
     */
    private static void parseFunctionStep(Element stepNode, List<Component.References.Ref> refs) {
        String key = stepNode.getAttributeValue("key");
        String builtReference = "function-" + key;
        String functionId = stepNode.getAttributeValue("id");

        if (!StringUtil.isBlank(functionId)) {
            appendRef(refs, builtReference, functionId);
        } else {
            Element configNode = stepNode.getChild(CONFIGURATION);
            parseConfigNode(builtReference, configNode, refs, false);
        }
    }

    /**
     * The first child of Configuration names the function type, and unknown types add nothing. For
     * map steps a '-' is added to the base, so "function-3" with a ConnectorCall gives
     * "function-3-connection".
     */
    private static void parseConfigNode(
            String referenceBase,
            Element configNode,
            List<Component.References.Ref> refs,
            boolean isBusinessRuleShapeData
    ) {
        if (configNode == null) {
            return;
        }

        Element functionDetailNode = getFirstChild(configNode);

        if (functionDetailNode == null) {
            return;
        }

        // Business rule inputs skip the separator, so the function tail is glued directly on, e.g.
        // "shape2-rule1-function4connection".
        if (!isBusinessRuleShapeData) {
            referenceBase += '-';
        }

        String nodeName = functionDetailNode.getName();
        switch (nodeName) {
            case FUNCTION_TYPE_CONNECTOR_CALL:
                parseFunctionConnectorCall(referenceBase, functionDetailNode, refs);
                break;
            case FUNCTION_TYPE_CROSSREF:
                parseFunctionCrossRef(referenceBase, functionDetailNode, refs);
                break;
            case FUNCTION_TYPE_SQL:
                parseFunctionSql(referenceBase, functionDetailNode, refs);
                break;
            case FUNCTION_TYPE_DOCUMENT_CACHE:
                parseFunctionDocumentCache(referenceBase, functionDetailNode, refs);
                break;
            case FUNCTION_TYPE_SCRIPTING:
                parseFunctionScripting(referenceBase, functionDetailNode, refs);
                break;
            case FUNCTION_TYPE_DEFINED_PROCESS:
                parseFunctionDefinedProcess(referenceBase, functionDetailNode, refs);
                break;
            default:
                break;
        }
    }

    /**
     * Reads componentId for the defined process property, e.g. "function-3-processproperty".
     */
    private static void parseFunctionDefinedProcess(
            String referenceBase,
            Element definedProcessNode,
            List<Component.References.Ref> refs
    ) {
        appendRef(refs, referenceBase + "processproperty", definedProcessNode, COMPONENT_ID);
    }

    private static void parseFunctionScripting(
            String referenceBase,
            Element scriptingNode,
            List<Component.References.Ref> refs
    ) {
        appendRef(refs, referenceBase + "scriptingComponent", scriptingNode, COMPONENT_ID);
    }

    private static void parseFunctionDocumentCache(
            String referenceBase,
            Element docCacheNode,
            List<Component.References.Ref> refs
    ) {
        appendRef(refs, referenceBase + DOCUMENT_CACHE, docCacheNode, DOC_CACHE);
    }

    private static void parseFunctionConnectorCall(
            String referenceBase,
            Element connectorCallNode,
            List<Component.References.Ref> refs
    ) {
        // A connector call can point to four components: connection, operation, and output and
        // parameter profiles. Each is read from its own attribute and skipped when blank.
        appendRef(refs, referenceBase + CONNECTION, connectorCallNode, CONNECTION_ID);
        appendRef(refs, referenceBase + "operation", connectorCallNode, OPERATION_ID);
        appendRef(refs, referenceBase + "outputProfile", connectorCallNode, "output-profile");
        appendRef(refs, referenceBase + "parameterProfile", connectorCallNode, "parameter-profile");
    }

    private static void parseFunctionCrossRef(
            String referenceBase,
            Element crossRefNode,
            List<Component.References.Ref> refs
    ) {
        // The cross reference table's ID comes from crossRefTableId and is stored under the base
        // plus "table".
        appendRef(refs, referenceBase + "table", crossRefNode, "crossRefTableId");
    }

    private static void parseFunctionSql(String referenceBase, Element sqlNode, List<Component.References.Ref> refs) {
        // For SQL lookups the connection attribute is named "connection", unlike connector calls,
        // which use connectionId.
        appendRef(refs, referenceBase + CONNECTION, sqlNode, CONNECTION);
    }

    /**
     * Stores the EDI standard as a property. Only for "x12" is the transmission attribute of
     * EdiX12Options also stored, as docType. appendProp returns on a null node, so a missing
     * EdiX12Options adds nothing.
     */
    private static void parseEdiProfile(Element profileElement, List<Component.Properties.Property> props) {
        if (profileElement == null) {
            return;
        }
        Element propertiesNode = profileElement.getChild("ProfileProperties");
        if (propertiesNode != null) {
            Element generalInfoNode = propertiesNode.getChild("EdiGeneralInfo");
            if (generalInfoNode != null) {
                String standard = generalInfoNode.getAttributeValue(STANDARD);
                appendProp(props, STANDARD, standard);
                Element optionsNode = propertiesNode.getChild("EdiOptions");
                if (optionsNode != null) {
                    if (ObjectUtil.equals(standard, "x12")) {
                        Element x12OptionsNode = optionsNode.getChild("EdiX12Options");
                        appendProp(props, DOC_TYPE, x12OptionsNode, "transmission");
                    }
                }
            }
        }
    }

    /**
     * The database execution type is stored under the property name "dbsubtype".
     */
    private static void parseDBProfile(Element profileElement, List<Component.Properties.Property> props) {
        if (profileElement == null) {
            return;
        }
        Element propertiesNode = profileElement.getChild("ProfileProperties");
        if (propertiesNode != null) {
            Element generalInfoNode = propertiesNode.getChild("DatabaseGeneralInfo");
            if (generalInfoNode != null) {
                String standard = generalInfoNode.getAttributeValue("executionType");
                appendProp(props, "dbsubtype", standard);
            }
        }
    }

    /**
     * The certificate type is taken from the text of the Type child, not from an attribute.
     */
    private static void parseCertificate(Element certificateElement, List<Component.Properties.Property> props) {
        if (certificateElement == null) {
            return;
        }
        Element typeNode = certificateElement.getChild("Type");
        if (typeNode != null) {
            appendProp(props, "cert-type", typeNode.getText());
        }

    }

    /**
     * The contact attributes sit on the first child of the organisation body. When there is no
     * child, appendProp receives null and adds nothing.
     */
    private static void parseOrganization(Element partnerElement, List<Component.Properties.Property> props) {
        if (partnerElement == null) {
            return;
        }
        Element organizationElement = getFirstChild(partnerElement);
        appendProp(props, "organization-name", organizationElement, "contactname");
        appendProp(props, "organization-phone", organizationElement, "phone");
        appendProp(props, "organization-email", organizationElement, "email");
    }

    /**
     * A trading partner gives four identity properties, an organisation ref, X12 control
     * properties, a RosettaNet attachment cache ref, per-channel refs and properties, and a
     * profile ref per document type. The standard attribute decides the EDI-specific paths.
     */
    private static void parseTradingPartner(
            Element partnerElement,
            List<Component.References.Ref> refs,
            List<Component.Properties.Property> props
    ) {
        if (partnerElement == null) {
            return;
        }
        String standard = partnerElement.getAttributeValue(STANDARD);
        // isEdi is true only for "x12". It enables X12 control info and adds the "-profile" suffix
        // to document type refs.
        boolean isEdi = ObjectUtil.equals(standard, "x12");
        appendProp(props, STANDARD, partnerElement, STANDARD);
        appendProp(props, CLASSIFICATION, partnerElement, CLASSIFICATION);
        appendProp(props, "organization", partnerElement, ORGANIZATION_ID);
        appendProp(props, "identifier", partnerElement, "identifier");
        String classification = partnerElement.getAttributeValue(CLASSIFICATION);
        // The organisation ref is added only when the attribute exists. appendRef would also skip
        // a blank value or the literal "null".
        if (partnerElement.getAttributeValue(ORGANIZATION_ID) != null) {
            addOrgReference(partnerElement, refs);
        }

        Element partnerInfoNode = partnerElement.getChild("PartnerInfo");
        parsePartnerInfoNode(partnerInfoNode, standard, isEdi, refs, props);

        Element partnerCommNode = partnerElement.getChild("PartnerCommunication");
        // Classification is passed on because AS2 channel prefixes include it, e.g.
        // "as2-mytradingpartner-".
        parsePartnerCommNode(partnerCommNode, classification, refs, props);

        Element typesNode = partnerElement.getChild("DocumentTypes");
        if (typesNode != null) {
            List<Element> types = typesNode.getChildren("DocumentType");
            for (Element type : types) {
                parseTPDocTypeNode(type, refs, isEdi);
            }
        }
    }

    private static void addOrgReference(Element orgNode, List<Component.References.Ref> refs) {
        appendRef(refs, "organization", orgNode.getAttributeValue(ORGANIZATION_ID));
    }

    /**
     * With isEdi, document type "850" gives "tp-docType-850-profile"; without it,
     * "tp-docType-850". Tracked fields are read only when both Tracking and TrackedFields exist.
     */
    private static void parseTPDocTypeNode(Element typeNode, List<Component.References.Ref> refs, boolean isEdi) {
        String type = typeNode.getAttributeValue("type");
        String referenceBase;
        if (isEdi) {
            referenceBase = "tp-docType-" + type + PROFILE_REF;
        } else {
            referenceBase = "tp-docType-" + type;
        }

        appendRef(refs, referenceBase, typeNode, PROFILE_ID);

        Element trackingNode = typeNode.getChild("Tracking");
        if (trackingNode == null) {
            return;
        }

        Element trackedFieldsNode = trackingNode.getChild("TrackedFields");
        if (trackedFieldsNode == null) {
            return;
        }

        List<Element> trackedFields = trackedFieldsNode.getChildren("TrackedField");
        for (Element trackedField : trackedFields) {
            parseTrackedFieldNode(refs, type, trackedField);
        }
    }

    /**
     * The base joins the document type and field, e.g. "850-track-value-3". Each source value then
     * adds "-parameter-<key>" in parseParameterNode, giving e.g.
     * "850-track-value-3-parameter-1-profile".
     */
    private static void parseTrackedFieldNode(
            List<Component.References.Ref> refs,
            String type,
            Element trackedField
    ) {
        String fieldId = trackedField.getAttributeValue("fieldId");
        String referenceBase = type + "-track-value-" + fieldId;
        Element sourceValues = trackedField.getChild("sourcevalues");
        parseParametersNode(referenceBase, sourceValues, refs);
    }

    /**
     * X12 identity values come from ISA and GS control info, and a missing ISA or GS node simply
     * adds no property. The RosettaNet check runs for every standard and filters on its own.
     */
    private static void parsePartnerInfoNode(
            Element partnerNode,
            String standard,
            boolean isEdi,
            List<Component.References.Ref> refs,
            List<Component.Properties.Property> props
    ) {
        if (partnerNode == null) {
            return;
        }
        if (isEdi) {
            Element x12PartnerNode = partnerNode.getChild("X12PartnerInfo");
            if (x12PartnerNode != null) {
                Element x12ControlNode = x12PartnerNode.getChild("X12ControlInfo");
                if (x12ControlNode != null) {
                    Element isaNode = x12ControlNode.getChild("ISAControlInfo");
                    Element gsNode = x12ControlNode.getChild("GSControlInfo");
                    appendProp(props, "interchangeidqual", isaNode, "interchangeidqual");
                    appendProp(props, "interchangeid", isaNode, "interchangeid");
                    appendProp(props, "applicationcode", gsNode, "applicationcode");
                }
            }
        }
        appendRefsForRosettanet(partnerNode, standard, refs);
    }

    /**
     * For RosettaNet partners with a non-blank attachmentCache, a ref with the fixed ID
     * "documentcache" is added.
     */
    private static void appendRefsForRosettanet(
            Element partnerNode, String standard,
            List<Component.References.Ref> refs
    ) {
        if (ObjectUtil.equals(standard, "rosettanet")) {
            Element rnetPartnerNode = partnerNode.getChild("RosettaNetPartnerInfo");
            if (rnetPartnerNode != null) {
                Element msgOptionsNode = rnetPartnerNode.getChild("RosettaNetMessageOptions");
                if (msgOptionsNode != null) {
                    String cacheId = msgOptionsNode.getAttributeValue(ATTACHMENT_CACHE);
                    if (!StringUtil.isBlank(cacheId)) {
                        appendRef(refs, "documentcache", cacheId);
                    }
                }
            }
        }
    }

    /**
     * Only the first child whose name ends in "PartnerCommunication" is read. Each
     * CommunicationOption under it is parsed with the partner's classification.
     */
    private static void parsePartnerCommNode(
            Element partnerCommNode,
            String classification,
            List<Component.References.Ref> refs,
            List<Component.Properties.Property> props
    ) {
        if (partnerCommNode == null) {
            return;
        }

        Element standardCommNode = getStandardCommunicationsNode(partnerCommNode);
        if (standardCommNode != null) {
            Element commOptionsNode = standardCommNode.getChild("CommunicationOptions");
            if (commOptionsNode != null) {
                for (Element methodNode : (List<Element>) commOptionsNode.getChildren("CommunicationOption")) {
                    parseCommunicationOption(methodNode, classification, refs, props);
                }
            }
        }
    }

    /**
     * The scan stops at the first match in document order and returns null when none is found, so
     * later matching children are ignored.
     */
    private static Element getStandardCommunicationsNode(Element partnerCommNode) {
        Element standardCommNode = null;
        for (Object child : partnerCommNode.getChildren()) {
            if (!(child instanceof Element)) {
                continue;
            }
            if (((Element) child).getName().endsWith("PartnerCommunication")) {
                standardCommNode = (Element) child;
                break;
            }
        }
        return standardCommNode;
    }

    /**
     * Shared channels build their prefix from the method, with "tradingpartner-" added for AS2:
     * "as2-tradingpartner-" or e.g. "sftp-".
     */
    private static void parseSharedCommunicationChannelNode(
            String method,
            Element commOptionNode,
            List<Component.References.Ref> refs
    ) {
        if (commOptionNode == null) {
            return;
        }
        String prefix = method + "-" + (ObjectUtil.equals(method, "as2") ? "tradingpartner-" : "");

        Element commSettingsNode = commOptionNode.getChild("EdiPartnerCommunicationSettings");
        if (commSettingsNode == null) {
            return;
        }
        // The suffix is "-" plus the settings' docType, with "default" as the value given to
        // StringUtil.defaultIfBlank for a blank one, so an absent docType on FTP gives
        // "ftp-sslcert-default".
        String suffix = "-" + StringUtil.defaultIfBlank(commSettingsNode.getAttributeValue(DOC_TYPE), "default");

        // OFTP refs drop both prefix and suffix and take their names only from the certificate
        // attributes.
        if (ObjectUtil.equals(method, "oftp")) {
            prefix = "";
            suffix = "";
        }
        // HTTP keeps its prefix but always drops the suffix, so "http-trusted-sslcert" carries no
        // docType.
        suffix = ObjectUtil.equals(method, "http") ? "" : suffix;

        parseSettingsAndAction(commSettingsNode, method, prefix, suffix, refs);
    }

    /**
     * Each option records its method as a property set to "true" and, when partnerSettingsId
     * exists, a "<method>-channel" ref. It then derives prefix and suffix and parses the embedded
     * settings and actions.
     */
    private static void parseCommunicationOption(
            Element commOptionNode,
            String classification,
            List<Component.References.Ref> refs,
            List<Component.Properties.Property> props
    ) {
        if (commOptionNode == null) {
            return;
        }
        String method = commOptionNode.getAttributeValue("method");
        if (!StringUtil.isBlank(method)) {
            appendProp(props, method, "true");
        }
        if (commOptionNode.getAttributeValue("partnerSettingsId") != null) {
            appendRef(refs, method + "-channel", commOptionNode, "partnerSettingsId");
        }
        // For AS2 the classification is placed in the prefix, so classification "mytradingpartner"
        // gives "as2-mytradingpartner-". Other methods get just "<method>-".
        String prefix = method + "-" + (ObjectUtil.equals(method, "as2") ? classification + "-" : "");

        Element commSettingsNode = commOptionNode.getChild("CommunicationSettings");
        if (commSettingsNode == null) {
            return;
        }
        String suffix = "-" + StringUtil.defaultIfBlank(commSettingsNode.getAttributeValue(DOC_TYPE), "default");

        if (ObjectUtil.equals(method, "oftp")) {
            prefix = "";
            suffix = "";
        }
        suffix = ObjectUtil.equals(method, "http") ? "" : suffix;

        parseSettingsAndAction(commSettingsNode, method, prefix, suffix, refs);
    }

    /**
     * Settings and actions get different prefixes. Settings have "mytradingpartner" replaced by
     * "defaulttradingpartner", so "as2-mytradingpartner-" plus suffix "-default" gives
     * "as2-defaulttradingpartner-sslcert-default". Actions keep the original prefix.
     */
    private static void parseSettingsAndAction(
            Element commSettingsNode,
            String method,
            String prefix,
            String suffix,
            List<Component.References.Ref> refs
    ) {
        Element settingsNode = commSettingsNode.getChild("SettingsObject");
        if (settingsNode != null) {
            String newPrefix = prefix.replace("mytradingpartner", "defaulttradingpartner");
            parseSettings(getFirstChild(settingsNode), newPrefix, suffix, refs);
        }

        Element actionsNode = commSettingsNode.getChild("ActionObjects");
        if (actionsNode != null) {
            for (Element actionNode : (List<Element>) actionsNode.getChildren("ActionObject")) {
                parseActionNode(getFirstChild(actionNode), prefix, suffix, refs);
                // Each ActionObject is parsed twice: its first child as an action, and the action
                // object itself for DataProcessing children.
                parseDataProcessingDetails(method, actionNode, refs);
            }
        }
    }

    /**
     * The prefix combines method, action type and "-dp". An ActionObject of type "Get" under FTP
     * gives "ftp-get-dp", and an XSLT step with key 2 then becomes
     * "ftp-get-dp-step2-stylesheetId".
     */
    private static void parseDataProcessingDetails(
            String method,
            Element actionNode,
            List<Component.References.Ref> refs
    ) {
        String type = actionNode.getAttributeValue("type");
        type = type == null ? "" : type;
        List<Element> dataProcessingNodes = actionNode.getChildren("DataProcessing");

        for (Element dataProcessingNode : dataProcessingNodes) {
            Element dataProcessNode = dataProcessingNode.getChild(SHAPE_TYPE_DATA_PROCESS);

            if (dataProcessNode != null) {

                // For AS2, a sequence attribute replaces the action type: "pre" gives "send" and
                // any other value gives "receive", e.g. "as2-send-dp".
                if (method.equals("as2") && dataProcessingNode.getAttributeValue("sequence") != null) {
                    type = dataProcessingNode.getAttributeValue("sequence").equals("pre") ? "send" : "receive";
                }

                String prefix = method + "-" + type.toLowerCase() + "-dp";
                parseDataProcessNode(prefix, dataProcessNode, refs);
            }
        }
    }

    /**
     * The shape's name is the base of every ID, e.g. a connector shape named "shape3" yields
     * "shape3.connection". The details node is the first child of the configuration element.
     */
    private static void parseShapeNode(Element shapeElement, List<Component.References.Ref> refs) {
        if (shapeElement == null) {
            return;
        }
        String shapeName = shapeElement.getAttributeValue("name");
        String shapeType = shapeElement.getAttributeValue("shapetype");

        if (REFERENCELESS_SHAPE_TYPES.contains(shapeType)) {
            return;
        }

        Element configNode = shapeElement.getChild("configuration");
        Element detailsNode = getFirstChild(configNode);

        // Each shape type has its own parser, and unlisted types add nothing. Start shapes reuse
        // the connector and trading partner parsers once their detail element is recognised.
        switch (shapeType) {
            case SHAPE_TYPE_CLEANSE:
                parseCleanseNode(shapeName, detailsNode, refs);
                break;
            case SHAPE_TYPE_CONNECTOR_ACTION:
                parseConnectorActionNode(shapeName, detailsNode, refs);
                break;
            case SHAPE_TYPE_DATA_PROCESS:
                parseDataProcessNode(shapeName, detailsNode, refs);
                break;
            case SHAPE_TYPE_DECISION:
                parseDecisionNode(shapeName, detailsNode, refs);
                break;
            case SHAPE_TYPE_DOCUMENT_PROPERTIES:
                parseDocumentPropertiesNode(shapeName, detailsNode, refs);
                break;
            case SHAPE_TYPE_EXCEPTION:
                parseExceptionNode(shapeName, detailsNode, refs);
                break;
            case SHAPE_TYPE_MAP:
                parseMapNode(shapeName, detailsNode, refs);
                break;
            case SHAPE_TYPE_MESSAGE:
                parseMessageNode(shapeName, detailsNode, refs);
                break;
            case SHAPE_TYPE_PROCESS_CALL:
                parseProcessCallNode(shapeName, detailsNode, refs);
                break;
            case SHAPE_TYPE_PROGRAM_COMMAND:
                parseProgramCommandNode(shapeName, detailsNode, refs);
                break;
            case SHAPE_TYPE_ROUTE:
                parseRouteNode(shapeName, detailsNode, refs);
                break;
            case SHAPE_TYPE_START:
                parseStartNode(shapeName, detailsNode, refs);
                break;
            case SHAPE_TYPE_TRADING_PARTNER_ACTION:
                parseTradingPartnerActionNode(shapeName, detailsNode, refs);
                break;
            case SHAPE_TYPE_BUSINESS_RULES:
                parseBusinessRulesNode(shapeName, detailsNode, refs);
                break;
            case SHAPE_TYPE_DOC_CACHE_LOAD:
                parseDocCacheLoadNode(shapeName, detailsNode, refs);
                break;
            case SHAPE_TYPE_DOC_CACHE_RETRIEVE:
                parseDocCacheRetrieveNode(shapeName, detailsNode, refs);
                break;
            case SHAPE_TYPE_DOC_CACHE_REMOVE:
                parseDocCacheRemoveNode(shapeName, detailsNode, refs);
                break;
            case SHAPE_TYPE_CHANGE_DATA_CAPTURE:
                parseChangeDataCaptureNode(shapeName, detailsNode, refs);
                break;
            case SHAPE_TYPE_NOTIFY:
                parseNotifyNode(shapeName, detailsNode, refs);
                break;
            default:
                break;
        }
    }

    /**
     * Notify shapes refer to components only through their notifyParameters.
     */
    private static void parseNotifyNode(
            String referenceBase,
            Element notifyNode,
            List<Component.References.Ref> refs
    ) {
        if (notifyNode == null) {
            return;
        }
        Element parametersNode = notifyNode.getChild("notifyParameters");
        parseParametersNode(referenceBase, parametersNode, refs);
    }

    private static void parseChangeDataCaptureNode(
            String referenceBase,
            Element changeDataCaptureNode,
            List<Component.References.Ref> refs
    ) {
        if (changeDataCaptureNode == null) {
            return;
        }
        // A change data capture shape refers to a profile, stored under the bare shape name.
        appendRef(refs, referenceBase, changeDataCaptureNode, PROFILE_ID);
    }

    private static void parseDocCacheRetrieveNode(
            String referenceBase,
            Element docCacheRetrieveNode,
            List<Component.References.Ref> refs
    ) {
        if (docCacheRetrieveNode == null) {
            return;
        }
        // Retrieve and remove shapes store the cache under "<shape>.documentCache", while the load
        // shape uses the bare shape name.
        appendRef(refs, referenceBase + ".documentCache", docCacheRetrieveNode, DOC_CACHE);
        parseDocCacheNode(referenceBase, refs, docCacheRetrieveNode, false);
    }

    private static void parseDocCacheLoadNode(
            String referenceBase,
            Element docCacheLoadNode,
            List<Component.References.Ref> refs
    ) {
        if (docCacheLoadNode == null) {
            return;
        }
        appendRef(refs, referenceBase, docCacheLoadNode, DOC_CACHE);
        parseDocCacheNode(referenceBase, refs, docCacheLoadNode, false);
    }

    private static void parseDocCacheRemoveNode(
            String referenceBase,
            Element docCacheRemoveNode,
            List<Component.References.Ref> refs
    ) {
        if (docCacheRemoveNode == null) {
            return;
        }
        // The cache ref is added first, then each cache key value.
        appendRef(refs, referenceBase + ".documentCache", docCacheRemoveNode, DOC_CACHE);
        // true makes cache key refs repeat the key fragment, unlike load and retrieve shapes.
        parseDocCacheNode(referenceBase, refs, docCacheRemoveNode, true);
    }

    /**
     * Each cacheKeyValue holds one parametervalue, which is parsed like any other parameter under
     * a key-specific base.
     */
    private static void parseDocCacheNode(
            String referenceBase,
            List<Component.References.Ref> refs,
            Element docCacheNode,
            boolean isRemoveNode
    ) {
        Element cacheKeyValuesNode = docCacheNode.getChild("cacheKeyValues");
        if (cacheKeyValuesNode == null) {
            return;
        }

        List<Element> cacheKeyValues = cacheKeyValuesNode.getChildren("cacheKeyValue");
        for (Element cacheKeyValue : cacheKeyValues) {
            parseCacheKeyValueNode(referenceBase, refs, cacheKeyValue, isRemoveNode);
        }
    }

    private static void parseCacheKeyValueNode(
            String referenceBase,
            List<Component.References.Ref> refs,
            Element cacheKeyValueNode,
            boolean isRemoveNode
    ) {
        if (cacheKeyValueNode == null) {
            return;
        }

        Element parameterNode = cacheKeyValueNode.getChild("parametervalue");
        if (parameterNode == null) {
            return;
        }

        String key = parameterNode.getAttributeValue("key");
        // A missing key gives "undefined". For shape "shape5" and key "1", a load or retrieve base
        // is "shape5-docCacheKeyParam-1", and a remove base repeats the key fragment:
        // "shape5-docCacheKeyParam-1-docCacheKeyParam-1".
        String docCacheKeyParam = "-docCacheKeyParam-" + (key == null ? "undefined" : key);
        String builtReference;

        if (isRemoveNode) {
            builtReference = referenceBase + docCacheKeyParam + docCacheKeyParam;
        } else {
            builtReference = referenceBase + docCacheKeyParam;
        }

        // The first child of parametervalue decides the parameter type, so a profileelement yields
        // e.g. "shape5-docCacheKeyParam-1-profile".
        Element parameterDetailNode = getFirstChild(parameterNode);
        parseParameterDetailNode(builtReference, parameterDetailNode, refs);
    }

    /**
     * The rule set's profile is added with its profileName as the ref name, then each rule's
     * inputs are examined for function steps.
     */
    private static void parseBusinessRulesNode(
            String referenceBase,
            Element businessRulesNode,
            List<Component.References.Ref> refs
    ) {
        if (businessRulesNode == null) {
            return;
        }

        String profileId = businessRulesNode.getAttributeValue(PROFILE_ID);
        String profileName = businessRulesNode.getAttributeValue("profileName");
        appendRef(refs, referenceBase + PROFILE_REF, profileId, profileName);
        List<Element> rules = businessRulesNode.getChildren("rule");

        for (Element rule : rules) {
            parseRuleNode(referenceBase, rule, refs);
        }
    }

    private static void parseRuleNode(
            String referenceBase,
            Element rule,
            List<Component.References.Ref> refs
    ) {
        // Each rule extends the base with its key, e.g. "shape2" becomes "shape2-rule1"; each
        // input's function then adds "-function<key>".
        referenceBase += "-rule" + rule.getAttributeValue("key");
        List<Element> inputs = rule.getChildren("input");

        for (Element input : inputs) {
            parseInputNode(referenceBase, input, refs);
        }
    }

    private static void parseInputNode(
            String referenceBase,
            Element input,
            List<Component.References.Ref> refs
    ) {
        Element functionStep = input.getChild(FUNCTION_STEP);

        if (functionStep == null) {
            return;
        }

        referenceBase += "-function" + functionStep.getAttributeValue("key");
        String functionId = functionStep.getAttributeValue("id");
        if (!StringUtil.isBlank(functionId)) {
            // A non-blank id refers straight to a saved function, stored under e.g.
            // "shape2-rule1-function4".
            appendRef(refs, referenceBase, functionId);
        } else {
            Element configNode = functionStep.getChild(CONFIGURATION);
            // true suppresses the '-' in parseConfigNode, so the function tail is glued directly
            // onto "-function<key>".
            parseConfigNode(referenceBase, configNode, refs, true);
        }
    }

    private static void parseCleanseNode(
            String referenceBase,
            Element cleanseNode,
            List<Component.References.Ref> refs
    ) {
        if (cleanseNode == null) {
            return;
        }

        String profileId = cleanseNode.getAttributeValue(PROFILE_ID);
        String profileName = cleanseNode.getAttributeValue("profileName");
        // Cleanse shapes carry the profile ID and name as attributes, so the ref also records the
        // profile name.
        appendRef(refs, referenceBase + PROFILE_REF, profileId, profileName);
    }

    private static void parseConnectorActionNode(
            String referenceBase,
            Element connectorActionNode,
            List<Component.References.Ref> refs
    ) {
        if (connectorActionNode == null) {
            return;
        }

        // Connector shapes refer to a connection and an operation, e.g. "shape3.connection" and
        // "shape3.operation", then to anything their parameters name.
        appendRef(refs, referenceBase + "." + CONNECTION, connectorActionNode, CONNECTION_ID);
        appendRef(refs, referenceBase + ".operation", connectorActionNode, OPERATION_ID);
        Element parametersNode = connectorActionNode.getChild(PARAMETERS);
        parseParametersNode(referenceBase, parametersNode, refs);
    }

    private static void parseDataProcessNode(
            String referenceBase,
            Element dataProcessNode,
            List<Component.References.Ref> refs
    ) {
        if (dataProcessNode == null) {
            return;
        }

        // Each child of the data process element is one step, parsed in document order.
        List<Element> steps = dataProcessNode.getChildren();
        for (Element step : steps) {
            parseDataProcessStep(referenceBase, step, refs);
        }
    }

    private static void parseDataProcessStep(
            String referenceBase,
            Element stepNode,
            List<Component.References.Ref> refs
    ) {
        String key = stepNode.getAttributeValue("key");
        String index = stepNode.getAttributeValue("index");

        String builtReference;

        // The step's key is preferred, with its index as the fallback when the key is blank, so a
        // step with key "2" under "shape4" gives "shape4-step2".
        if (!StringUtil.isBlank(key)) {
            builtReference = referenceBase + "-step" + key;
        } else {
            builtReference = referenceBase + "-step" + index;
        }

        Element stepDetailNode = getFirstChild(stepNode);

        if (stepDetailNode == null || REFERENCELESS_STEP_TYPES.contains(stepDetailNode.getName())) {
            return;
        }

        String nodeName = stepDetailNode.getName();
        // Only steps that can name a profile, cache, stylesheet, script or certificate are
        // handled; any other step adds nothing.
        switch (nodeName) {
            case STEP_TYPE_CONVERT_TO_FF:
                parseStepFFConvert(builtReference, stepDetailNode, refs);
                break;
            case STEP_TYPE_SPLIT:
                parseStepSplit(builtReference, stepDetailNode, refs);
                break;
            case STEP_TYPE_COMBINE:
                parseStepCombine(builtReference, stepDetailNode, refs);
                break;
            case STEP_TYPE_MIME_FORMAT:
                parseStepMimeFormat(builtReference, stepDetailNode, refs);
                break;
            case STEP_TYPE_MIME_PARSE:
                parseStepMimeParse(builtReference, stepDetailNode, refs);
                break;
            case STEP_TYPE_XSLT:
                parseStepXslt(builtReference, stepDetailNode, refs);
                break;
            case STEP_TYPE_PGP_ENCRYPT:
                parseStepPgpEncrypt(builtReference, stepDetailNode, refs);
                break;
            case STEP_TYPE_PGP_DECRYPT:
                parseStepPgpDecrypt(builtReference, stepDetailNode, refs);
                break;
            case STEP_TYPE_SCRIPT:
                parseStepScript(builtReference, stepDetailNode, refs);
                break;
            default:
                break;
        }
    }

    private static void parseStepScript(
            String referenceBase,
            Element scriptNode,
            List<Component.References.Ref> refs
    ) {
        if (scriptNode == null) {
            return;
        }
        // A script step refers to the script component through its componentId attribute.
        appendRef(refs, referenceBase + "-scriptId", scriptNode, COMPONENT_ID);
    }

    private static void parseStepPgpDecrypt(
            String referenceBase,
            Element pgpDecryptNode,
            List<Component.References.Ref> refs
    ) {
        if (pgpDecryptNode == null) {
            return;
        }
        // A PGP decrypt step can refer to two certificates, the decryption key and the signature
        // verifier.
        appendRef(refs, referenceBase + "-decryptCert", pgpDecryptNode, "decryptalias");
        appendRef(refs, referenceBase + "-signingCertDecrypt", pgpDecryptNode, "signalias");
    }

    private static void parseStepPgpEncrypt(
            String referenceBase,
            Element pgpEncryptNode,
            List<Component.References.Ref> refs
    ) {
        if (pgpEncryptNode == null) {
            return;
        }
        // A PGP encrypt step refers to an encryption certificate and an optional signing
        // certificate.
        appendRef(refs, referenceBase + "-encryptCert", pgpEncryptNode, "encryptalias");
        appendRef(refs, referenceBase + "-signCertEncrypt", pgpEncryptNode, "signalias");
    }

    private static void parseStepXslt(
            String referenceBase,
            Element xsltNode,
            List<Component.References.Ref> refs
    ) {
        if (xsltNode == null) {
            return;
        }
        // The XSLT stylesheet is a component referenced by componentId.
        appendRef(refs, referenceBase + "-stylesheetId", xsltNode, COMPONENT_ID);
    }

    private static void parseStepMimeParse(
            String referenceBase,
            Element mimeParseNode,
            List<Component.References.Ref> refs
    ) {
        if (mimeParseNode == null) {
            return;
        }
        appendRef(refs, referenceBase + "documentCacheId", mimeParseNode, "documentCacheId");
    }

    private static void parseStepMimeFormat(
            String referenceBase,
            Element mimeFormatNode,
            List<Component.References.Ref> refs
    ) {
        if (mimeFormatNode == null) {
            return;
        }
        // Mime format steps store the cache under "<step>-documentCache", read from the docCache
        // attribute.
        appendRef(refs, referenceBase + '-' + DOCUMENT_CACHE, mimeFormatNode, DOC_CACHE);
    }

    private static void parseStepCombine(
            String referenceBase,
            Element combineNode,
            List<Component.References.Ref> refs
    ) {
        if (combineNode == null) {
            return;
        }

        // The first option in list order wins and the loop stops there, so when both XMLOptions
        // and JSONOptions exist only the XML profile is used.
        List<String> combineOptions = Arrays.asList("XMLOptions", "JSONOptions");

        for (String combineOption : combineOptions) {
            Element optionsTypeNode = combineNode.getChild(combineOption);
            if (optionsTypeNode != null) {
                appendRef(refs, referenceBase + PROFILE_REF, optionsTypeNode, PROFILE_ID);
                break;
            }
        }
    }

    private static void parseStepFFConvert(
            String referenceBase,
            Element convertNode,
            List<Component.References.Ref> refs
    ) {
        if (convertNode == null) {
            return;
        }

        appendRef(refs, referenceBase + PROFILE_REF, convertNode, PROFILE_ID);
    }

    private static void parseStepSplit(
            String referenceBase,
            Element splitNode,
            List<Component.References.Ref> refs
    ) {
        if (splitNode == null) {
            return;
        }
        Element optionsNode = splitNode.getChild("SplitOptions");
        if (optionsNode != null) {
            // Same first-match rule as combine, in the order flat file, XML, JSON, EDI, with a
            // single "-profile" ref at most.
            List<String> splitOptions = Arrays.asList("FFOptions", "XMLOptions", "JSONOptions", "EDIOptions");
            for (String splitOption : splitOptions) {
                Element optionsTypeNode = optionsNode.getChild(splitOption);
                if (optionsTypeNode != null) {
                    appendRef(refs, referenceBase + PROFILE_REF, optionsTypeNode, PROFILE_ID);
                    break;
                }
            }
        }
    }

    private static void parseDecisionNode(
            String referenceBase,
            Element decisionNode,
            List<Component.References.Ref> refs
    ) {
        if (decisionNode == null) {
            return;
        }

        // Each decision value's children are parsed as parameter details under its position, so
        // the second value of "shape4" uses base "shape4-1".
        List<Element> decisionValues = decisionNode.getChildren("decisionvalue");
        for (Element decisionValue : decisionValues) {
            List<Element> decisionChildren = decisionValue.getChildren();
            if (decisionChildren != null) {
                for (Element decisionChild : decisionChildren) {
                    parseParameterDetailNode(
                            referenceBase + "-" + decisionValues.indexOf(decisionValue),
                            decisionChild,
                            refs
                    );
                }
            }
        }
    }

    private static void parseDocumentPropertiesNode(
            String referenceBase,
            Element propertiesNode,
            List<Component.References.Ref> refs
    ) {
        if (propertiesNode == null) {
            return;
        }

        // Every child of the document properties element is one property, each parsed on its own.
        List<Element> properties = propertiesNode.getChildren();
        for (Element property : properties) {
            parsePropertyNode(referenceBase, property, refs);
        }
    }

    private static void parsePropertyNode(
            String referenceBase,
            Element propertyNode,
            List<Component.References.Ref> refs
    ) {
        if (propertyNode == null) {
            return;
        }

        // A defined process property is always checked first, even when the property is also a
        // trading partner or has no source.
        parseDefinedProcessDocumentProperty(referenceBase, propertyNode, refs);

        boolean isTradingPartnerNode = ObjectUtil.equals(
                propertyNode.getAttributeValue("isTradingPartner"),
                "true"
        );
        Element sourceNode = getFirstChild(propertyNode);

        if (sourceNode == null) {
            return;
        }

        // Trading partner properties are stored under "<shape>.<classification>", e.g.
        // "shape6.mytradingpartner". Other properties go through the generic parameter path under
        // the shape name.
        if (isTradingPartnerNode) {
            String classification = propertyNode.getAttributeValue(CLASSIFICATION);
            Element valueNode = sourceNode.getChild("parametervalue");
            if (valueNode == null) {
                return;
            }
            Element partnerNode = valueNode.getChild(PARAMETER_TYPE_TRADING_PARTNER);
            if (partnerNode == null) {
                return;
            }
            appendRef(refs, referenceBase + "." + classification, partnerNode, PARTNER_ID);
        } else {
            parseParametersNode(referenceBase, sourceNode, refs);
        }
    }

    private static void parseDefinedProcessDocumentProperty(
            String referenceBase,
            Element propertyNode,
            List<Component.References.Ref> refs
    ) {
        String propertyId = propertyNode.getAttributeValue("propertyId");
        // The component ID is the text between the first '.' and the first '@'. For a propertyId
        // like "definedprocess.abc@key" under "shape6", the ref ID is "shape6.processpropertyabc".
        if (propertyId.contains("definedprocess")) {
            String compId = propertyId.substring(propertyId.indexOf('.') + 1, propertyId.indexOf('@'));
            String refId = wrapRefId(referenceBase + ".processproperty", "", compId);
            // The duplicate check means several properties of one defined process in the same
            // shape add only one ref.
            if (!isDuplicateRefId(refs, refId)) {
                appendRef(refs, refId, compId);
            }
        }
    }

    /**
     * A linear scan over all refs collected so far, comparing ref IDs only.
     */
    private static boolean isDuplicateRefId(List<Component.References.Ref> refs, String refId) {
        for (Component.References.Ref ref : refs) {
            if (refId.equals(ref.getRefId())) {
                return true;
            }
        }
        return false;
    }

    private static void parseExceptionNode(
            String referenceBase,
            Element exceptionNode,
            List<Component.References.Ref> refs
    ) {
        if (exceptionNode == null) {
            return;
        }

        // Exception shapes refer to components only through exParameters.
        Element parametersNode = exceptionNode.getChild("exParameters");
        parseParametersNode(referenceBase, parametersNode, refs);
    }

    private static void parseMapNode(String referenceBase, Element mapNode, List<Component.References.Ref> refs) {
        if (mapNode == null) {
            return;
        }

        // A map shape refers to its map under the bare shape name.
        appendRef(refs, referenceBase, mapNode, "mapId");
    }

    private static void parseMessageNode(
            String referenceBase,
            Element messageNode,
            List<Component.References.Ref> refs
    ) {
        if (messageNode == null) {
            return;
        }

        // Message shapes refer to components only through msgParameters.
        Element parametersNode = messageNode.getChild("msgParameters");
        parseParametersNode(referenceBase, parametersNode, refs);
    }

    private static void parseProcessCallNode(
            String referenceBase,
            Element processCallNode,
            List<Component.References.Ref> refs
    ) {
        if (processCallNode == null) {
            return;
        }
        // A process call refers to the called process under the bare shape name, then to anything
        // its parameters name.
        appendRef(refs, referenceBase, processCallNode, "processId");

        Element parametersNode = processCallNode.getChild(PARAMETERS);
        parseParametersNode(referenceBase, parametersNode, refs);
    }

    private static void parseProgramCommandNode(
            String referenceBase,
            Element programCmdNode,
            List<Component.References.Ref> refs
    ) {
        if (programCmdNode == null) {
            return;
        }

        // Both SQL and stored procedure commands use "<shape>.connection", so a command with both
        // adds two refs with the same ID.
        Element configNode = programCmdNode.getChild("configuration");
        if (configNode != null) {
            Element sqlNode = configNode.getChild(PARAMETER_TYPE_SQL);
            if (sqlNode != null) {
                appendRef(refs, referenceBase + "." + CONNECTION, sqlNode, CONNECTION);
            }
            Element spNode = configNode.getChild(PARAMETER_TYPE_SP);
            if (spNode != null) {
                appendRef(refs, referenceBase + "." + CONNECTION, spNode, CONNECTION);
            }
        }

        Element parametersNode = programCmdNode.getChild(PARAMETERS);
        parseParametersNode(referenceBase, parametersNode, refs);
    }

    private static void parseRouteNode(
            String referenceBase,
            Element routeNode,
            List<Component.References.Ref> refs
    ) {
        if (routeNode == null) {
            return;
        }

        Element routeDetail = routeNode.getChild("routeproperty");
        if (routeDetail == null) {
            return;
        }
        // The route property is treated as a single parameter, giving e.g.
        // "shape7-parameter-<key>" rather than iterating over children.
        parseParameterNode(referenceBase, routeDetail, refs);
    }

    private static void parseStartNode(String referenceBase, Element startNode, List<Component.References.Ref> refs) {
        if (startNode == null) {
            return;
        }
        // A start shape's details element name decides what it is, and only connector or trading
        // partner starts add refs.
        if (ObjectUtil.equals(startNode.getName(), SHAPE_TYPE_CONNECTOR_ACTION)) {
            parseConnectorActionNode(referenceBase, startNode, refs);
        } else if (ObjectUtil.equals(startNode.getName(), SHAPE_TYPE_TRADING_PARTNER_ACTION)) {
            parseTradingPartnerActionNode(referenceBase, startNode, refs);
        }
    }

    private static void parseTradingPartnerActionNode(
            String referenceBase,
            Element tradingPartnerActionNode,
            List<Component.References.Ref> refs
    ) {
        if (tradingPartnerActionNode == null) {
            return;
        }
        // The chosen own company partner is stored under "<shape>.myTradingPartner", and each
        // listed partner under "<shape>.tradingPartner.<keyIndex>".
        appendRef(
                refs,
                referenceBase + ".myTradingPartner",
                tradingPartnerActionNode,
                "myTradingPartnerId"
        );

        Element tradingPartnersNode = tradingPartnerActionNode.getChild("TradingPartners");
        if (tradingPartnersNode == null) {
            return;
        }

        List<Element> tradingPartnerNodes = tradingPartnersNode.getChildren("TradingPartner");
        for (Element tradingPartnerNode : tradingPartnerNodes) {
            String keyIndex = tradingPartnerNode.getAttributeValue(KEY_INDEX);
            appendRef(refs,
                    referenceBase + ".tradingPartner." + keyIndex,
                    tradingPartnerNode,
                    PARTNER_ID
            );
        }

        Element myCompaniesNode = tradingPartnerActionNode.getChild("MyCompanies");
        if (myCompaniesNode == null) {
            return;
        }

        List<Element> myCompanyNodes = myCompaniesNode.getChildren("MyCompany");
        for (Element myCompanyNode : myCompanyNodes) {
            List<Element> myCompanyTradingPartnerNodes = myCompanyNode.getChildren("TradingPartner");
            for (Element tradingPartnerNode : myCompanyTradingPartnerNodes) {
                String keyIndex = tradingPartnerNode.getAttributeValue(KEY_INDEX);
                // When myTradingPartnerId is absent, the MyCompany partner with keyIndex "1"
                // stands in as ".myTradingPartner". Every MyCompany partner is also added as
                // ".myCompanyStandard.<keyIndex>".
                if (tradingPartnerActionNode.getAttributeValue("myTradingPartnerId") == null
                        && keyIndex.equals("1")) {
                    appendRef(refs,
                            referenceBase + ".myTradingPartner",
                            tradingPartnerNode,
                            PARTNER_ID
                    );
                }
                appendRef(refs,
                        referenceBase + ".myCompanyStandard." + keyIndex,
                        tradingPartnerNode,
                        PARTNER_ID
                );
            }
        }
    }

    private static void parseParametersNode(
            String referenceBase,
            Element parametersNode,
            List<Component.References.Ref> refs
    ) {
        if (parametersNode == null) {
            return;
        }

        // Every child element is treated as a parameter, and the walk is recursive, because SQL,
        // connector, cross reference and cache parameters call back here for their nested inputs.
        List<Element> parameters = parametersNode.getChildren();
        for (Element parameter : parameters) {
            parseParameterNode(referenceBase, parameter, refs);
        }
    }

    private static void parseParameterNode(
            String referenceBase,
            Element parameterNode,
            List<Component.References.Ref> refs
    ) {
        if (parameterNode == null) {
            return;
        }

        String key = parameterNode.getAttributeValue("key");
        // A missing key gives "undefined", so the base "shape1" with key "2" becomes
        // "shape1-parameter-2".
        String builtReference = referenceBase + "-parameter-" + (key == null ? "undefined" : key);
        Element parameterDetailNode = getFirstChild(parameterNode);
        parseParameterDetailNode(builtReference, parameterDetailNode, refs);
    }

    private static void parseParameterDetailNode(
            String referenceBase,
            Element parameterDetailNode,
            List<Component.References.Ref> refs
    ) {
        if (parameterDetailNode == null
                || REFERENCELESS_PARAMETER_TYPES.contains(parameterDetailNode.getName())) {
            return;
        }

        String nodeName = parameterDetailNode.getName();

        // The parameter's element name picks the handler; names not listed add nothing.
        switch (nodeName) {
            case PARAMETER_TYPE_SQL:
                parseParameterTypeSql(referenceBase, parameterDetailNode, refs);
                break;
            case PARAMETER_TYPE_SP:
                parseParameterTypeSP(referenceBase, parameterDetailNode, refs);
                break;
            case PARAMETER_TYPE_PROFILE:
                parseProfileElement(referenceBase, parameterDetailNode, refs);
                break;
            case PARAMETER_TYPE_CONNECTOR:
                parseParameterTypeConnector(referenceBase, parameterDetailNode, refs);
                break;
            case PARAMETER_TYPE_CROSSREF:
                parseParameterTypeCrossref(referenceBase, parameterDetailNode, refs);
                break;
            case PARAMETER_TYPE_DOCUMENT_CACHE:
                parseParameterTypeDocCache(referenceBase, parameterDetailNode, refs);
                break;
            case PARAMETER_TYPE_DEFINED_PROCESS:
                parseParameterTypeDefinedProcess(referenceBase, parameterDetailNode, refs);
                break;
            default:
                break;
        }
    }

    private static void parseParameterTypeDefinedProcess(
            String referenceBase,
            Element definedProcessNode,
            List<Component.References.Ref> refs
    ) {
        if (definedProcessNode == null) {
            return;
        }

        // A defined process parameter refers to its component under "<base>-processproperty".
        appendRef(refs, referenceBase + "-processproperty", definedProcessNode, COMPONENT_ID);
    }

    private static void parseParameterTypeDocCache(
            String referenceBase,
            Element docCacheNode,
            List<Component.References.Ref> refs
    ) {
        if (docCacheNode == null) {
            return;
        }

        // The cache ref is added first, then the cacheKeyValues children are parsed as nested
        // parameters under the same base.
        appendRef(refs, referenceBase + '-' + DOCUMENT_CACHE, docCacheNode, DOC_CACHE);
        Element parametersNode = docCacheNode.getChild("cacheKeyValues");
        parseParametersNode(referenceBase, parametersNode, refs);
    }

    private static void parseParameterTypeSql(
            String referenceBase,
            Element sqlNode,
            List<Component.References.Ref> refs
    ) {
        if (sqlNode == null) {
            return;
        }

        // Nested SQL parameters reuse the base, so "shape1-parameter-2" gives
        // "shape1-parameter-2-connection" and then "shape1-parameter-2-parameter-1...".
        appendRef(refs, referenceBase + "-" + CONNECTION, sqlNode, CONNECTION);
        Element parametersNode = sqlNode.getChild(PARAMETERS);
        parseParametersNode(referenceBase, parametersNode, refs);
    }

    private static void parseParameterTypeSP(
            String referenceBase,
            Element spNode,
            List<Component.References.Ref> refs
    ) {
        if (spNode == null) {
            return;
        }

        appendRef(refs, referenceBase + "-" + CONNECTION, spNode, CONNECTION);
        Element parametersNode = spNode.getChild(PARAMETERS);
        parseParametersNode(referenceBase, parametersNode, refs);
    }

    private static void parseParameterTypeConnector(
            String referenceBase,
            Element connectorNode,
            List<Component.References.Ref> refs
    ) {
        if (connectorNode == null) {
            return;
        }

        // Connector parameters refer to a connection and an operation; their nested inputs are
        // parsed as parameters under the same base.
        appendRef(refs, referenceBase + "-" + CONNECTION, connectorNode, CONNECTION_ID);
        appendRef(refs, referenceBase + "-operation", connectorNode, OPERATION_ID);
        Element parametersNode = connectorNode.getChild("inputs");
        parseParametersNode(referenceBase, parametersNode, refs);
    }

    private static void parseParameterTypeCrossref(
            String referenceBase,
            Element crossrefNode,
            List<Component.References.Ref> refs
    ) {
        if (crossrefNode == null) {
            return;
        }

        // Cross reference parameters refer to the table and parse their inputs as nested
        // parameters.
        appendRef(refs, referenceBase + "-table", crossrefNode, "crossRefTableId");
        Element parametersNode = crossrefNode.getChild("inputs");
        parseParametersNode(referenceBase, parametersNode, refs);
    }

    private static void parseProfileElement(
            String referenceBase,
            Element profileElementNode,
            List<Component.References.Ref> refs
    ) {
        if (profileElementNode == null) {
            return;
        }

        // A profile element parameter yields "<base>-profile", read from its profileId.
        appendRef(refs, referenceBase + PROFILE_REF, profileElementNode, PROFILE_ID);
    }

    /**
     * Returns the first child element, or null when there is none, which the callers rely on to
     * stop.
     */
    private static Element getFirstChild(Element node) {
        List<Element> elements = node.getChildren();
        if ((elements == null) || elements.isEmpty()) {
            return null;
        }
        return elements.get(0);
    }

    private static void appendRef(
            List<Component.References.Ref> refs,
            String refId,
            Element node,
            String attribute
    ) {
        // Reads the attribute and hands it to the string overload, where a missing attribute is
        // skipped like a blank value.
        appendRef(refs, refId, node.getAttributeValue(attribute));
    }

    private static void appendRef(List<Component.References.Ref> refs, String refId, String compId) {
        appendRef(refs, refId, compId, null);
    }

    private static void appendRef(
            List<Component.References.Ref> refs,
            String refId,
            String compId,
            String name
    ) {
        // A blank value or the literal text "null" adds nothing, so absent attributes never create
        // refs.
        if (StringUtil.isBlank(compId) || ObjectUtil.equals(compId, "null")) {
            return;
        }

        Component.References.Ref ref = new Component.References.Ref();
        ref.setRefId(refId);
        // If setCompId rejects the value, the message is logged and the ref is not added.
        try {
            ref.setCompId(compId);
        } catch (IllegalArgumentException exception) {
            LOG.log(Level.INFO, exception.getMessage(), exception);
            return;
        }
        // The name is set only after setCompId succeeds, and only the four-argument calls for
        // profiles pass a non-null name.
        ref.setName(name);
        refs.add(ref);
    }

    private static void appendProp(
            List<Component.Properties.Property> props,
            String name,
            Element node,
            String attribute
    ) {
        // Returns quietly on a null node, so callers can pass optional children such as ISA or EDI
        // option nodes without checking them first.
        if (props == null || node == null || StringUtil.isBlank(attribute)) {
            return;
        }
        appendProp(props, name, node.getAttributeValue(attribute));
    }

    private static void appendProp(List<Component.Properties.Property> props, String name, String value) {
        // A blank name or value adds nothing, so properties only ever record values that are
        // present.
        if (StringUtil.isBlank(name) || StringUtil.isBlank(value)) {
            return;
        }

        Component.Properties.Property property = new Component.Properties.Property();
        property.setName(name);
        property.setValue(value);
        props.add(property);
    }

    private static String wrapRefId(String prefix, String suffix, String refId) {
        // A null prefix or suffix counts as empty, so wrapRefId("as2-tradingpartner-", "-default",
        // "sslcert") gives "as2-tradingpartner-sslcert-default" and wrapRefId(null, null,
        // "sslcert") gives "sslcert".
        return ObjectUtil.defaultIfNull(prefix, "")
                + refId
                + ObjectUtil.defaultIfNull(suffix, "");
    }
}
