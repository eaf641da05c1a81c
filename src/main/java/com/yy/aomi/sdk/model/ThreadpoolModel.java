/*
 * Extends handle statistics for a thread pool with cycle time, pool gauges and snapshots of calls
 * still running on the pool's threads. recordInvokeStatModel stores ThreadInvokeStatModel entries
 * in the inherited handleStatMap and clips each cycle sample to the time since the last report.
 * parseMap refreshes currentThreadSet from the pool's AbstractThreadpoolContext in the global
 * context manager. parseCtxMap adds pool sizes and per-state thread counts. parseDataMap adds a
 * runnings list, built by reading each owned thread's current trace through reflection.
 */
package com.yy.aomi.sdk.model;

import com.codahale.metrics.Snapshot;
import com.yy.aomi.sdk.context.AbstractThreadpoolContext;
import com.yy.aomi.sdk.context.GlobalContext;
import com.yy.aomi.sdk.context.GlobalContextManager;
import com.yy.aomi.sdk.core.CurrentTraceHolder;
import com.yy.aomi.sdk.core.Trace;
import com.yy.aomi.sdk.report.ReporterLoader;
import com.yy.aomi.sdk.sample.AomiTraceSampler;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadpoolModel extends HandleModel {

    private static final Logger logger = LoggerFactory.getLogger(ThreadpoolModel.class);

    /**
     * Global context manager
     */
    private static final GlobalContextManager globalContextManager = GlobalContextManager.getDefaultManager();

    /**
     * Report period in nanoseconds; it is used to wrap a negative distance from the last report
     * and to cap the cycle time of still-running traces.
     */
    private static final long REPORT_PERIOD_NANOS = TimeUnit.NANOSECONDS
            .convert(ReporterLoader.REPORT_PERIOD_MILLIS, TimeUnit.MILLISECONDS);

    // these fields are filled from AbstractThreadpoolContext as their data sources

    /**
     * record how many threads is active in threadpool context dimension.
     */
    public static final String ACTIVE_THREADS = "activeThreads";

    /**
     * record how many threads is current in threadpool context dimension.
     */
    public static final String CURRENT_THREADS = "currentThreads";

    /**
     * record the max threads count that threadpool context is allowed.
     */
    public static final String MAX_THREADS = "maxThreads";

    /**
     * record the min threads count that threadpool context is allowed.
     */
    public static final String MIN_THREADS = "minThreads";

    /**
     * record the max used threads count in used threadpool context.
     */
    public static final String MAX_USED_THREADS = "maxUsedThreads";

    /**
     * record the queue current size that threadpool context used.
     */
    public static final String QUEUE_CUR_SIZE = "queueCurSize";

    /**
     * record the queue max size that threadpool context is allowed.
     */
    public static final String QUEUE_MAX_SIZE = "queueMaxSize";

    /**
     * record the queue id in threadpool context dimension.
     */
    public static final String QUEUE_ID = "queueId";

    /**
     * record the threadpool type.
     */
    public static final String THREADPOOL_TYPE = "type";

    /**
     * record active threads state
     *
     * @see ThreadpoolModel#getActiveRunnable()
     */
    public static final String ACTIVE_RUNNABLE = "activeRunnable";

    /**
     * record active thread state
     *
     * @see ThreadpoolModel#getActiveBlocked()
     */
    public static final String ACTIVE_BLOCKED = "activeBlocked";

    /**
     * record active thread state
     *
     * @see ThreadpoolModel#getActiveWaiting()
     */
    public static final String ACTIVE_WAITING = "activeWaiting";

    /**
     * record active thread state
     *
     * @see ThreadpoolModel#getActiveTimeWaiting()
     */
    public static final String ACTIVE_TIME_WAITING = "activeTimeWaiting";

    /**
     * Threads owned by the pool, refreshed by parseCurrentThreadSet. It stays null until a
     * matching threadpool context is found, and until then the thread-state counts are zero and
     * the running-trace scan returns null.
     */
    protected Set<Thread> currentThreadSet;

    @Override
    protected void recordInvokeStatModel(InvokeStatModel invokeStatModel, Trace trace) {
        super.recordInvokeStatModel(invokeStatModel, trace);
        // Only ThreadInvokeStatModel entries get cycle time; other models receive only the
        // superclass handling.
        if (invokeStatModel != null && invokeStatModel instanceof ThreadInvokeStatModel) {

            // A trace whose isTraceCurrent is false only marks the model as having async calls and
            // contributes no cycle sample.
            if (!trace.isTraceCurrent()) {
                ((ThreadInvokeStatModel) invokeStatModel).setHasAsync(true);
                return;
            }

            long invokeTime = trace.getTraceNanoTime();
            ThreadInvokeStatModel threadInvokeStatModel = (ThreadInvokeStatModel) invokeStatModel;

            // cycleTime of trace may larger than reportPeriod if reported in next bucket, but it should be under 1 reportPeriod
            long timeFromLastReport = trace.getEndTime() - ReporterLoader.getLastReportTimestamp();

            // A trace may end before the last report timestamp, which gives a negative distance,
            // so one report period is added back. For example, with a 60 s period, a trace ending
            // 5 s before the last report gives -5 s, corrected to 55 s. If the distance is still
            // negative, more than a period has passed and a zero sample is recorded instead.
            if (timeFromLastReport < 0) {
                timeFromLastReport += REPORT_PERIOD_NANOS;
                if (timeFromLastReport < 0) {
                    logger.warn("timeFromLastReport is less than zero");
                    threadInvokeStatModel.getCycleTime().update(0);
                    return;
                }
            }

            // Cycle time is the smaller of the call's duration and the distance from the last
            // report: a 90 s call ending 10 s after the last report records 10 s, while a 3 s call
            // records 3 s.
            long cycleTime = (invokeTime > timeFromLastReport) ? timeFromLastReport : invokeTime;
            threadInvokeStatModel.getCycleTime().update(cycleTime);
        }
    }

    @Override
    protected InvokeStatModel getOrAddInvokeStatModel(String key) {
        // If the key holds a model of another type, putIfAbsent leaves it in place and that model
        // is returned, so callers cannot assume they get a ThreadInvokeStatModel.
        InvokeStatModel invokeStatModel = this.handleStatMap.get(key);
        if (invokeStatModel != null && invokeStatModel instanceof ThreadInvokeStatModel) {
            return invokeStatModel;
        }
        this.handleStatMap.putIfAbsent(key, new ThreadInvokeStatModel());
        return handleStatMap.get(key);
    }

    @Override
    protected Map<String, Object> parseInvokeStatModelItemMap(String key, InvokeStatModel invokeStatModel) {
        Map<String, Object> itemMap = super.parseInvokeStatModelItemMap(key, invokeStatModel);
        if (itemMap != null && invokeStatModel != null && invokeStatModel instanceof ThreadInvokeStatModel) {
            ThreadInvokeStatModel threadInvokeStatModel = (ThreadInvokeStatModel) invokeStatModel;
            Snapshot cycleSnapshot = threadInvokeStatModel.getCycleTime().getSnapshot();

            long count = threadInvokeStatModel.getCycleTime().getCount();

            double cycleMean = cycleSnapshot.getMean();
            // cycTl is the truncated mean cycle time times the sample count, in milliseconds:
            // three samples averaging 2,000,000.4 ns give 6,000,000 ns, which is 6 ms.
            itemMap.put("cycTl", TimeUnit.MILLISECONDS.convert((long) cycleMean * count, TimeUnit.NANOSECONDS));

            // async is reported only when the model saw async traces and has no cycle samples in
            // its window, marking that a zero cycTl comes from async calls.
            if (threadInvokeStatModel.isHasAsync() && count == 0L && cycleMean == 0) {
                itemMap.put("async", 1);
            }
        }
        return itemMap;
    }

    @Override
    protected Map<String, Object> parseMap() {
        // Refreshes currentThreadSet before delegating, so whatever the superclass builds from
        // this object sees the current pool threads.
        parseCurrentThreadSet();
        return super.parseMap();
    }

    public void parseCurrentThreadSet() {
        try {
            // Any failure while looking up the context or its threads is logged and leaves the
            // previous thread set in place.
            GlobalContext globalContext = globalContextManager.getContext(id);
            if (globalContext != null && globalContext instanceof AbstractThreadpoolContext) {
                currentThreadSet = ((AbstractThreadpoolContext) globalContext).getOwnThreads();
            }
        } catch (Throwable e) {
            logger.warn("getOwnThreads error", e);
        }
    }

    /**
     * @return int
     * @description get active runnable thread count in current threadpool
     */
    public int getActiveRunnable() {
        return getActiveThreadByState(Thread.State.RUNNABLE);
    }

    /**
     * @return int
     * @description get active blocked thread count in current threadpool
     */
    public int getActiveBlocked() {
        return getActiveThreadByState(Thread.State.BLOCKED);
    }

    /**
     * @return int
     * @description get active waiting thread count in current threadpool
     */
    public int getActiveWaiting() {
        return getActiveThreadByState(Thread.State.WAITING);
    }

    /**
     * @return int
     * @description get active timeWaiting thread count in current threadpool
     */
    public int getActiveTimeWaiting() {
        return getActiveThreadByState(Thread.State.TIMED_WAITING);
    }

    /**
     * @param threadState
     * @return int
     * @description get active thread count in current threadpool by threadState
     */
    public int getActiveThreadByState(Thread.State threadState) {
        // Counts the threads in the set whose state equals the given one at the moment each thread
        // is read; threads can change state during the scan, and a null set gives 0.
        int size = 0;
        if (currentThreadSet != null) {
            Iterator<Thread> threads = currentThreadSet.iterator();
            while (threads.hasNext()) {
                Thread item = threads.next();
                if (item.getState() == threadState) {
                    size++;
                }
            }
        }
        return size;
    }

    /**
     * Counts the current threads by state; the result is only a snapshot of each thread's state.
     *
     * @return Map<String, Integer>
     * @description getActiveThreadState
     */
    public Map<String, Integer> getActiveThreadState() {
        // One pass over the thread set fills all four counts. NEW and TERMINATED threads and null
        // entries are not counted, and a null set reports all four as 0.
        int runnableSize = 0;
        int blockedSize = 0;
        int waitingSize = 0;
        int timeWaitingSize = 0;

        if (currentThreadSet != null) {
            for (Thread thread : currentThreadSet) {
                if (thread != null) {
                    Thread.State threadState = thread.getState();
                    switch (threadState) {
                        case RUNNABLE:
                            runnableSize++;
                            break;
                        case BLOCKED:
                            blockedSize++;
                            break;
                        case WAITING:
                            waitingSize++;
                            break;
                        case TIMED_WAITING:
                            timeWaitingSize++;
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        Map<String, Integer> result = new HashMap<String, Integer>(8);
        result.put(ACTIVE_RUNNABLE, runnableSize);
        result.put(ACTIVE_BLOCKED, blockedSize);
        result.put(ACTIVE_WAITING, waitingSize);
        result.put(ACTIVE_TIME_WAITING, timeWaitingSize);
        return result;
    }

    @Override
    public void parseCtxMap(Map<String, Object> map) {
        super.parseCtxMap(map);
        // Pool gauges are added only when the context for this id is an AbstractThreadpoolContext.
        // The four state counts are added in every case, taken from currentThreadSet as last
        // refreshed.
        GlobalContext globalContext = globalContextManager.getContext(id);
        if (globalContext != null && globalContext instanceof AbstractThreadpoolContext) {
            AbstractThreadpoolContext threadpoolContext = (AbstractThreadpoolContext) globalContext;
            map.put(ACTIVE_THREADS, threadpoolContext.getActiveCount());
            map.put(CURRENT_THREADS, threadpoolContext.getCurrentThreads());
            map.put(MAX_THREADS, threadpoolContext.getMaxThreads());
            map.put(MIN_THREADS, threadpoolContext.getMinThreads());
            map.put(MAX_USED_THREADS, threadpoolContext.getMaxUsedThreads());
            map.put(QUEUE_CUR_SIZE, threadpoolContext.getQueueCurSize());
            map.put(QUEUE_MAX_SIZE, threadpoolContext.getQueueMaxSize());
            map.put(QUEUE_ID, threadpoolContext.getQueueId());
            map.put(THREADPOOL_TYPE, threadpoolContext.getType());
        }
        map.putAll(getActiveThreadState());

    }

    @Override
    public void parseDataMap(Map<String, Object> map) {
        super.parseDataMap(map);
        // Running statistics are rebuilt from scratch on each call and are not kept in
        // handleStatMap, so a call still in progress appears in every report until it ends.
        Map<String, ThreadInvokeStatModel> runningStatMap = new HashMap<String, ThreadInvokeStatModel>();
        Map<Thread, Trace> runningTraceMap = getRunningTraceInOwnThreads();
        if (runningTraceMap != null) {
            for (Map.Entry<Thread, Trace> entry : runningTraceMap.entrySet()) {
                Thread thread = null;
                Trace currentTrace = null;
                try {
                    thread = entry.getKey();
                    currentTrace = entry.getValue();
                    // getTraceSetFromRoot fills the set starting from the thread's current trace;
                    // each collected trace is then filtered below.
                    Set<Trace> traceSetFromRoot = new HashSet<Trace>();
                    AomiTraceSampler.TraceSamplerUtil.getTraceSetFromRoot(traceSetFromRoot, currentTrace);
                    for (Trace trace : traceSetFromRoot) {
                        if (trace == null) {
                            continue;
                        }
                        // A trace is counted only if it is current and running, was started on
                        // this very thread, and that thread is alive; a mismatched or null start
                        // thread is logged and skipped.
                        if (!trace.isTraceCurrent() || !trace.isRunning()) {
                            continue;
                        }
                        Thread startThread = trace.getStartThread();
                        if (startThread == null || startThread != thread) {
                            logger.warn("start thread is null or not match the own thread, start thread: {}, own thread: {}", startThread, thread);
                            continue;
                        }

                        if (startThread.isAlive()) {
                            String handleTraceChainKey = AomiTraceSampler.TraceSamplerUtil.parseTraceChainKey(trace, null);
                            ThreadInvokeStatModel invokeStatModel = runningStatMap.get(handleTraceChainKey);
                            if (invokeStatModel == null) {
                                invokeStatModel = new ThreadInvokeStatModel();
                                runningStatMap.put(handleTraceChainKey, invokeStatModel);
                            }

                            // invokeTime keeps the full elapsed time, while cycle time is capped
                            // at one report period: a call running for two and a half periods adds
                            // 2.5 periods to totalTime but only one period to cycTl.
                            long runningTime = trace.getTraceNanoTime();
                            if (runningTime > REPORT_PERIOD_NANOS) {
                                invokeStatModel.getCycleTime().update(REPORT_PERIOD_NANOS);
                            } else {
                                invokeStatModel.getCycleTime().update(runningTime);
                            }
                            invokeStatModel.getInvokeTime().update(runningTime);
                        }
                    }
                } catch (Throwable e) {
                    // A failure on one thread's traces is logged, and the remaining threads are
                    // still processed.
                    logger.warn("trace running state error, thread: {}, trace: {}", thread, currentTrace == null ? null : currentTrace.traceChainToString(), e);
                }
            }
        }

        List<Object> runningList = new ArrayList<Object>();
        for (Map.Entry<String, ThreadInvokeStatModel> entry : runningStatMap.entrySet()) {
            ThreadInvokeStatModel invokeStatModel = entry.getValue();
            Snapshot invokeSnapshot = invokeStatModel.getInvokeTime().getSnapshot();
            Snapshot cycleSnapshot = invokeStatModel.getCycleTime().getSnapshot();
            Map<String, Object> itemMap = new HashMap<String, Object>();
            itemMap.put("key", entry.getKey());

            double invokeMean = invokeSnapshot.getMean();
            double cycleMean = cycleSnapshot.getMean();

            long invokeCount = invokeStatModel.getInvokeTime().getCount();
            long cycleCount = invokeStatModel.getCycleTime().getCount();

            itemMap.put("count", invokeCount);
            // Totals use the truncated mean times the count and are converted to milliseconds, the
            // same way as for finished-call items.
            itemMap.put("totalTime", TimeUnit.MILLISECONDS.convert((long) invokeMean * invokeCount, TimeUnit.NANOSECONDS));
            itemMap.put("cycTl", TimeUnit.MILLISECONDS.convert((long) cycleMean * cycleCount, TimeUnit.NANOSECONDS));
            itemMap.put("maxTime", TimeUnit.MILLISECONDS.convert(invokeSnapshot.getMax(), TimeUnit.NANOSECONDS));
            itemMap.put("minTime", TimeUnit.MILLISECONDS.convert(invokeSnapshot.getMin(), TimeUnit.NANOSECONDS));

            runningList.add(itemMap);
        }

        // runnings is always put, as an empty list when no owned thread has a qualifying trace.
        map.put("runnings", runningList);
    }

    /**
     * Reads the current trace of each own thread from the thread's threadLocals map via reflection.
     */
    public Map<Thread, Trace> getRunningTraceInOwnThreads() {
        // Returns null when no thread set has been loaded or on an unexpected failure. Otherwise
        // it returns a map from each owned thread to the trace held in CurrentTraceHolder's
        // ThreadLocal.
        try {
            if (currentThreadSet == null) {
                return null;
            }

            Map<Thread, Trace> runningTraceMap = new HashMap<Thread, Trace>();
            for (Thread thread : currentThreadSet) {
                try {
                    // Reads the thread's private ThreadLocal map, then looks up the trace
                    // ThreadLocal through the map's internal getEntry. Threads with no map or no
                    // entry are skipped, and a reflective access failure on one thread is logged
                    // and that thread skipped.
                    Field tlField = Thread.class.getDeclaredField("threadLocals");
                    tlField.setAccessible(true);
                    Object map = tlField.get(thread);
                    if (map == null) {
                        continue;
                    }

                    ThreadLocal<Trace> currentTraceTL = CurrentTraceHolder.getCurrentTraceTL();
                    Method getEntryMethod = map.getClass().getDeclaredMethod("getEntry", ThreadLocal.class);
                    getEntryMethod.setAccessible(true);
                    Object threadlocalEntry = getEntryMethod.invoke(map, CurrentTraceHolder.getCurrentTraceTL());
                    if (threadlocalEntry == null) {
                        continue;
                    }

                    // A ThreadLocal map entry is a weak reference to its ThreadLocal; comparing
                    // the referent with the trace ThreadLocal rules out an entry for another key
                    // before the entry's value field is read.
                    Method getMethod = Reference.class.getDeclaredMethod("get");
                    Object reference = getMethod.invoke(threadlocalEntry);
                    if (reference == null || reference != currentTraceTL) {
                        continue;
                    }

                    Field valueField = threadlocalEntry.getClass().getDeclaredField("value");
                    valueField.setAccessible(true);

                    Trace trace = (Trace) valueField.get(threadlocalEntry);
                    runningTraceMap.put(thread, trace);
                } catch (Throwable e) {
                    logger.warn("get running trace from thread: {} error", thread, e);
                }
            }

            return runningTraceMap;
        } catch (Throwable e) {
            logger.warn("getRunningTraceInOwnThreads error", e);
            return null;
        }
    }
}
