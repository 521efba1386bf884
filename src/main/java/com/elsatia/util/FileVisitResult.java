package com.elsatia.util;

/**
 * Result of a {@link BaseFileVisitor} callback, telling the tree walk how to go on.
 */
public enum FileVisitResult {
    /** Keep walking, including the directory's entries. */
    CONTINUE
}
