package com.elsatia.util;

import java.io.File;
import java.io.IOException;

/**
 * Callback for {@link FileUtil7#walkFileTree(File, BaseFileVisitor, java.util.logging.Logger)}.
 * Subclasses override the callbacks they need; the defaults continue the walk.
 */
public abstract class BaseFileVisitor {

    /**
     * Called for each directory before its entries are visited.
     *
     * @param dir the directory
     * @return how the walk should go on
     * @throws IOException to abort the walk
     */
    public FileVisitResult preVisitDirectory(File dir) throws IOException {
        return FileVisitResult.CONTINUE;
    }
}
