package com.elsatia.purge;

/**
 * What a purge run may remove: whether components are purged, and the time before which they
 * are old enough to go.
 */
public class PurgeLimits {
    private final boolean _componentPurgeEnabled;
    private final long _componentCutoffTime;

    public PurgeLimits(boolean componentPurgeEnabled, long componentCutoffTime) {
        _componentPurgeEnabled = componentPurgeEnabled;
        _componentCutoffTime = componentCutoffTime;
    }

    public boolean isComponentPurgeEnabled() {
        return _componentPurgeEnabled;
    }

    /**
     * Milliseconds since the epoch; anything last changed before it may be purged.
     */
    public long getComponentCutoffTime() {
        return _componentCutoffTime;
    }

    public static boolean shouldPurge(long time, long cutoff) {
        return time < cutoff;
    }
}
