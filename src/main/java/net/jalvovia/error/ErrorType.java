package net.jalvovia.error;

/**
 * built-in error types
 */
public enum ErrorType {
    CANCEL, //request cancelled
    TIMEOUT, //connection timeout
    REDIRECT, //redirect to follow
    SERVER, //server or connection error
    IO,
    /**
     * Invalid url or unparsable redirect location.
     */
    MANUAL,
    /**
     * Unexpected throwable while executing a request.
     */
    UNKNOWN,
}
