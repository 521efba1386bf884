package com.elsatia.util;

/**
 * Class and class loader helpers.
 */
public final class ClassUtil {

    private ClassUtil() {
    }

    /**
     * Tells whether {@code ancestor} is {@code cl} itself or one of its parents. A null loader stands
     * for the bootstrap loader, which is an ancestor of every loader.
     *
     * @param ancestor the candidate ancestor
     * @param cl the loader whose parent chain is searched
     * @return true if {@code ancestor} is in the parent chain of {@code cl} (inclusive)
     */
    public static boolean isAncestor(ClassLoader ancestor, ClassLoader cl) {
        if (ancestor == null) {
            return true;
        }
        for (ClassLoader current = cl; current != null; current = current.getParent()) {
            if (current == ancestor) {
                return true;
            }
        }
        return false;
    }
}
