package com.elsatia.util.retry;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An operation that is run again after a failure, as often and with the waits its
 * {@link RetryStrategy} allows. Subclasses implement {@link #execute()}; {@link #toString()}
 * describes the operation in log messages.
 *
 * @param <T> the result type
 */
public abstract class Retryable<T> {

    private static final Logger LOG = Logger.getLogger(Retryable.class.getName());

    private final RetryStrategy _strategy;

    protected Retryable(RetryStrategy strategy) {
        _strategy = strategy;
    }

    /**
     * Performs one try of the operation.
     *
     * @return the result
     * @throws Exception any failure; it leads to another try if the strategy allows one
     */
    protected abstract T execute() throws Exception;

    /**
     * Runs {@link #execute()} until it succeeds or the strategy allows no more tries. An interrupt
     * while waiting (or an {@link InterruptedException} from execute) stops retrying and keeps the
     * thread's interrupt flag set.
     *
     * @return the result of the successful try
     * @throws RetryException when giving up; its cause is the last failure
     */
    public T call() throws RetryException {
        int failedAttempts = 0;
        while (true) {
            Exception failure;
            try {
                return execute();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RetryException("Interrupted while running " + this, e);
            } catch (Exception e) {
                failure = e;
            }
            failedAttempts++;
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Attempt " + failedAttempts + " of " + this + " failed", failure);
            }
            long delay = _strategy.getDelayMillis(failedAttempts);
            if (delay < 0) {
                throw new RetryException("Giving up on " + this + " after " + failedAttempts + " attempts", failure);
            }
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    RetryException re = new RetryException("Interrupted while waiting to retry " + this, failure);
                    re.addSuppressed(e);
                    throw re;
                }
            }
        }
    }
}
