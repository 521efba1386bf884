package com.elsatia.util.retry;

/**
 * Decides whether and when a failed operation is tried again.
 */
public interface RetryStrategy {

    /**
     * @param failedAttempts how many tries have failed so far (1 after the first failure)
     * @return milliseconds to wait before the next try, or a negative number when no more tries are
     *         allowed
     */
    long getDelayMillis(int failedAttempts);
}
