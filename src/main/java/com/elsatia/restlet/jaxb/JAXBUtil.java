package com.elsatia.restlet.jaxb;

import com.elsatia.model.platform.Component;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.JAXBIntrospector;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Node;

/**
 * Marshalling helpers over JAXB.
 */
public final class JAXBUtil {
    private static final Map<List<Class<?>>, JAXBContext> MARSHAL_CONTEXTS = new ConcurrentHashMap<>();

    private JAXBUtil() {
    }

    /**
     * Unmarshals an XML file, returning the bound object (never a JAXBElement wrapper).
     */
    public static Object unmarshal(JAXBContext context, File file) throws JAXBException {
        return JAXBIntrospector.getValue(context.createUnmarshaller().unmarshal(file));
    }

    /**
     * Unmarshals a DOM node, returning the bound object (never a JAXBElement wrapper).
     */
    public static Object unmarshal(JAXBContext context, Object node) throws JAXBException {
        if (!(node instanceof Node)) {
            throw new JAXBException("Cannot unmarshal " + (node == null ? null : node.getClass()));
        }
        return JAXBIntrospector.getValue(context.createUnmarshaller().unmarshal(new DOMSource((Node) node)));
    }

    /**
     * Marshals a component to XML in memory and returns it as a stream to parse. A model object
     * held inside the component's <code>Object</code> is marshalled with its own class known to
     * the context; a DOM element is written as it is.
     */
    public static InputStream marshalTemp(Object object) throws JAXBException {
        Class<?>[] classes = {object.getClass()};
        if (object instanceof Component) {
            Component.ComponentObject wrapped = ((Component) object).getObject();
            Object data = wrapped != null ? wrapped.getXmlData() : null;
            if (data != null && !(data instanceof Node)) {
                classes = new Class<?>[] {object.getClass(), data.getClass()};
            }
        }
        List<Class<?>> key = Arrays.asList(classes);
        JAXBContext context = MARSHAL_CONTEXTS.get(key);
        if (context == null) {
            context = JAXBContext.newInstance(classes);
            MARSHAL_CONTEXTS.put(key, context);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        context.createMarshaller().marshal(object, out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
