package com.elsatia.util;

import java.util.Collection;
import java.util.concurrent.ConcurrentMap;

/**
 * Collection and array helpers.
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * @return true if the collection is null or has no elements
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * @return true if the array is null or has length 0
     */
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Puts the value if the key has none yet.
     *
     * @return the value now mapped to the key: the existing one, or {@code value} if it was added
     */
    public static <K, V> V putIfAbsent(ConcurrentMap<K, V> map, K key, V value) {
        V existing = map.putIfAbsent(key, value);
        return existing != null ? existing : value;
    }
}
