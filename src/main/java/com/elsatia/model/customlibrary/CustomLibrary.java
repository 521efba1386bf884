/*
 * Maps the CustomLibrary root element by field access: type and connectorType are attributes, and
 * each CustomJar child becomes one entry of files, in document order.
 */
package com.elsatia.model.customlibrary;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The object of a custom library component:
 *
 * <pre>
 * &lt;CustomLibrary type="CONNECTOR" connectorType="sftp"&gt;
 *   &lt;CustomJar name="a.jar" guid="g1" md5="..." size="1234"/&gt;
 * &lt;/CustomLibrary&gt;
 * </pre>
 */
@XmlRootElement(name = "CustomLibrary")
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomLibrary {
    @XmlAttribute
    private LibraryDeploymentType type;
    @XmlAttribute
    private String connectorType;
    /**
     * Starts empty, so a library read without CustomJar children yields an empty list rather than
     * null.
     */
    @XmlElement(name = "CustomJar")
    private List<CustomJar> files = new ArrayList<>();

    public LibraryDeploymentType getType() {
        return type;
    }

    public String getConnectorType() {
        return connectorType;
    }

    public List<CustomJar> getFiles() {
        return files;
    }
}
