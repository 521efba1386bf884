/*
 * Stand-in for the Restlet 1.1 class org.restlet.data.Response: only the members this library calls,
 * filled in by the HttpURLConnection-based org.restlet.Client stand-in.
 */
package org.restlet.data;

import org.restlet.resource.Representation;

/**
 * The outcome of a request: a status and, when the server answered, the body as entity.
 */
public class Response {

    private final Status status;
    private final Representation entity;

    /**
     * Creates a response.
     *
     * @param status the status
     * @param entity the body, or null when there was no HTTP exchange (connector error)
     */
    public Response(Status status, Representation entity) {
        this.status = status;
        this.entity = entity;
    }

    /**
     * @return the status, never null
     */
    public Status getStatus() {
        return status;
    }

    /**
     * Returns the body. Whenever the server answered, this is non-null (possibly empty), for error
     * statuses too; it is null only for connector errors, where no answer was received.
     *
     * @return the body, or null
     */
    public Representation getEntity() {
        return entity;
    }
}
