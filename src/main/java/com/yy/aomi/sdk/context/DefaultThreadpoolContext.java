/*
 * Adapts a ThreadPoolExecutor to the thread-pool context by forwarding the size queries to the
 * executor's own getters. Queue capacity and the set of worker threads are not in the executor's
 * public API, so those two are read from private JDK fields through reflection. When that
 * reflection fails, they fall back to Integer.MAX_VALUE or null. The executor passed to the
 * constructor is also what getExecutor returns, so setId links it to the context's id.
 */
package com.yy.aomi.sdk.context;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultThreadpoolContext extends AbstractThreadpoolContext {

    private static final Logger logger = LoggerFactory.getLogger(DefaultThreadpoolContext.class);

    protected ThreadPoolExecutor threadPoolExecutor;

    public DefaultThreadpoolContext(ThreadPoolExecutor threadPoolExecutor) {
        this.threadPoolExecutor = threadPoolExecutor;
    }

    public Executor getExecutor() {
        return threadPoolExecutor;
    }

    public int getActiveCount() {
        return threadPoolExecutor.getActiveCount();
    }

    public int getCurrentThreads() {
        return threadPoolExecutor.getPoolSize();
    }

    public int getMaxThreads() {
        return threadPoolExecutor.getMaximumPoolSize();
    }

    public int getMinThreads() {
        return threadPoolExecutor.getCorePoolSize();
    }

    public int getMaxUsedThreads() {
        return threadPoolExecutor.getLargestPoolSize();
    }

    public int getQueueCurSize() {
        return threadPoolExecutor.getQueue().size();
    }

    /**
     * Reads the bound from the private field of each known queue type. Any other queue type, such
     * as a SynchronousQueue, matches no branch and reports Integer.MAX_VALUE.
     */
    public int getQueueMaxSize() {

        int capacity = Integer.MAX_VALUE;

        BlockingQueue<?> queue = threadPoolExecutor.getQueue();

        try {
            if (queue instanceof LinkedBlockingQueue) {
                // A queue built with new LinkedBlockingQueue<>(500) holds 500 here, and one built
                // with the no-arg constructor stores Integer.MAX_VALUE.
                capacity = (int) getFieldByReflection(LinkedBlockingQueue.class, "capacity", queue);

            } else if (queue instanceof ArrayBlockingQueue) {
                Object[] items = (Object[]) getFieldByReflection(ArrayBlockingQueue.class, "items", queue);
                // The backing array is allocated at full capacity, so its length is the bound: new
                // ArrayBlockingQueue<>(100) gives 100 whatever the current size.
                capacity = items.length;

            } else if (queue instanceof PriorityBlockingQueue) {
                // PriorityBlockingQueue grows on demand, so it has no bound.
                capacity = Integer.MAX_VALUE;

            } else if (queue instanceof DelayQueue) {
                // DelayQueue wraps a PriorityQueue, which also grows, so it has no bound either.
                capacity = Integer.MAX_VALUE;

            } else if (queue instanceof LinkedBlockingDeque) {
                capacity = (int) getFieldByReflection(LinkedBlockingDeque.class, "capacity", queue);
            }
        } catch (Exception | NoClassDefFoundError e) {
            // capacity stays Integer.MAX_VALUE when it cannot be read
        }

        return capacity;
    }

    public String getType() {
        return "ThreadPoolExecutor";
    }

    @Override
    public Set<Thread> getOwnThreads() {
        try {
            if (threadPoolExecutor == null) {
                return null;
            }

            Set<Thread> threadSet = new HashSet<Thread>();
            Set workerSet = new HashSet();

            // 1. get thread pool workers
            // 1.1 get main lock
            Field lockField = ThreadPoolExecutor.class.getDeclaredField("mainLock");
            lockField.setAccessible(true);
            ReentrantLock mainLock = (ReentrantLock) lockField.get(threadPoolExecutor);

            // 1.2 get workers
            if (mainLock != null) {
                // The executor's workers set is a plain HashSet guarded by mainLock. It is
                // therefore copied while the lock is held, and the copy is walked afterwards
                // without the lock.
                mainLock.lock();
                try {
                    Field workerField = ThreadPoolExecutor.class.getDeclaredField("workers");
                    workerField.setAccessible(true);
                    HashSet workers = (HashSet) workerField.get(threadPoolExecutor);
                    workerSet.addAll(workers);
                } finally {
                    mainLock.unlock();
                }
            }

            // 2. get from workers
            if (workerSet != null) {
                for (Object worker : workerSet) {
                    try {
                        Field threadField = worker.getClass().getDeclaredField("thread");
                        threadField.setAccessible(true);
                        Thread thread = (Thread) threadField.get(worker);
                        // Workers whose thread has not started or has already died are left out,
                        // so the returned set holds only live threads.
                        if (thread != null && thread.isAlive()) {
                            threadSet.add(thread);
                        }
                    } catch (Throwable e) {
                        logger.warn("add worker to threadset error", e);
                    }
                }
            }

            return threadSet;

        } catch (Throwable e) {
            logger.warn("getOwnThreads error", e);
            return null;
        }
    }

    /**
     * Looks up a field declared on the given class itself, not on a subclass, so clazz must be the
     * class that declares fieldName.
     */
    private static Object getFieldByReflection(Class clazz, String fieldName, Object instance) throws Exception {
        Field targetField = clazz.getDeclaredField(fieldName);
        targetField.setAccessible(true);
        return targetField.get(instance);
    }


}
