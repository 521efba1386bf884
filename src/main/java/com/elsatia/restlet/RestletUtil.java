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
     * (names are case-insensitive). A null value removes the header.
     *
     * @param request the request; must not be null
     * @param name the header name; must not be null
     * @param value the header value, or null to remove the header
     */
    public static void setHttpHeader(Request request, String name, String value) {
        if (value == null) {
            request.getHeaders().remove(name);
        } else {
            request.getHeaders().put(name, value);
        }
    }
}
