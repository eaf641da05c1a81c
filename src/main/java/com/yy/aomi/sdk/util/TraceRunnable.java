/*
 * Wraps a Runnable so that, when it runs on another thread, its work is recorded through the
 * shared Tracer as a child trace segment under an optional parent Trace. The constructors gather
 * the extra TraceContexts, and they add a HandleTraceContext when a non-blank handle id is known.
 * run() starts the trace, runs the target, then ends the trace. A failure while starting the trace
 * is logged as a warning so the task still runs, and exceptions from the task are logged rather
 * than rethrown.
 */
package com.yy.aomi.sdk.util;

import com.yy.aomi.sdk.context.AbstractThreadpoolContext;
import com.yy.aomi.sdk.core.Trace;
import com.yy.aomi.sdk.core.TraceContext;
import com.yy.aomi.sdk.core.Tracer;
import com.yy.aomi.sdk.core.TracerHolder;
import com.yy.aomi.sdk.tracecontext.HandleTraceContext;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runnable进行调用链包装
 * 
 * @see AbstractThreadpoolContext
 * 
 */
public class TraceRunnable implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(TraceRunnable.class);


    /**
     * Looked up once when the class loads and shared by every instance.
     */
    private static final Tracer tracer = TracerHolder.getTracer();

    // 调用链的名称
    private String key;

    // 父Trace
    private Trace parentTrace;

    // 调用处的handleId
    private String handleId;


    /**
     * 待执行的任务
     */
    private Runnable target;

    /**
     * 提交任务的线程池
     */
    private Executor executor;

    /**
     * 其他附加的TraceContext们
     */
    private List<TraceContext> traceContexts;

    public TraceRunnable(Runnable r, String key, Executor executor,
                         TraceContext... traceContexts) {
        this(r, key, null, executor, traceContexts);
    }

    public TraceRunnable(Runnable r, String key, Trace parentTrace,
                         Executor executor, TraceContext... traceContexts) {
        // The handle id comes from looking up this executor in EXECUTOR_ID_MAPPING; a null
        // executor gives a null id, so no HandleTraceContext is added.
        this(r, key, parentTrace,
                executor != null
                        ? AbstractThreadpoolContext.EXECUTOR_ID_MAPPING
                                .get(executor)
                        : null,
                traceContexts);
        this.executor = executor;
    }

    public TraceRunnable(Runnable r, String key, String handleId,
                         TraceContext... traceContexts) {
        this(r, key, null, handleId, traceContexts);
    }

    public TraceRunnable(Runnable r, String key, Trace parentTrace,
                         String handleId, TraceContext... traceContexts) {
        this.target = r;
        this.key = key; // 设置任务的名称
        this.parentTrace = parentTrace;
        this.handleId = handleId;
        this.traceContexts = new LinkedList<>();
        if (traceContexts != null) {
            this.traceContexts.addAll(Arrays.asList(traceContexts));
        }
        // Null or blank ids such as "  " are skipped; otherwise the handle context is appended
        // after the caller's contexts.
        if (handleId != null && !"".equals(handleId.trim())) {
            this.traceContexts.add(new HandleTraceContext(handleId));
        }
    }

    @Override
    public void run() {
        // With a null target, run does nothing and starts no trace.
        if (target != null) {
            Trace trace = null;
            try {
                // With a null or blank key no trace is started and trace stays null, yet the
                // finally block still passes it to end.
                if (key != null && !"".equals(key.trim())) {
                    TraceContext[] traceContextArray = null;
                    // An empty context list is passed to start as null rather than as an empty
                    // array.
                    if (traceContexts != null && traceContexts.size() > 0) {
                        traceContextArray = traceContexts
                                .toArray(new TraceContext[traceContexts.size()]);
                    }
                    // 以parentTrace为父节点开始一段子调用链
                    trace = tracer.start(key, parentTrace, traceContextArray);
                }
            } catch (Throwable e) {
                logger.warn("trace before run error", e);
            }

            try {
                // 执行被包装的任务
                target.run();
            } catch (Throwable e) {
                // The exception is only logged, so the thread running this wrapper never sees it.
                logger.error("run task error", e);
            } finally {
                // 结束本段子调用链
                tracer.end(trace, true);
            }
        }
    }



}
