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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serves the files of a folder over HTTP on 127.0.0.1, as the platform server serves components
 * and custom-library jars.
 *
 * <p>{@code GET /<path>} (or {@code HEAD}) answers 200 with the bytes of {@code <folder>/<path>}.
 * Each path segment is URL-decoded ({@code %XX}; a {@code +} stays a plus), so an encoded
 * component id maps to the plain file name. A path that names no file answers 404 with the
 * plain-text message {@code "Not found: <path>"}; a path that names a directory, or that would
 * escape the folder, answers 403 with a plain-text message; other methods answer 405. The headers
 * of the last request are recorded, so a test can see what was sent.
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
 *
 * <p>A component requested without a version is asked for as version 0.
 */
public class PlatformServer {

    private static final Logger LOG = Logger.getLogger(PlatformServer.class.getName());
    private static final String TEXT_PLAIN = "text/plain; charset=UTF-8";

    private final File folder;
    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;
    private volatile Map<String, List<String>> lastRequestHeaders = Collections.emptyMap();
    private volatile String lastRequestPath;

    /**
     * Creates a server for a folder; {@link #start()} binds it.
     *
     * @param folder the folder whose files are served; must be an existing directory
     * @param port the port to bind on 127.0.0.1, or 0 for any free port
     */
    public PlatformServer(File folder, int port) {
        if (folder == null || !folder.isDirectory()) {
            throw new IllegalArgumentException("Not a directory: " + folder);
        }
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("Invalid port: " + port);
        }
        try {
            this.folder = folder.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot resolve folder: " + folder, e);
        }
        this.requestedPort = port;
    }

    /**
     * Binds the server on 127.0.0.1 and starts serving.
     *
     * @return this server
     * @throws IOException if the port cannot be bound
     * @throws IllegalStateException if the server was already started
     */
    public synchronized PlatformServer start() throws IOException {
        if (server != null) {
            throw new IllegalStateException("Already started");
        }
        HttpServer created = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "PlatformServer");
            thread.setDaemon(true);
            return thread;
        });
        created.createContext("/", this::handle);
        created.setExecutor(pool);
        created.start();
        server = created;
        executor = pool;
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Serving " + folder + " at " + getBaseUrl());
        }
        return this;
    }

    /**
     * @return the bound port once started, else the port given to the constructor
     */
    public synchronized int getPort() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    /**
     * @return the base URL, "http://127.0.0.1:&lt;port&gt;", without a trailing slash
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /**
     * Stops serving and releases the port. Does nothing when not started.
     */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /**
     * Returns the first value of a header of the last request received.
     *
     * @param name the header name, case-insensitive
     * @return the value, or null when the last request had no such header or none was received
     */
    public String getLastRequestHeader(String name) {
        List<String> values = lastRequestHeaders.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /**
     * @return the raw (still encoded) path of the last request received, or null when none was
     */
    public String getLastRequestPath() {
        return lastRequestPath;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String rawPath = exchange.getRequestURI().getRawPath();
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey(), Collections.unmodifiableList(new ArrayList<>(header.getValue())));
            }
            lastRequestHeaders = Collections.unmodifiableMap(headers);
            lastRequestPath = rawPath;
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine(exchange.getRequestMethod() + " " + rawPath);
            }

            String method = exchange.getRequestMethod();
            boolean head = "HEAD".equals(method);
            if (!head && !"GET".equals(method)) {
                exchange.getResponseHeaders().set("Allow", "GET, HEAD");
                sendText(exchange, 405, "Method not allowed: " + method, false);
                return;
            }
            File file = resolve(rawPath);
            if (file == null) {
                sendText(exchange, 403, "Path outside the served folder: " + rawPath, head);
            } else if (file.isDirectory()) {
                sendText(exchange, 403, "Path is a directory: " + rawPath, head);
            } else if (!file.isFile()) {
                sendText(exchange, 404, "Not found: " + rawPath, head);
            } else {
                sendFile(exchange, file, head);
            }
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.WARNING, "Failed to answer " + exchange.getRequestURI(), e);
            try {
                sendText(exchange, 500, "Server error: " + e, false);
            } catch (IOException | RuntimeException ignored) {
                // The response was already under way; the exchange is closed below.
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * Maps a raw request path to a file under the folder, or returns null when the path escapes
     * the folder (a "." or ".." segment, a decoded segment holding a separator, or a link out).
     */
    private File resolve(String rawPath) throws IOException {
        File file = folder;
        for (String segment : rawPath.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            String name;
            try {
                name = URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return null;
            }
            if (name.equals(".") || name.equals("..") || name.indexOf('/') >= 0
                    || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0) {
                return null;
            }
            file = new File(file, name);
        }
        File canonical = file.getCanonicalFile();
        if (!canonical.equals(folder) && !canonical.toPath().startsWith(folder.toPath())) {
            return null;
        }
        return canonical;
    }

    private static void sendFile(HttpExchange exchange, File file, boolean head) throws IOException {
        long length = file.length();
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        // For HttpServer, 0 means a chunked body of unknown length and -1 means no body.
        exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
        if (length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        }
    }

    private static void sendText(HttpExchange exchange, int code, String text, boolean head)
            throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        Headers responseHeaders = exchange.getResponseHeaders();
        responseHeaders.set("Content-Type", TEXT_PLAIN);
        if (head) {
            responseHeaders.set("Content-Length", Integer.toString(body.length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Serves a folder until the process is killed.
     *
     * @param args the folder, then optionally the port (default 0, any free port)
     * @throws Exception if the server cannot start
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("Usage: java " + PlatformServer.class.getName() + " <folder> [<port>]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        PlatformServer server = new PlatformServer(new File(args[0]), port).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "PlatformServer-stop"));
        System.out.println(server.getBaseUrl());
        System.out.flush();
        new CountDownLatch(1).await();
    }
}
