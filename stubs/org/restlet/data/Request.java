/*
 * Stand-in for the Restlet 1.1 class org.restlet.data.Request: only the members this library calls,
 * used by the HttpURLConnection-based org.restlet.Client stand-in.
 */
package org.restlet.data;

import java.util.Map;
import java.util.TreeMap;

/**
 * A client request: a method, a target URI and the HTTP headers to send.
 */
public class Request {

    private final Method method;
    private final String uri;
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Creates a request.
     *
     * @param method the HTTP method
     * @param uri the absolute target URI, for example "http://host/path"
     */
    public Request(Method method, String uri) {
        this.method = method;
        this.uri = uri;
    }

    /**
     * @return the HTTP method
     */
    public Method getMethod() {
        return method;
    }

    /**
     * @return the absolute target URI
     */
    public String getUri() {
        return uri;
    }

    /**
     * Returns the live, modifiable map of extra HTTP headers to send, by header name. Names are
     * case-insensitive, so putting a name again replaces the earlier value.
     *
     * @return the header map, never null
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String toString() {
        return method + " " + uri;
    }
}
