/*
 * Holds the client's background thread pools as shared static singletons, created when the class
 * is first loaded. Each pool gets its own AgentThreadFactory with a distinct name prefix. The
 * scheduled pools each run on a single thread. The two plain pools grow from one to four threads
 * behind bounded queues. shutdown() is the one teardown entry point for all five pools.
 */
package com.talrinor.sgm.client.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SgmClientExecutor {

    public static final ScheduledExecutorService CONFIG_EXECUTOR = Executors.newScheduledThreadPool(1, new AgentThreadFactory("sgm-config-"));

    /**
     * for monitor JVM State
     */
    public static final ScheduledExecutorService JVM_EXECUTOR = Executors.newSingleThreadScheduledExecutor(new AgentThreadFactory("sgm-jvm-"));

    /**
     * for log id request
     */
    public static final ScheduledExecutorService ID_EXECUTOR = Executors.newScheduledThreadPool(1, new AgentThreadFactory("sgm-id-"));

    /**
     * With core size 1, a second thread starts only once the 4096-slot queue is full. When the
     * queue is full and all four threads are busy, the pool's default policy rejects new tasks
     * with RejectedExecutionException.
     */
    public static final ExecutorService HTTP_EXECUTOR = new ThreadPoolExecutor(1, 4,
            60L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(4096), new AgentThreadFactory("sgm-http-"));

    /**
     * for handle server command
     */
    public static final ExecutorService COMMAND_EXECUTOR = new ThreadPoolExecutor(1, 4,
            60L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(1024), new AgentThreadFactory("sgm-command-"));

    /**
     * Each pool is shut down in its own try block, so a failure on one still lets the later pools
     * be shut down. shutdown() refuses new tasks but does not wait for running ones to finish.
     */
    public static void shutdown() {
        try {
            CONFIG_EXECUTOR.shutdown();
        }catch (Throwable e){

        }
        try {
            JVM_EXECUTOR.shutdown();
        }catch (Throwable e){

        }
        try {
            ID_EXECUTOR.shutdown();
        }catch (Throwable e){

        }
        try {
            HTTP_EXECUTOR.shutdown();
        }catch (Throwable e){

        }
        try {
            COMMAND_EXECUTOR.shutdown();
        }catch (Throwable e){

        }
    }
}
