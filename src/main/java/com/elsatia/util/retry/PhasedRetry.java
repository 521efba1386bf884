package com.elsatia.util.retry;

/**
 * A retry strategy allowing a fixed number of tries in all, with waits that grow in phases: 10 ms
 * after the first failure, 50 ms after the second and 200 ms after every later one. Instances are
 * immutable and may be shared.
 */
public class PhasedRetry implements RetryStrategy {

    private static final long[] PHASE_DELAYS_MILLIS = { 10L, 50L, 200L };

    private final int _maxAttempts;

    /**
     * @param maxAttempts the number of tries in all, first one included
     */
    public PhasedRetry(int maxAttempts) {
        _maxAttempts = maxAttempts;
    }

    @Override
    public long getDelayMillis(int failedAttempts) {
        if (failedAttempts >= _maxAttempts) {
            return -1L;
        }
        int phase = Math.min(Math.max(failedAttempts, 1), PHASE_DELAYS_MILLIS.length) - 1;
        return PHASE_DELAYS_MILLIS[phase];
    }
}
