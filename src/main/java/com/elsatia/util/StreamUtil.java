package com.elsatia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stream copying helpers. Streams are neither flushed nor closed.
 */
public final class StreamUtil {

    private static final int BUFFER_SIZE = 8192;

    private StreamUtil() {
    }

    /**
     * Copies everything from {@code in} to {@code out}.
     *
     * @return the number of bytes copied
     * @throws IOException if reading or writing fails
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            total += n;
        }
        return total;
    }

    /**
     * Copies everything from {@code in} to {@code out} and digests the copied bytes.
     *
     * @param algorithm a {@link MessageDigest} algorithm name such as "MD5"
     * @return the digest of the copied bytes
     * @throws IllegalArgumentException if the algorithm is not available (nothing is copied then)
     * @throws IOException if reading or writing fails
     */
    public static byte[] copyWithDigest(InputStream in, OutputStream out, String algorithm) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Unsupported digest algorithm: " + algorithm, e);
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            digest.update(buffer, 0, n);
        }
        return digest.digest();
    }
}
