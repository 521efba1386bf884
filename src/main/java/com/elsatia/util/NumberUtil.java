package com.elsatia.util;

/**
 * Number helpers.
 */
public final class NumberUtil {

    private NumberUtil() {
    }

    /**
     * @return the value, or {@code defaultValue} when it is null
     */
    public static Integer toInteger(Integer value, int defaultValue) {
        return value != null ? value : Integer.valueOf(defaultValue);
    }
}
