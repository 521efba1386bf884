package com.elsatia.util;

import java.util.logging.Logger;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * StAX helpers.
 */
public final class XMLUtil {

    private static final Logger LOG = LogUtil.getLogger(XMLUtil.class);

    private XMLUtil() {
    }

    /**
     * @return a new input factory with DTD processing and external entities disabled
     */
    public static XMLInputFactory newInputFactory() {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        return factory;
    }

    /**
     * Closes the reader, ignoring null and failures.
     */
    public static void closeQuietly(XMLEventReader reader) {
        if (reader == null) {
            return;
        }
        try {
            reader.close();
        } catch (XMLStreamException | RuntimeException e) {
            LogUtil.fine(LOG, "Error closing XML reader: %s", e);
        }
    }
}
