package net.jalvovia.model;

/**
 * Where a request's callbacks run.
 */
public enum ExecutionMode {
    ASYNC, //on the task executor, callbacks on the main thread
    SYNC, //on the calling thread, callbacks on the calling thread
}
