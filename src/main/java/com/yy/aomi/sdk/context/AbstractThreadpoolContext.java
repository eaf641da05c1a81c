/*
 * Base class for monitored thread-pool contexts. Each instance takes a sequential queue id when it
 * is built, and subclasses report pool and queue sizes. When setId is called, it maps the
 * subclass's executor to that id in a shared static map. prepareData then passes the context's id
 * and the thread-pool builder to the default model data manager, so setId must run before it.
 */
package com.yy.aomi.sdk.context;

import com.yy.aomi.sdk.AbstractGlobalContext;
import com.yy.aomi.sdk.model.ModelDataManager;
import com.yy.aomi.sdk.model.ModelDataPreparable;
import com.yy.aomi.sdk.model.MonitorableBuilder;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractThreadpoolContext extends AbstractGlobalContext implements ModelDataPreparable {

    private static final Logger logger = LoggerFactory.getLogger(AbstractThreadpoolContext.class);
    private static final ModelDataManager defaultModelDataManager = ModelDataManager.getDefaultModelDataManager();

    /**
     * This map is shared across all contexts. It is filled only when getExecutor returns non-null,
     * which this base class never does.
     */
    public static final ConcurrentMap<Executor, String> EXECUTOR_ID_MAPPING = new ConcurrentHashMap<Executor, String>();

    public static final AtomicInteger AUTO_QUEUE_ID = new AtomicInteger(1);

    protected int autoQueueId;

    public AbstractThreadpoolContext() {
        // The counter starts at 1, so the first context built gets id 1 and the next gets 2,
        // counted across all subclasses.
        this.autoQueueId = AUTO_QUEUE_ID.getAndIncrement();
    }

    public abstract int getActiveCount();

    public abstract int getCurrentThreads();

    public abstract int getMaxThreads();

    public abstract int getMinThreads();

    public abstract int getMaxUsedThreads();

    public abstract int getQueueCurSize();

    public abstract int getQueueMaxSize();


    public int getQueueId() {
        return autoQueueId;
    }

    public abstract String getType();


    public abstract Set<Thread> getOwnThreads();

    @Override
    public void setId(String id) {
        super.setId(id);

        Executor executor = getExecutor();
        // Both checks are needed because ConcurrentHashMap rejects null keys and null values.
        if (executor != null && id != null) {
            EXECUTOR_ID_MAPPING.put(executor, id);
        }
    }

    public Executor getExecutor() {
        return null;
    }

    @Override
    public void prepareData() {
        defaultModelDataManager.getOrAddMonitorable(id, MonitorableBuilder.THREADPOOL_MODEL_BUILDER);
    }
}
