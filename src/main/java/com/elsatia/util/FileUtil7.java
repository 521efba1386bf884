package com.elsatia.util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File helpers built on {@link java.nio.file}.
 */
public final class FileUtil7 {

    private FileUtil7() {
    }

    /**
     * Reads the basic attributes of a file, following symbolic links.
     *
     * @throws IOException if the attributes cannot be read, for example when the file is missing
     */
    public static BasicFileAttributes readAttributes(File file) throws IOException {
        return Files.readAttributes(file.toPath(), BasicFileAttributes.class);
    }

    /**
     * Walks the directory tree below {@code root}, calling {@link BaseFileVisitor#preVisitDirectory}
     * for each directory (the root included). Failures to read single
     * entries are logged and skipped.
     *
     * @throws IOException if the visitor throws one
     */
    public static void walkFileTree(File root, final BaseFileVisitor visitor, final Logger logger)
            throws IOException {
        Files.walkFileTree(root.toPath(), new SimpleFileVisitor<Path>() {
            @Override
            public java.nio.file.FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                    throws IOException {
                return java.nio.file.FileVisitResult.valueOf(visitor.preVisitDirectory(dir.toFile()).name());
            }

            @Override
            public java.nio.file.FileVisitResult visitFileFailed(Path file, IOException e) {
                LogUtil.warnDebug(logger, "Unable to visit " + file, e);
                return java.nio.file.FileVisitResult.CONTINUE;
            }

            @Override
            public java.nio.file.FileVisitResult postVisitDirectory(Path dir, IOException e) {
                if (e != null) {
                    LogUtil.warnDebug(logger, "Unable to list directory " + dir, e);
                }
                return java.nio.file.FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Opens a stream over the directory's entries accepted by the filter. A missing directory gives
     * an empty stream (logged at FINE); other failures to open give an empty stream logged at
     * WARNING. The stream must be closed.
     */
    public static QuietDirectoryStream<File> listFiles(File dir, final FilenameFilter filter, Logger logger) {
        final File parent = dir;
        DirectoryStream<Path> stream = null;
        try {
            stream = Files.newDirectoryStream(dir.toPath(),
                    entry -> filter.accept(parent, entry.getFileName().toString()));
        } catch (NoSuchFileException | NotDirectoryException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Directory does not exist: " + dir, e);
            }
        } catch (IOException e) {
            LogUtil.warnDebug(logger, "Unable to list directory " + dir, e);
        }
        return new QuietDirectoryStream<File>(stream, Path::toFile, logger);
    }
}
