/*
 * Binds the connectoraction element of a process shape's configuration, reading the connection and
 * operation ids from its attributes of the same names; a missing attribute leaves its field null.
 */
package com.elsatia.model.process;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Configuration of a connector shape: the connection and the operation it runs.
 */
@XmlRootElement(name = "connectoraction")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConnectorAction {
    @XmlAttribute
    private String connectionId;
    @XmlAttribute
    private String operationId;

    /**
     * Returns the connectionId attribute as read, or null when the element had none.
     */
    public String getConnectionId() {
        return connectionId;
    }

    public String getOperationId() {
        return operationId;
    }
}
