package com.elsatia.util;

import java.nio.charset.StandardCharsets;

/**
 * URL building helpers.
 */
public final class URLUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private URLUtil() {
    }

    /**
     * Percent-encodes a value for use as a single URL path segment: every UTF-8 byte other than an
     * unreserved character (letters, digits, {@code - . _ ~}) is encoded, so a space becomes
     * {@code %20} and a slash {@code %2F}.
     *
     * @return the encoded segment, or null for null input
     */
    public static String urlPathEncode(String segment) {
        if (segment == null) {
            return null;
        }
        byte[] bytes = segment.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder(bytes.length + 16);
        for (byte b : bytes) {
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~') {
                sb.append((char) c);
            } else {
                sb.append('%').append(HEX[c >> 4]).append(HEX[c & 0xf]);
            }
        }
        return sb.toString();
    }

    /**
     * Appends path segments to a base URL: trailing slashes of the base are dropped and each
     * segment's {@code toString()} is added after a "/". Segments are not encoded here.
     */
    public static String makeUrlString(String base, Object... segments) {
        int end = base.length();
        while (end > 0 && base.charAt(end - 1) == '/') {
            end--;
        }
        StringBuilder sb = new StringBuilder(base.substring(0, end));
        for (Object segment : segments) {
            sb.append('/').append(segment);
        }
        return sb.toString();
    }
}
