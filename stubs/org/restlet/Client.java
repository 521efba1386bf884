/*
 * Stand-in for the Restlet 1.1 client class of the same name: only the members this library calls,
 * over HttpURLConnection.
 */
package org.restlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;

/**
 * An HTTP client. Each call to {@link #handle(Request)} makes one exchange and reads the whole
 * body into memory, so the returned entity stays readable after the call.
 */
public class Client {

    private static final Logger LOG = Logger.getLogger(Client.class.getName());

    /**
     * Performs a request: its method, its URI and its headers. The response carries the HTTP
     * status and the body as entity, for error statuses too (read from the error stream, so the
     * server's message is available). A failure to connect or to exchange does not throw: it gives
     * a response with the connector error status (see {@link Status}) whose description is the
     * failure's message, and a null entity.
     *
     * @param request the request; must not be null
     * @return the response, never null
     */
    public Response handle(Request request) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getUri()).openConnection();
            connection.setRequestMethod(request.getMethod().getName());
            connection.setUseCaches(false);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int code = connection.getResponseCode();
            String reason = connection.getResponseMessage();
            Status status = Status.valueOf(code);
            if (reason != null && !reason.isEmpty()) {
                status = new Status(status, reason);
            }
            InputStream body = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] content = readFully(body);
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine(request + " -> " + code + " (" + content.length + " bytes)");
            }
            return new Response(status, new Representation(content));
        } catch (IOException | RuntimeException e) {
            return connectorError(request, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Response connectorError(Request request, Exception e) {
        String message = e.getMessage();
        if (message == null || message.isEmpty()) {
            message = e.getClass().getName();
        }
        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, request + " failed", e);
        }
        return new Response(new Status(Status.CONNECTOR_ERROR_CONNECTION, message), null);
    }

    private static byte[] readFully(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toByteArray();
        }
    }
}
