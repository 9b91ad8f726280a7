/*
 * Numbers threads from 1, so the first one is named jalvovia-task #1. The atomic counter keeps
 * numbers distinct when threads are created concurrently.
 */
package net.jalvovia.internal;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the executor's threads in order of creation.
 */
class TaskThreadFactory implements ThreadFactory {

    private final AtomicInteger count = new AtomicInteger(1);

    TaskThreadFactory() {
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, "jalvovia-task #" + count.getAndIncrement());
    }
}
