/*
 * Runs request tasks on one process-wide thread pool built in a static block. getInstance returns
 * the single TaskExecutor, whose execute passes FutureTasks to that pool.
 */
package net.jalvovia.internal;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Manage all the tasks
 */
public class TaskExecutor {

    private static final TaskExecutor instance = new TaskExecutor();
    private static final ThreadFactory threadFactory = new TaskThreadFactory();
    /**
     * Unbounded, so once the core threads are busy new tasks wait here instead of starting threads
     * up to maxPoolSize.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * cpuCount+1 is clamped to 2..6 for the core size, and the maximum is 2*cpuCount+1. With 4
     * processors: core 5, max 9. With 8: core 6, max 17.
     */
    private static final int corePoolSize = Math.max(2, Math.min(cpuCount + 1, 6));
    private static final int maxPoolSize = cpuCount * 2 + 1;

    public static final ThreadPoolExecutor executor;

    static {
        final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
                corePoolSize,
                maxPoolSize,
                30, TimeUnit.SECONDS,
                workQueue,
                threadFactory
        );
        // Idle threads, core ones included, exit after 30 seconds, so the pool can shrink to none.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        executor = threadPoolExecutor;
    }

    private TaskExecutor() {

    }

    public static TaskExecutor getInstance() {

        return instance;
    }

    public <T> void execute(FutureTask<T> task){
        executor.execute(task);
    }
}
