package com.elsatia.util;

import java.util.Base64;

/**
 * Base64 helpers.
 */
public final class Base64Util {

    private Base64Util() {
    }

    /**
     * Decodes base64 text, ignoring line breaks, whitespace and any other character outside the
     * base64 alphabet (MIME style), as found in wrapped XML content.
     *
     * @param data the encoded text, may be null
     * @return the decoded bytes, or null for null input
     * @throws IllegalArgumentException if the text is not valid base64
     */
    public static byte[] decodeToBytes(String data) {
        if (data == null) {
            return null;
        }
        return Base64.getMimeDecoder().decode(data);
    }
}
