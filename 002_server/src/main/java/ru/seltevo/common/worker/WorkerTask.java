package ru.seltevo.common.worker;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pools of named background (daemon) worker threads.
 */
public class WorkerTask {
    /**
     * A pool of a fixed number of threads named name-N with a bounded queue.
     *
     * @param group the threads' group, null for the caller's
     * @param handler what an uncaught exception of a task goes to, null for the default
     * @param rejected what a task gets when the queue is full
     */
    public static Executor newFixedThreadPool(final String name, final ThreadGroup group,
        final Thread.UncaughtExceptionHandler handler, int threads, int queueSize, RejectedExecutionHandler rejected) {
        // The counter belongs to this one pool, so its threads are named name-1, name-2 and so on,
        // and two pools never share numbers.
        ThreadFactory factory = new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(group, r, name + "-" + count.incrementAndGet());
                // Daemon threads do not keep the JVM alive, so queued and running tasks are
                // dropped when it exits.
                thread.setDaemon(true);
                if (handler != null) {
                    thread.setUncaughtExceptionHandler(handler);
                }
                return thread;
            }
        };
        // Core and maximum are equal, so the pool never grows past threads and the keep-alive has
        // no effect. A full queue sends the task to rejected. queueSize must be at least 1, or
        // ArrayBlockingQueue throws.
        return new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(queueSize), factory, rejected);
    }
}
