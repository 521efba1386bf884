package com.elsatia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

/**
 * Message digest helpers.
 */
public final class DigestUtil {

    private static final Logger LOG = LogUtil.getLogger(DigestUtil.class);

    private DigestUtil() {
    }

    /**
     * Computes the MD5 of a file's content.
     *
     * @param file the file to read
     * @param defaultValue returned when the file cannot be read
     * @return the lower-case hex MD5, or {@code defaultValue} on a read failure
     */
    public static String generateMD5ForFile(File file, String defaultValue) {
        try (InputStream in = new FileInputStream(file)) {
            return StringUtil.byte2hex(StreamUtil.copyWithDigest(in, OutputStream.nullOutputStream(), "MD5"));
        } catch (IOException e) {
            LogUtil.fine(LOG, "Unable to compute MD5 of %s: %s", file, e);
            return defaultValue;
        }
    }
}
