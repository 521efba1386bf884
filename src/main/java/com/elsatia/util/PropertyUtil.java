package com.elsatia.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reading and atomically writing properties files.
 */
public final class PropertyUtil {

    private PropertyUtil() {
    }

    /**
     * Loads a properties file in the {@link Properties#load(InputStream)} format (ISO-8859-1 with
     * unicode escapes).
     *
     * @throws IOException if the file cannot be read
     */
    public static Properties load(File file) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            props.load(in);
        }
        return props;
    }

    /**
     * Stores properties so that the file is replaced in one step: readers see either the old or the
     * new content.
     *
     * @param file the file to write
     * @param props the properties to store
     * @param comments optional header comment, may be null
     * @param createParentDirs whether the parent directory is created when missing
     * @throws IOException if the file cannot be written; it is then left unchanged
     */
    public static void storeAtomic(File file, Properties props, String comments, boolean createParentDirs)
            throws IOException {
        AtomicFileOutputStream out = new AtomicFileOutputStream(file, createParentDirs);
        try {
            props.store(out, comments);
            out.closeComplete();
        } finally {
            IOUtil.closeQuietly(out);
        }
    }
}
