/*
 * Runs submitted tasks on a fixed pool of four threads fed by a bounded queue. At class load it
 * registers that pool with the global context manager under a fixed key.
 */
package com.yy.aomi.sdk.infra;

import com.yy.aomi.sdk.context.DefaultThreadpoolContext;
import com.yy.aomi.sdk.context.GlobalContextManager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncInfoProcessor {
    private final static Logger logger = LoggerFactory.getLogger(AsyncInfoProcessor.class);

    private static final GlobalContextManager globalContextManager = GlobalContextManager.getDefaultManager();
    public static final String AOMI_PROCESSOR_THREADPOOL_KEY = "aomi-processor-threadpool";
    private static final int threads = 4;

    /**
     * Core and maximum sizes are equal, so the pool never exceeds four threads. Extra tasks wait
     * in a queue capped at one million, and the zero keep-alive never applies.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(1000000));

    static {
        DefaultThreadpoolContext threadpoolContext = new DefaultThreadpoolContext(executor);
        globalContextManager.addContext(AOMI_PROCESSOR_THREADPOOL_KEY, threadpoolContext);
    }

    /**
     * A rejection, such as a full queue under the default abort policy, is caught and logged, so
     * callers never see it and the task is dropped. A failure inside the task stays in the
     * discarded Future.
     */
    public static void submit(Runnable task) {
        try {
            executor.submit(task);
        } catch (Exception e) {
            logger.error("submit task error", e);
        }
    }
}
