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
import java.net.URLConnection;
import java.net.UnknownHostException;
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
     * a response with a connector error status (code 1000, 1001 or 1002, see {@link Status}) whose
     * description is the failure's message (prefixed by "Unknown host: " for an unknown host), and a
     * null entity.
     *
     * @param request the request; must not be null
     * @return the response, never null
     */
    public Response handle(Request request) {
        HttpURLConnection connection;
        try {
            URLConnection opened = new URL(request.getUri()).openConnection();
            if (!(opened instanceof HttpURLConnection)) {
                return connectorError(Status.CONNECTOR_ERROR_INTERNAL, request,
                        new IOException("Not an HTTP URI: " + request.getUri()));
            }
            connection = (HttpURLConnection) opened;
            connection.setRequestMethod(request.getMethod().getName());
            connection.setUseCaches(false);
            connection.setDoInput(true);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
        } catch (IOException | RuntimeException e) {
            return connectorError(Status.CONNECTOR_ERROR_INTERNAL, request, e);
        }

        try {
            connection.connect();
        } catch (IOException e) {
            connection.disconnect();
            return connectorError(Status.CONNECTOR_ERROR_CONNECTION, request, e);
        }

        try {
            int code = connection.getResponseCode();
            if (code < 0) {
                throw new IOException("Invalid HTTP response from " + request.getUri());
            }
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
            return new Response(status, new Representation(content, connection.getContentType()));
        } catch (IOException | RuntimeException e) {
            return connectorError(Status.CONNECTOR_ERROR_COMMUNICATION, request, e);
        } finally {
            connection.disconnect();
        }
    }

    private static Response connectorError(Status kind, Request request, Exception e) {
        String message = e.getMessage();
        if (message == null || message.isEmpty()) {
            message = e.getClass().getName();
        } else if (e instanceof UnknownHostException) {
            message = "Unknown host: " + message;
        }
        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, request + " failed: " + kind.getName(), e);
        }
        return new Response(new Status(kind, message), null);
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
