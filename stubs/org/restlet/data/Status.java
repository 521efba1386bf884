/*
 * Stand-in for the Restlet 1.1 class org.restlet.data.Status: only the members this library calls,
 * used by the HttpURLConnection-based org.restlet.Client stand-in.
 */
package org.restlet.data;

import java.util.HashMap;
import java.util.Map;

/**
 * A response status: an HTTP status code (or a connector error code of 1000 and above, for
 * failures where no HTTP answer was received), a short name and a description. Two statuses are
 * equal when their codes are equal.
 */
public final class Status {

    private static final Map<Integer, Status> KNOWN = new HashMap<>();

    /** 403 Forbidden. */
    public static final Status CLIENT_ERROR_FORBIDDEN = known(403, "Forbidden");
    /** 404 Not Found. */
    public static final Status CLIENT_ERROR_NOT_FOUND = known(404, "Not Found");
    /** 1000: the request could not be sent, or no full answer was received. */
    public static final Status CONNECTOR_ERROR_CONNECTION = known(1000, "Connection error");

    private final int code;
    private final String name;
    private final String description;

    /**
     * Creates a status.
     *
     * @param code the status code
     * @param name the short name (reason phrase), for example "Not Found"; may be null
     * @param description a description of this occurrence; may be null
     */
    public Status(int code, String name, String description) {
        this.code = code;
        this.name = name;
        this.description = description;
    }

    /**
     * Creates a copy of a status with another description.
     *
     * @param status the status whose code and name are kept; must not be null
     * @param description the new description; may be null
     */
    public Status(Status status, String description) {
        this(status.code, status.name, description);
    }

    private static Status known(int code, String name) {
        Status status = new Status(code, name, name);
        KNOWN.put(code, status);
        return status;
    }

    /**
     * Returns the status for a code: the matching constant when there is one, else a new status
     * named "Status &lt;code&gt;" (the client names it by the server's reason phrase).
     *
     * @param code the status code
     * @return the status, never null
     */
    public static Status valueOf(int code) {
        Status status = KNOWN.get(code);
        if (status != null) {
            return status;
        }
        return new Status(code, "Status " + code, null);
    }

    /**
     * @return true for a 2xx code
     */
    public boolean isSuccess() {
        return code >= 200 && code < 300;
    }

    /**
     * @return the status code
     */
    public int getCode() {
        return code;
    }

    /**
     * @return the short name (reason phrase), for example "Not Found"; may be null
     */
    public String getName() {
        return name;
    }

    /**
     * @return the description of this occurrence (for a connector error, the failure's message);
     *         may be null
     */
    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Status && ((Status) other).code == code;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(code);
    }
}
