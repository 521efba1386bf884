/*
 * Helpers for component records and files: lookups of properties and references by name, reading
 * hard-coded reference ids from process action objects, and mapping an id to its XML file in a
 * component directory. downloadComponent fetches one component version over HTTP from the
 * container account URL. It can send a JWT in the X-Auth-Component header and writes the body to
 * the target file through an atomic stream. A forbidden response is only logged, so callers carry
 * on without the file, while any other failure throws.
 */
package com.elsatia.component;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.container.config.RequestUtil;
import com.elsatia.model.platform.Component;
import com.elsatia.model.process.ConnectorAction;
import com.elsatia.model.process.TradingPartnerAction;
import com.elsatia.restlet.RestletUtil;
import com.elsatia.restlet.client.ResponseUtil;
import com.elsatia.util.AtomicFileOutputStream;
import com.elsatia.util.IOUtil;
import com.elsatia.util.LogUtil;
import com.elsatia.util.NumberUtil;
import com.elsatia.util.StreamUtil;
import com.elsatia.util.StringUtil;
import com.elsatia.util.URLUtil;

import java.io.File;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.restlet.Client;
import org.restlet.data.Method;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;

public class ComponentUtil {

    /**
     * Logger named after ComponentFactory's package rather than after this class.
     */
    private static final Logger logger = Logger.getLogger(ComponentFactory.class.getPackage().getName());
    
	private static final String COMPONENT_SEGMENT="component";

    private static final String XML_FILE_EXT = ".xml";
    private static final String AUTH_COMPONENT_HEADER = "X-Auth-Component";

    /**
     * Gets a property in the given component for the given property name or null if property does not exist.
     */
    public static String getProperty(final Component component, final String name) {
        // Linear scan that returns the value of the first property whose name equals the argument;
        // later duplicates are ignored, and null means no match.
        for ( Component.Properties.Property property : component.safeGetProperties().getProperties()) {
            if ( property.getName().equals(name)) return property.getValue();
        }
        return null;
    }
    
    /**
     * The same first-match scan over references, returning the target component id of the first
     * ref with the given ref id, or null.
     */
    public static String getReference(final Component component, final String refId) {
        for ( Component.References.Ref ref : component.safeGetReferences().getRefs()) {
            if ( ref.getRefId().equals(refId)) return ref.getCompId();
        }
        return null;
    }
    
    // if the object is not complex object with the necessary getters, this method returns null 
    public static String getHardReference(final String refId, Object configuration) {
        switch (refId) {
        case "shape1.myTradingPartner":
            // instanceof is false for null, so a null configuration also returns null here.
            if(!(configuration instanceof TradingPartnerAction)) {
                return null;
            }           
            TradingPartnerAction tradingPartnerAction = (TradingPartnerAction) configuration;
            return tradingPartnerAction.getMyTradingPartnerId();
        case "shape1.connection":
            // A configuration that is not a ConnectorAction, null included, returns null before the
            // cast.
            if(isNotConnectorAction(configuration)) {
                return null;
            }
            ConnectorAction connectorActionConnection = (ConnectorAction) configuration;
            return connectorActionConnection.getConnectionId();
        case "shape1.operation":
            if(isNotConnectorAction(configuration)) {
                return null;
            }                   
            ConnectorAction connectorActionOperation = (ConnectorAction) configuration;
            return connectorActionOperation.getOperationId();
        default:
            return null;
        }
    }

    /**
     * Also true for null, since instanceof never matches null.
     */
    private static boolean isNotConnectorAction(Object configuration) {
        if(!(configuration instanceof ConnectorAction)) {
           return true;
        }
        return false;
    }
    
    public static void downloadComponent(final String componentId, final Integer componentVersion,
                                         final File componentFile, final AccountConfig accountConfig) throws Exception {
        // Passing an empty token means no X-Auth-Component header is sent.
        downloadComponent(componentId, componentVersion, componentFile, accountConfig, "");
        
    }

    private static void addComponentJwtToken(final Request request, final String jwtToken) {
        if (request != null && !StringUtil.isEmpty(jwtToken)) {             
            RestletUtil.setHttpHeader(request, AUTH_COMPONENT_HEADER, jwtToken);       
        }
    }

    public static void downloadComponent(final String componentId, final Integer componentVersion,
            final File componentFile, final AccountConfig accountConfig, final String jwtToken) throws Exception {
        
        final ContainerConfig config = accountConfig.getContainerConfig();
        final Client client = RequestUtil.newClient();
        final Integer version = NumberUtil.toInteger(componentVersion, 0); // 0 if null
        // The id is path-encoded before it goes into the URL, and this encoded form is what the
        // logs and error messages show.
        final String encodedComponentId = URLUtil.urlPathEncode(componentId);
        // The URL is built from the container account URL, the "component" segment, the encoded id
        // and the version.
        final String componentUrl = URLUtil.makeUrlString(accountConfig.getContainerAccountUrl(), COMPONENT_SEGMENT, encodedComponentId, version);
        if (logger.isLoggable(Level.FINE)) logger.fine("Downloading component: " + encodedComponentId + ", version " + version + " from " + componentUrl);
        Request request = RequestUtil.formatRequest(Method.GET, componentUrl, config);
        if (!StringUtil.isEmpty(jwtToken))   {
        	addComponentJwtToken(request, jwtToken); 
        	if (logger.isLoggable(Level.FINE)) logger.fine("Using provided JWT token for download of component: " + encodedComponentId);
        }
        Response response = client.handle(request);
        // On success the body is streamed to the file through an atomic output stream.
        // closeComplete is reached only after a full copy and flush, and the finally block closes
        // the stream quietly on every path.
        if (response.getStatus().isSuccess()) {
        	Representation representation = response.getEntity();
            if (logger.isLoggable(Level.FINE)) logger.fine("Writing component to " + componentFile);
            AtomicFileOutputStream aos = null;
            try {
                aos = new AtomicFileOutputStream(componentFile, true);
                StreamUtil.copy(representation.getStream(), aos);
                aos.flush();
                aos.closeComplete();
            } finally {
                IOUtil.closeQuietly(aos);
            }
        } else if(response.getStatus().getCode() == Status.CLIENT_ERROR_FORBIDDEN.getCode()) {
            if (logger.isLoggable(Level.WARNING)) logger.warning("Either access denied or the component id " + encodedComponentId + " is invalid. Proceeding by ignoring component download because of prior error");
        } else {
            // Any other non-success status throws, and the exception carries the server's message.
            throw new Exception("Unable to download component with component id: " + encodedComponentId + " - " + ResponseUtil.getMessage(response));
        }
    }

    /**
     * Given a component id and directory, this will return the component file..
     */
    public static File toComponentFile(final String componentDir, final String componentId, final AccountConfig accountConfig) {
        // Resolves the directory name through the account config and then delegates; id "abc"
        // gives the file abc.xml in that directory.
        return toComponentFile(accountConfig.toComponentDirectoryFile(componentDir), componentId);
    }

    public static File toComponentFile(final File componentDir, final String componentId) {
        return new File(componentDir, componentId + XML_FILE_EXT);
    }

    /**
     * Returns true when uuidStr string matches valid UUID String pattern when {@link UUID#fromString(String)} is used.
     * 
     * @param uuidString
     *            UUID String to be validated
     * @return true when uuidStr string matches valid UUID String pattern, false otherwise
     */
    public static boolean isValidUUID(final String uuidString) {

        // UUID.fromString signals a malformed string with IllegalArgumentException, which is
        // logged at info level and turned into false.
        try {
            UUID.fromString(uuidString);
            return true;
        } catch (IllegalArgumentException illegalArgumentException) {
            LogUtil.info(logger, "Error occurred during UUID validation Message: %s", illegalArgumentException.getMessage());
            return false;
        }
    }
}
