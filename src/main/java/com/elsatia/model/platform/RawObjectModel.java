package com.elsatia.model.platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * The base of the models that keep a component object's attributes and elements as they were read,
 * so the component marshals back to the same XML. Each subclass names its root element.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class RawObjectModel {
    @XmlAnyAttribute
    private Map<QName, String> attributes = new HashMap<>();
    @XmlAnyElement
    private List<Element> content = new ArrayList<>();
}
