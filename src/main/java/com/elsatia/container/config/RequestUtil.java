package com.elsatia.container.config;

import org.restlet.Client;
import org.restlet.data.Method;
import org.restlet.data.Request;

/**
 * Builds HTTP clients and requests for calls to the platform.
 */
public final class RequestUtil {

    private RequestUtil() {
    }

    public static Client newClient() {
        return new Client();
    }

    /**
     * A request for the URL with the given method.
     */
    public static Request formatRequest(Method method, String url, ContainerConfig config) {
        return new Request(method, url);
    }
}
