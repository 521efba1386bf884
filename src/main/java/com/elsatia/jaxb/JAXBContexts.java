package com.elsatia.jaxb;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Caches JAXB contexts by context path (packages separated by ':'), since creating one is costly.
 */
public final class JAXBContexts {
    private static final Map<String, JAXBContext> STATIC_CONTEXTS = new ConcurrentHashMap<>();
    private static final Map<ClassLoader, Map<String, JAXBContext>> CONTEXTS = new ConcurrentHashMap<>();

    private JAXBContexts() {
    }

    /**
     * The context for the path, with the classes this library's class loader sees. These paths
     * are the library's own, so a failure is a packaging fault and throws IllegalStateException.
     */
    public static JAXBContext getStaticContext(String contextPath) {
        try {
            return getContext(STATIC_CONTEXTS, contextPath, JAXBContexts.class.getClassLoader());
        } catch (JAXBException e) {
            throw new IllegalStateException("Unable to create the JAXB context " + contextPath, e);
        }
    }

    /**
     * The context for the path, with the classes the current thread's context class loader sees.
     */
    public static JAXBContext getContext(String contextPath) throws JAXBException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            return getStaticContext(contextPath);
        }
        return getContext(CONTEXTS.computeIfAbsent(loader, l -> new ConcurrentHashMap<>()), contextPath, loader);
    }

    private static JAXBContext getContext(Map<String, JAXBContext> cache, String contextPath, ClassLoader loader)
            throws JAXBException {
        JAXBContext context = cache.get(contextPath);
        if (context == null) {
            context = JAXBContext.newInstance(contextPath, loader);
            cache.put(contextPath, context);
        }
        return context;
    }
}
