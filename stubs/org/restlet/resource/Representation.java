/*
 * Stand-in for the Restlet 1.1 class org.restlet.resource.Representation: only the members this
 * library calls. It holds a whole response body in memory, as read by the HttpURLConnection-based
 * org.restlet.Client stand-in.
 */
package org.restlet.resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * A response body, held in memory, with its content type. It can be read any number of times.
 */
public class Representation {

    private final byte[] content;
    private final String contentType;

    /**
     * Creates a representation.
     *
     * @param content the body bytes; null is taken as empty. The array is used as is, not copied.
     * @param contentType the Content-Type header value, or null when unknown
     */
    public Representation(byte[] content, String contentType) {
        this.content = content != null ? content : new byte[0];
        this.contentType = contentType;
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
     * Returns the body as text, decoded with the charset named in the content type, else UTF-8.
     *
     * @return the body text, possibly empty, never null
     * @throws IOException never here; declared as callers of the Restlet class expect
     */
    public String getText() throws IOException {
        return new String(content, charset());
    }

    private Charset charset() {
        if (contentType != null) {
            for (String parameter : contentType.split(";")) {
                String trimmed = parameter.trim();
                if (trimmed.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                    String name = trimmed.substring("charset=".length()).trim();
                    if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
                        name = name.substring(1, name.length() - 1);
                    }
                    try {
                        return Charset.forName(name);
                    } catch (IllegalArgumentException e) {
                        break;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }
}
