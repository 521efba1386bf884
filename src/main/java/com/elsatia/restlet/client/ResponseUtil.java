package com.elsatia.restlet.client;

import java.io.IOException;

import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;

/**
 * Helpers for reading Restlet responses.
 */
public final class ResponseUtil {

    private ResponseUtil() {
    }

    /**
     * Returns the server's message for a response, prefixed by the status code and name, for
     * example "404 Not Found: no such file". The message is the entity text when there is one,
     * else the status description; it is left out when it is empty or only repeats the name.
     *
     * @param response the response; must not be null
     * @return the message, never null
     */
    public static String getMessage(Response response) {
        Status status = response.getStatus();
        StringBuilder message = new StringBuilder();
        message.append(status.getCode());
        String name = status.getName();
        if (!isBlank(name)) {
            message.append(' ').append(name.trim());
        }
        String detail = entityText(response.getEntity());
        if (isBlank(detail)) {
            detail = status.getDescription();
        }
        if (!isBlank(detail) && !detail.trim().equals(name == null ? null : name.trim())) {
            message.append(": ").append(detail.trim());
        }
        return message.toString();
    }

    private static String entityText(Representation entity) {
        if (entity == null) {
            return null;
        }
        try {
            return entity.getText();
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
