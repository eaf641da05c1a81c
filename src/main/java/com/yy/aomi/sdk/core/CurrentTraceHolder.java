/*
 * Holds each thread's current trace in a ThreadLocal and forms a stack through each trace's
 * thread-parent link. Popping restores the trace that was current when the popped one was pushed,
 * or clears the slot when it reaches the root. Push and pop are package-private, so Tracer drives
 * them.
 */
package com.yy.aomi.sdk.core;

public class CurrentTraceHolder {

    private static final ThreadLocal<Trace> CURRENT_TRACE = new ThreadLocal<Trace>();

    public static Trace getCurrentTrace() {
        return CURRENT_TRACE.get();
    }

    static void pushCurrentTrace(Trace trace) {
        CURRENT_TRACE.set(trace);
    }

    static void removeCurrentTrace() {
        CURRENT_TRACE.remove();
    }

    public static ThreadLocal<Trace> getCurrentTraceTL() {
        return CURRENT_TRACE;
    }

    static void popCurrentTrace() {

        Trace trace = CURRENT_TRACE.get();
        popCurrentTrace0(trace);
    }

    static void popCurrentTrace(Trace trace) {

        Trace currentTrace = CURRENT_TRACE.get();
        // The comparison is by identity, so ending a trace that is no longer current leaves the
        // thread's current trace untouched.
        if (currentTrace != null && currentTrace == trace) {
            popCurrentTrace0(trace);
        }
    }

    private static void popCurrentTrace0(Trace trace) {
        if (trace != null) {
            // A root-current trace had nothing below it when it was pushed, so the slot is cleared
            // rather than restored.
            if (trace.isRootTraceCurrent()) {
                CURRENT_TRACE.remove();
            } else {
                Trace parentTrace = trace.getThreadParentTrace();
                if (parentTrace != null) {
                    CURRENT_TRACE.set(parentTrace);
                } else {
                    CURRENT_TRACE.remove();
                }
            }
        }
    }
}
