package com.elsatia.model.platform;

/**
 * Names a component that is an account resource, written as <code>res:&lt;TYPE&gt;:&lt;id&gt;</code>,
 * for example <code>res:CERTIFICATE:c1</code>.
 */
public final class ResourceKey {
    private static final String PREFIX = "res:";
    private static final char SEPARATOR = ':';

    private final String _resourceId;
    private final AccountResourceType _type;

    public ResourceKey(String resourceId, AccountResourceType type) {
        _resourceId = resourceId;
        _type = type;
    }

    public String getResourceId() {
        return _resourceId;
    }

    public AccountResourceType getType() {
        return _type;
    }

    /**
     * True when the string is a well-formed resource key of a known type.
     */
    public static boolean isResourceKey(String key) {
        try {
            valueOf(key);
            return true;
        } catch (IllegalArgumentException | NullPointerException e) {
            return false;
        }
    }

    /**
     * Parses a key written by {@link #toString()}; anything else throws IllegalArgumentException.
     */
    public static ResourceKey valueOf(String key) {
        int end = key.indexOf(SEPARATOR, PREFIX.length());
        if (!key.startsWith(PREFIX) || end < 0 || end == key.length() - 1) {
            throw new IllegalArgumentException("Not a resource key: " + key);
        }
        return new ResourceKey(key.substring(end + 1), AccountResourceType.valueOf(key.substring(PREFIX.length(), end)));
    }

    @Override
    public String toString() {
        return PREFIX + _type.name() + SEPARATOR + _resourceId;
    }
}
