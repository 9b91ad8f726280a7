/*
 * Holds the retry limit and a running attempt count, which subclasses compare in shouldRetry.
 */
package net.jalvovia.internal;

import net.jalvovia.listener.RetryPolicy;

public abstract class BaseRetryPolicy implements RetryPolicy {

    protected int maxAttempts;
    protected int attempts;

    public BaseRetryPolicy(int numberOfRetries) {
        this.maxAttempts = numberOfRetries;
    }

}
