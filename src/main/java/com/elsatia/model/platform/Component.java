/*
 * Maps a component file by field access onto private fields. The metadata attributes back the
 * ComponentMetaData getters and setters, so code that only needs a component's identity can work
 * through the interface. The content of Object is kept in ComponentObject as whatever JAXB
 * produced, and References and Properties are nested holders of lists. When References or
 * Properties is absent its field stays null, and safeGet returns a new empty holder instead.
 * Entries added to that holder are not kept in the component.
 */
package com.elsatia.model.platform;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A component file: its metadata as attributes of the root element, the type's own XML inside
 * <code>Object</code>, and optional <code>References</code> and <code>Properties</code>.
 *
 * <pre>
 * &lt;Component id="p1" type="process" name="Orders" version="3"&gt;
 *   &lt;Object&gt;&lt;process&gt;...&lt;/process&gt;&lt;/Object&gt;
 *   &lt;References&gt;&lt;Ref refId="shape1.connection" compId="c1"/&gt;&lt;/References&gt;
 *   &lt;Properties&gt;&lt;Property name="cert-type" value="PUBLIC"/&gt;&lt;/Properties&gt;
 * &lt;/Component&gt;
 * </pre>
 */
@XmlRootElement(name = "Component")
@XmlAccessorType(XmlAccessType.FIELD)
public class Component implements ComponentMetaData {

    @XmlAttribute
    private String id;
    @XmlAttribute
    private String type;
    @XmlAttribute
    private String name;
    /**
     * An Integer, so a file without a version gives null rather than 0.
     */
    @XmlAttribute
    private Integer version;
    @XmlAttribute
    private String accountId;
    @XmlElement(name = "Object")
    private ComponentObject object;
    @XmlElement(name = "References")
    private References references;
    @XmlElement(name = "Properties")
    private Properties properties;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Integer getVersion() {
        return version;
    }

    @Override
    public void setVersion(Integer version) {
        this.version = version;
    }

    @Override
    public String getAccountId() {
        return accountId;
    }

    @Override
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * Null when the file has no Object element.
     */
    public ComponentObject getObject() {
        return object;
    }

    public References getReferences() {
        return references;
    }

    public void setReferences(References references) {
        this.references = references;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * The references, or an empty detached list holder when the component has none.
     */
    public References safeGetReferences() {
        // A new holder on each call while references is null. To add references to such a
        // component, call setReferences first.
        return references != null ? references : new References();
    }

    /**
     * The properties, or an empty detached list holder when the component has none.
     */
    public Properties safeGetProperties() {
        return properties != null ? properties : new Properties();
    }

    /**
     * Holds the one element inside <code>Object</code>: a DOM element, or a model object where
     * the unmarshalling context knows its root element.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ComponentObject {
        /**
         * Its runtime type varies, so callers must check it with instanceof, for example against
         * FlowServiceModel, before casting.
         */
        @XmlAnyElement(lax = true)
        private java.lang.Object xmlData;

        public java.lang.Object getXmlData() {
            return xmlData;
        }

        public void setXmlData(java.lang.Object xmlData) {
            this.xmlData = xmlData;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class References {
        @XmlElement(name = "Ref")
        private List<Ref> refs = new ArrayList<>();

        public List<Ref> getRefs() {
            return refs;
        }

        /**
         * One reference from this component to another: refId names the place, compId the
         * component referred to.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        public static class Ref {
            @XmlAttribute
            private String refId;
            @XmlAttribute
            private String compId;
            /**
             * name has a setter but no getter, so it is written when the component is marshalled
             * but cannot be read back through this class.
             */
            @XmlAttribute
            private String name;

            public String getRefId() {
                return refId;
            }

            public void setRefId(String refId) {
                this.refId = refId;
            }

            public String getCompId() {
                return compId;
            }

            public void setCompId(String compId) {
                this.compId = compId;
            }

            public void setName(String name) {
                this.name = name;
            }
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Properties {
        @XmlElement(name = "Property")
        private List<Property> properties = new ArrayList<>();

        public List<Property> getProperties() {
            return properties;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        public static class Property {
            @XmlAttribute
            private String name;
            @XmlAttribute
            private String value;

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }
        }
    }
}
