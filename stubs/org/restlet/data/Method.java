/*
 * Stand-in for the Restlet 1.1 class org.restlet.data.Method: only the members this library calls,
 * used by the HttpURLConnection-based org.restlet.Client stand-in.
 */
package org.restlet.data;

/**
 * An HTTP method, identified by its name (for example "GET").
 */
public final class Method {

    /** The HTTP GET method. */
    public static final Method GET = new Method("GET");

    private final String name;

    private Method(String name) {
        this.name = name;
    }

    /**
     * @return the HTTP method name, for example "GET"
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
