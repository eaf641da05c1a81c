/*
 * One timed span in a tree of traces; the constructor either joins the parent's TraceTree or
 * starts a new tree with itself as root. It carries two parent links: the logical parent given at
 * creation, and the thread parent that was current when Tracer pushed it, which CurrentTraceHolder
 * uses on pop. start and end stamp nanoTime and flip the running flag. A concurrent map collects
 * context values.
 */
package com.yy.aomi.sdk.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class Trace {

    /**
     * The value is 60 * 1000 * 1000 * 1000 nanoseconds, which is 60 seconds. The final factor is a
     * long literal, so the whole product is a long.
     */
    private static final long TRACE_EXPIRED_NANO_TIME = 60 * 1000 * 1000 * 1000l;
    private long traceId;
    private String name;
    private TraceTree traceTree;

    private Trace parentTrace;
    /**
     * Set only when the trace is pushed onto a thread that already had a current trace. It stays
     * null for roots and for traces never made current.
     */
    private Trace threadParentTrace;

    private boolean traceCurrent;
    private boolean rootTraceCurrent;
    private Thread startThread;
    private Thread endThread;

    private boolean abandoned;

    private volatile boolean running;
    private volatile long startTime;
    private volatile long endTime;

    private Map<String, Object> contextMap = new ConcurrentHashMap<String, Object>();

    Trace(long traceId, String name, Trace parentTrace) {

        this.traceId = traceId;
        this.name = name;

        if (parentTrace != null) {
            this.traceTree = parentTrace.traceTree;
            this.parentTrace = parentTrace;
        } else {
            this.traceTree = new TraceTree();
            this.traceTree.setRootTrace(this);
        }
    }

    public long getTraceId() {
        return traceId;
    }

    public String getName() {
        return name;
    }

    public TraceTree getTraceTree() {
        return traceTree;
    }

    public Trace getParentTrace() {
        return parentTrace;
    }

    public Trace getThreadParentTrace() {
        return threadParentTrace;
    }

    public void setThreadParentTrace(Trace threadParentTrace) {
        this.threadParentTrace = threadParentTrace;
    }

    /**
     * While the trace is running, returns the time elapsed so far. After end, returns end minus
     * start: a start at 1,000 and an end at 4,000 gives 3,000. A trace that was never started
     * returns 0.
     */
    public long getTraceNanoTime() {

        if (running) {
            return System.nanoTime() - startTime;
        } else {
            if (startTime > 0 && endTime >= startTime) {
                return endTime - startTime;
            } else {
                return 0;
            }
        }
    }

    public long getTraceTime(TimeUnit timeUnit) {
        return timeUnit.convert(getTraceNanoTime(), TimeUnit.NANOSECONDS);
    }

    public void addContext(TraceContext context) {
        if (context != null) {
            context.contextToMap(contextMap);
        }
    }


    /**
     * ConcurrentHashMap rejects null keys and values, so passing a null here throws
     * NullPointerException.
     */
    public void setContextValue(String key, Object value) {
        contextMap.put(key, value);
    }

    public Object getContextValue(String key) {
        return contextMap.get(key);
    }

    public Map<String, Object> getContextMap() {
        return contextMap;
    }

    public boolean isTraceCurrent() {
        return traceCurrent;
    }

    public boolean isRootTraceCurrent() {
        return rootTraceCurrent;
    }

    void setRootTraceCurrent(boolean rootTraceCurrent) {
        this.rootTraceCurrent = rootTraceCurrent;
    }

    void setTraceCurrent(boolean traceCurrent) {
        this.traceCurrent = traceCurrent;
    }

    public boolean isAbandoned() {
        return abandoned;
    }

    public void setAbandoned(boolean abandoned) {
        this.abandoned = abandoned;
    }

    /**
     * Becomes true once the measured time passes 60 seconds, whether the trace is still running or
     * ended after that long.
     */
    public boolean isRunningExpired() {
        return getTraceNanoTime() > TRACE_EXPIRED_NANO_TIME;
    }

    public boolean isRunning() {
        return running;
    }

    void start() {
        // startTime is written before the volatile running flag. A thread that reads running as
        // true therefore also sees this start time.
        this.startTime = System.nanoTime();
        this.running = true;
    }

    void end() {
        // The same ordering applies here: any thread that reads running as false after this call
        // also sees endTime.
        this.endTime = System.nanoTime();
        this.running = false;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public Thread getStartThread() {
        return startThread;
    }

    public void setStartThread(Thread startThread) {
        this.startThread = startThread;
    }

    public Thread getEndThread() {
        return endThread;
    }

    public void setEndThread(Thread endThread) {
        this.endThread = endThread;
    }

    /**
     * Builds the chain from the root down by prepending each logical ancestor. If C's parent is B
     * and B's parent is A, calling this on C yields "A -> B -> C".
     */
    public String traceChainToString() {
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        return traceChainToString(parentTrace, sb);
    }

    private String traceChainToString(Trace trace, StringBuilder sb) {
        if (trace != null) {
            sb.insert(0, trace.getName() + " -> ");
            Trace parentTrace = trace.getParentTrace();
            return traceChainToString(parentTrace, sb);
        } else {
            return sb.toString();
        }
    }
}
