/*
 * Stand-in for the platform server that components and custom-library jars are downloaded from:
 * a small file server over com.sun.net.httpserver.HttpServer, for trying the library by hand and
 * from tests.
 */
package com.elsatia.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Serves the files of a folder over HTTP on 127.0.0.1, as the platform server serves components
 * and custom-library jars.
 *
 * <p>{@code GET /<path>} answers 200 with the bytes of {@code <folder>/<path>}, the path URL-decoded
 * ({@code %XX}; a {@code +} stays a plus), so an encoded component id maps to the plain file name. A
 * path that names no file answers 404 with the plain-text message {@code "Not found: <path>"}; a path
 * that names a directory answers 403. The headers and path of the last request are recorded, so a
 * test can see what was sent.
 *
 * <p>The library asks for {@code <containerAccountUrl>/component/<id>/<version>} and
 * {@code <containerAccountUrl>/customlibrary/<guid>}. With a container account URL of
 * {@code <baseUrl>/<account path>}, for example {@code http://127.0.0.1:8080/account/acme-1},
 * lay the folder out as:
 *
 * <pre>
 * &lt;folder&gt;/&lt;account path&gt;/component/&lt;component id&gt;/&lt;version&gt;   (the component XML)
 * &lt;folder&gt;/&lt;account path&gt;/customlibrary/&lt;guid&gt;               (the jar bytes)
 * </pre>
 */
public class PlatformServer {

    private final File _folder;
    private final int _port;
    private HttpServer _server;
    private volatile Headers _lastRequestHeaders = new Headers();
    private volatile String _lastRequestPath;

    /**
     * Creates a server for a folder; {@link #start()} binds it.
     *
     * @param folder the folder whose files are served
     * @param port the port to bind on 127.0.0.1, or 0 for any free port
     */
    public PlatformServer(File folder, int port) {
        _folder = folder;
        _port = port;
    }

    /**
     * Binds the server on 127.0.0.1 and starts serving.
     *
     * @return this server
     * @throws IOException if the port cannot be bound
     */
    public PlatformServer start() throws IOException {
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), _port), 0);
        _server.createContext("/", this::handle);
        _server.start();
        return this;
    }

    /**
     * @return the base URL, "http://127.0.0.1:&lt;port&gt;", without a trailing slash
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    /**
     * Stops serving and releases the port.
     */
    public void stop() {
        _server.stop(0);
    }

    /**
     * Returns the first value of a header of the last request received.
     *
     * @param name the header name, case-insensitive
     * @return the value, or null when the last request had no such header or none was received
     */
    public String getLastRequestHeader(String name) {
        return _lastRequestHeaders.getFirst(name);
    }

    /**
     * @return the raw (still encoded) path of the last request received, or null when none was
     */
    public String getLastRequestPath() {
        return _lastRequestPath;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String rawPath = exchange.getRequestURI().getRawPath();
            _lastRequestHeaders = exchange.getRequestHeaders();
            _lastRequestPath = rawPath;
            File file = new File(_folder, URLDecoder.decode(rawPath.replace("+", "%2B"), StandardCharsets.UTF_8));
            if (file.isDirectory()) {
                send(exchange, 403, ("Path is a directory: " + rawPath).getBytes(StandardCharsets.UTF_8));
            } else if (!file.isFile()) {
                send(exchange, 404, ("Not found: " + rawPath).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        // For HttpServer, 0 means a chunked body of unknown length and -1 means no body.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Serves a folder until the process is killed.
     *
     * @param args the folder, then optionally the port (default 0, any free port)
     * @throws IOException if the server cannot start
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        System.out.println(new PlatformServer(new File(args[0]), port).start().getBaseUrl());
    }
}
