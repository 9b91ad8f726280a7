package net.jalvovia.listener;

import net.jalvovia.error.ClientException;

/**
 * Asked by RequestTask after each timeout. true reopens the connection.
 */
public interface RetryPolicy {
    boolean shouldRetry(ClientException error);
}
