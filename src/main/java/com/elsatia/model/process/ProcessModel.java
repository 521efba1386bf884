package com.elsatia.model.process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * The object of a process component. Its shapes and settings are kept as they were read, so the
 * process marshals back to the same XML:
 *
 * <pre>
 * &lt;process&gt;
 *   &lt;shapes&gt;
 *     &lt;shape name="shape1" shapetype="connectoraction"&gt;
 *       &lt;configuration&gt;&lt;connectoraction connectionId="c1" operationId="o1"/&gt;&lt;/configuration&gt;
 *     &lt;/shape&gt;
 *   &lt;/shapes&gt;
 * &lt;/process&gt;
 * </pre>
 */
@XmlRootElement(name = "process")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProcessModel {
    @XmlAnyAttribute
    private Map<QName, String> attributes = new HashMap<>();
    @XmlAnyElement
    private List<Element> content = new ArrayList<>();
}
