package com.elsatia.model.platform;

/**
 * The component types the library treats specially, each with the type string found in the
 * <code>type</code> attribute of a component file. A type's object is unmarshalled with the JAXB
 * context of package <code>com.elsatia.model.&lt;type&gt;</code>.
 */
public enum ComponentType {
    PROCESS("process"),
    PROCESS_ROUTE("processroute"),
    CERTIFICATE("certificate"),
    PGPCERTIFICATE("pgpcertificate"),
    CONNECTOR_SETTINGS("connector-settings"),
    CONNECTOR_ACTION("connector-action"),
    TRANSFORM_FUNCTION("transform.function"),
    TRANSFORM_FUNCTION_EXTENSION("transform.function.extension"),
    TRADINGPARTNER_GROUP("tpgroup"),
    FLOWSERVICE("flowservice"),
    WEBSERVICE("webservice"),
    MDM_UNIVERSE("mdm.universe"),
    MDM_SERVICE_SETTINGS("mdm.servicesettings"),
    CUSTOM_LIBRARY("customlibrary");

    private final String _type;

    ComponentType(String type) {
        _type = type;
    }

    public String getType() {
        return _type;
    }

    /**
     * True when the component is not null and has this type.
     */
    public boolean matchesType(ComponentMetaData component) {
        return component != null && _type.equals(component.getType());
    }
}
