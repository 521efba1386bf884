package com.elsatia.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * I/O helpers.
 */
public final class IOUtil {

    private static final Logger LOG = LogUtil.getLogger(IOUtil.class);

    private IOUtil() {
    }

    /**
     * Closes each resource in order, skipping nulls; failures are logged at FINE and otherwise
     * ignored.
     */
    public static void closeQuietly(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable == null) {
                continue;
            }
            try {
                closeable.close();
            } catch (IOException | RuntimeException e) {
                LogUtil.fine(LOG, "Error closing %s: %s", closeable, e);
            }
        }
    }
}
