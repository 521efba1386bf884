package com.elsatia.restlet;

import org.restlet.data.Request;

/**
 * Helpers for building Restlet requests.
 */
public final class RestletUtil {

    private RestletUtil() {
    }

    /**
     * Sets an HTTP header to send with a request, replacing any earlier value of the same name
     * (names are case-insensitive).
     */
    public static void setHttpHeader(Request request, String name, String value) {
        request.getHeaders().put(name, value);
    }
}
