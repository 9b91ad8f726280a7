package net.jalvovia.listener;

import net.jalvovia.error.ClientException;

/**
 * Sees a failed request before the parser's onError. true consumes the error.
 */
public interface RetryListener {
    boolean onFailure(ClientException error);
}
