/*
 * Stand-in for the Restlet 1.1 class org.restlet.resource.Representation: only the members this
 * library calls. It holds a whole response body in memory, as read by the HttpURLConnection-based
 * org.restlet.Client stand-in.
 */
package org.restlet.resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A response body, held in memory. It can be read any number of times.
 */
public class Representation {

    private final byte[] content;

    /**
     * Creates a representation.
     *
     * @param content the body bytes; null is taken as empty. The array is used as is, not copied.
     */
    public Representation(byte[] content) {
        this.content = content != null ? content : new byte[0];
    }

    /**
     * Returns a new stream over the whole body, each time it is called.
     *
     * @return the body stream, never null
     * @throws IOException never here; declared as callers of the Restlet class expect
     */
    public InputStream getStream() throws IOException {
        return new ByteArrayInputStream(content);
    }

    /**
     * Returns the body as UTF-8 text.
     *
     * @return the body text, possibly empty, never null
     * @throws IOException never here; declared as callers of the Restlet class expect
     */
    public String getText() throws IOException {
        return new String(content, StandardCharsets.UTF_8);
    }
}
