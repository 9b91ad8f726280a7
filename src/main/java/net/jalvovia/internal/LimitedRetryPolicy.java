/*
 * Allows a fixed number of retries by counting calls to shouldRetry.
 */
package net.jalvovia.internal;

import net.jalvovia.error.ClientException;

public class LimitedRetryPolicy extends BaseRetryPolicy {

    public LimitedRetryPolicy(int numberOfRetries) {
        super(numberOfRetries);
    }

    protected boolean hasAttemptsLeft() {
        // With maxAttempts 1, the first call raises attempts to 1 and returns true; the second
        // reaches 2 and returns false.
        return attempts <= maxAttempts;
    }

    @Override
    public boolean shouldRetry(ClientException error) {
        attempts++;
        return hasAttemptsLeft();
    }
}
