package com.elsatia.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * File and path helpers built on {@link java.io.File}.
 */
public final class FileUtil {

    private static final File[] NO_FILES = new File[0];

    private FileUtil() {
    }

    /**
     * Joins path elements with {@link File#separator}; an empty last element yields a trailing
     * separator.
     */
    public static String makePathString(String... elements) {
        return String.join(File.separator, elements);
    }

    /**
     * Resolves the joined path elements against a base directory.
     */
    public static File makePath(File base, String... elements) {
        return new File(base, makePathString(elements));
    }

    /**
     * @return a filter accepting names that end with {@code suffix} (case-sensitive)
     */
    public static FilenameFilter filterBySuffix(final String suffix) {
        return (dir, name) -> name.endsWith(suffix);
    }

    /**
     * Adapts a name filter to a file filter, passing the file's parent and name.
     */
    public static FileFilter toFileFilter(final FilenameFilter filter) {
        return file -> filter.accept(file.getParentFile(), file.getName());
    }

    /**
     * @return a filter accepting a file only when every given filter accepts it
     */
    public static FileFilter matchAllFilter(final FileFilter... filters) {
        return file -> {
            for (FileFilter filter : filters) {
                if (!filter.accept(file)) {
                    return false;
                }
            }
            return true;
        };
    }

    /**
     * @return a filter accepting regular files only
     */
    public static FileFilter fileFilter() {
        return File::isFile;
    }

    /**
     * Lists the directory's entries accepted by the filter.
     *
     * @return the matching entries; an empty array when the directory is missing or unreadable
     */
    public static File[] listFiles(File dir, FilenameFilter filter) {
        File[] files = dir != null ? dir.listFiles(filter) : null;
        return files != null ? files : NO_FILES;
    }

    /**
     * @return true if the file exists, is a regular file and can be read
     */
    public static boolean isReadableFile(File file) {
        return file != null && file.isFile() && file.canRead();
    }

    /**
     * @return true if the file exists, is a directory and can be read
     */
    public static boolean isReadableDirectory(File dir) {
        return dir != null && dir.isDirectory() && dir.canRead();
    }

    /**
     * @return true if the file exists, is a regular file and can be read and written
     */
    public static boolean isUseableFile(File file) {
        return isReadableFile(file) && file.canWrite();
    }

    /**
     * Creates the directory and any missing parents. A null directory is ignored.
     *
     * @throws IOException if the directory does not exist afterwards
     */
    public static void ensureDir(File dir) throws IOException {
        if (dir == null || dir.isDirectory()) {
            return;
        }
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Unable to create directory " + dir.getAbsolutePath());
        }
    }

    /**
     * Creates the parent directory of the file when missing.
     *
     * @throws IOException if the parent directory cannot be created
     */
    public static void ensureParentDir(File file) throws IOException {
        ensureDir(file.getAbsoluteFile().getParentFile());
    }

    /**
     * Deletes the given files; directories are deleted with their content. Nulls and failures are
     * ignored.
     */
    public static void deleteQuietly(File... files) {
        if (files == null) {
            return;
        }
        for (File file : files) {
            deleteRecursively(file);
        }
    }

    /**
     * Deletes a directory with all its content, ignoring failures. Symbolic links are removed, not
     * followed.
     */
    public static void deleteDirectory(File dir) {
        deleteRecursively(dir);
    }

    /**
     * Copies a file, replacing the destination if it exists.
     *
     * @throws IOException if the copy fails
     */
    public static void copy(File source, File destination) throws IOException {
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Splits a path into the part before the extension and the extension with its dot, for example
     * {@code "dir/foo.jar"} gives {@code {"dir/foo", ".jar"}}. A dot in a directory name, or a leading
     * dot of the file name, does not start an extension; without an extension the result is
     * {@code {path, ""}}.
     */
    public static String[] getFilenameAndExtension(String path) {
        int nameStart = Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar)) + 1;
        int dot = path.lastIndexOf('.');
        if (dot <= nameStart) {
            return new String[] { path, "" };
        }
        return new String[] { path.substring(0, dot), path.substring(dot) };
    }

    private static void deleteRecursively(File file) {
        if (file == null) {
            return;
        }
        Path root = file.toPath();
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {
                    deletePath(path);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path path, IOException e) {
                    deletePath(path);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException e) {
                    deletePath(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException | RuntimeException e) {
            deletePath(root);
        }
    }

    private static void deletePath(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException | RuntimeException e) {
            // quiet by contract
        }
    }
}
