package com.elsatia.util;

import java.util.Objects;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtil {

    private ObjectUtil() {
    }

    /**
     * @return true if both are null or {@code a.equals(b)}
     */
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /**
     * @return the value, or {@code defaultValue} when it is null
     */
    public static <T> T defaultIfNull(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }
}
