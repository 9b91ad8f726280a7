/*
 * Pairs a RequestTask with the values MainThreadHandler passes back to it.
 */
package net.jalvovia.internal;

/**
 * an inner message wrapper
 *
 */
class TaskMessage<Data> {

    final RequestTask task;
    final Data[] data;

    TaskMessage(RequestTask task, Data... data) {
        this.task = task;
        this.data = data;
    }
}
