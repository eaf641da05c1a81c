/*
 * Starts and ends traces and keeps each thread's current trace in step. start creates a trace
 * under the given parent, or under the thread's current trace, then stamps the start time and
 * contexts and by default pushes it as current. end stamps the end time, passes the trace to the
 * samplers, and pops or clears the current slot. A trace made current should be ended on the same
 * thread, since popping works on that thread's ThreadLocal.
 */
package com.yy.aomi.sdk.core;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tracer {

    private static final Logger logger = LoggerFactory.getLogger(Tracer.class);

    private final Random random = new Random();

    public Trace start(String name, TraceContext... traceContexts) {
        return start(name, true, traceContexts);
    }

    public Trace start(String name, boolean traceCurrent, TraceContext... traceContexts) {

        // The parent defaults to whatever trace is current on this thread, so nested start calls
        // build a chain automatically.
        Trace parentTrace = CurrentTraceHolder.getCurrentTrace();
        return start(name, parentTrace, traceCurrent, traceContexts);
    }

    public Trace start(String name, Trace parentTrace, TraceContext... traceContexts) {
        return start(name, parentTrace, true, traceContexts);
    }

    /**
     * Returns null if creation fails. When traceCurrent is false, the trace is created and timed,
     * but the thread's current slot is left as it was.
     */
    public Trace start(String name, Trace parentTrace, boolean traceCurrent, TraceContext... traceContexts) {

        try {
            Trace trace = start0(name, parentTrace, traceContexts);
            if (traceCurrent && trace != null) {

                // if current trace is expired, abandon it
                Trace currentTrace = CurrentTraceHolder.getCurrentTrace();
                // A current trace that has run over 60 seconds is treated as stale. Both it and
                // the new trace are marked abandoned, the slot is cleared, and the new trace is
                // returned without being made current.
                if (currentTrace != null && currentTrace.isRunningExpired()) {
                    logger.warn("current trace is running expired, current trace: {}", currentTrace.traceChainToString());

                    currentTrace.setAbandoned(true);
                    trace.setAbandoned(true);
                    CurrentTraceHolder.removeCurrentTrace();

                } else {

                    if (currentTrace == null) {
                        // With nothing current, the new trace becomes the bottom of this thread's
                        // stack, so popping it later clears the slot instead of restoring a
                        // parent.
                        trace.setRootTraceCurrent(true);
                    } else {
                        trace.setThreadParentTrace(currentTrace);
                    }

                    trace.setTraceCurrent(true);
                    CurrentTraceHolder.pushCurrentTrace(trace);
                }
            }
            return trace;

        } catch (Throwable e) {
            logger.error("start trace error, parentTrace: " + (parentTrace != null ? parentTrace.traceChainToString() : null), e);
            return null;
        }
    }

    public Trace end(TraceContext... traceContexts) {
        return end(false, traceContexts);
    }

    public Trace end(boolean cleanCurrent, TraceContext... traceContexts) {

        Trace currentTrace = CurrentTraceHolder.getCurrentTrace();
        return end(currentTrace, cleanCurrent, traceContexts);
    }


    public Trace end(Trace trace, TraceContext... traceContexts) {
        return end(trace, false, traceContexts);
    }

    /**
     * end0 acts only on a running trace. Ending a trace twice, or ending null, skips the stamping
     * and sampling, but the current-slot handling below still runs.
     */
    public Trace end(Trace trace, boolean cleanCurrent, TraceContext... traceContexts) {
        try {

            try {
                end0(trace, traceContexts);

                if (cleanCurrent) {
                    Trace currentTrace = CurrentTraceHolder.getCurrentTrace();
                    if (trace != currentTrace) {
                        logger.warn("trace is not match the current trace while clean current, trace: {}, current trace: {}",
                                trace != null ? trace.traceChainToString() : null, currentTrace != null ? currentTrace.traceChainToString() : null);
                    }

                    // Clears the slot outright, dropping any thread parents below it, even when
                    // the ended trace was not the current one.
                    CurrentTraceHolder.removeCurrentTrace();

                } else if (trace != null && trace.isTraceCurrent()) {

                    CurrentTraceHolder.popCurrentTrace(trace);
                }

                return trace;

            } catch (Throwable e) {
                logger.error("end trace error, trace:" + trace.traceChainToString(), e);
                return trace;
            }

        } catch (Throwable e) {
            return trace;
        }
    }

    private Trace start0(String name, Trace parentTrace, TraceContext... traceContexts) {

        try {
            Trace trace = new Trace(createTraceId(), name, parentTrace);
            // Abandonment spreads down the tree: every trace started under an abandoned parent is
            // abandoned as well.
            if (parentTrace != null && parentTrace.isAbandoned()) {
                trace.setAbandoned(true);
            }

            trace.setStartThread(Thread.currentThread());
            trace.start();

            if (traceContexts != null && traceContexts.length > 0) {
                for (TraceContext traceContext : traceContexts) {
                    trace.addContext(traceContext);
                }
            }
            return trace;

        } catch (Throwable e) {
            logger.error("start0 trace error", e);
            return null;
        }
    }

    private Trace end0(Trace trace, TraceContext... traceContexts) {

        if (trace != null && trace.isRunning()) {
            try {
                if (traceContexts != null && traceContexts.length > 0) {
                    for (TraceContext traceContext : traceContexts) {
                        trace.addContext(traceContext);
                    }
                }
                trace.setEndThread(Thread.currentThread());
                trace.end();
                return trace;

            } catch (Throwable e) {

                logger.error("end0 trace error, trace:" + trace.traceChainToString(), e);
                return trace;

            } finally {

                // Placed in finally so the trace still reaches the samplers even when adding a
                // context throws.
                TraceSamplerHolder.sample(trace);
            }
        } else {
            return null;
        }
    }

    private long createTraceId() {
        // java.util.Random is thread-safe, so the shared Tracer can draw ids from many threads.
        // The ids are not checked for uniqueness.
        return random.nextLong();
    }
}
