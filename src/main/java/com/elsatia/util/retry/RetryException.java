package com.elsatia.util.retry;

/**
 * Thrown by {@link Retryable#call()} when an operation did not succeed within the allowed tries;
 * the cause is the last failure.
 */
public class RetryException extends Exception {

    private static final long serialVersionUID = 1L;

    public RetryException(String message, Throwable cause) {
        super(message, cause);
    }
}
