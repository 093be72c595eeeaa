package de.zenverio.freizeitparkcheck.util.cache;

import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide executor for image loads with an unbounded queue.
 */
class ThreadPool {


    // Seconds an idle thread above the core pool size is kept before it terminates
    private final static int KEEP_ALIVE_TIMEOUT = 10;

    private final static int MAX_POOL_SIZE = 6; // max number of threads to allow
    private static final ThreadPool instance = new ThreadPool();
    private final static int CORE_POOL_SIZE = 2; // threads kept even when idle
    private final ThreadPoolExecutor executor;

    private ThreadPool() {
        int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
        // The queue is unbounded, so threads beyond the core size are never created and at most
        // two loads run at a time; the maximum only matters for the pool's shape.
        executor = new ThreadPoolExecutor(
                CORE_POOL_SIZE,
                Math.min(MAX_POOL_SIZE, NUMBER_OF_CORES * 2),
                KEEP_ALIVE_TIMEOUT,
                TimeUnit.SECONDS,
                new LinkedTransferQueue<>()
        );
    }

    static ThreadPool getInstance() {
        return instance;
    }

    void queue(Runnable r) {
        executor.execute(r);
    }

    void shutdown() {
        executor.shutdownNow();
    }
}
