/*
 * Fans finished traces out to the registered samplers. sample hands a task to AsyncInfoProcessor,
 * and when that task runs it calls every registered sampler in turn, but only if the booted flag
 * is set at that moment. Samplers can be added or removed at any time, because the copy-on-write
 * list iterates over a snapshot.
 */
package com.yy.aomi.sdk.core;

import com.yy.aomi.sdk.infra.AsyncInfoProcessor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceSamplerHolder {

    private static final Logger logger = LoggerFactory.getLogger(TraceSamplerHolder.class);

    private static final List<TraceSampler> TRACE_SAMPLER = new CopyOnWriteArrayList<TraceSampler>();

    private static volatile boolean aomiBooted = false;

    public static void addSampler(TraceSampler traceSampler) {
        TRACE_SAMPLER.add(traceSampler);
    }

    public static void remove(TraceSampler traceSampler) {
        TRACE_SAMPLER.remove(traceSampler);
    }

    public static boolean isAomiBooted() {
        return aomiBooted;
    }

    public static void setAomiBooted(boolean aomiBooted) {
        TraceSamplerHolder.aomiBooted = aomiBooted;
    }

    public static void sample(final Trace trace) {

        try {
            AsyncInfoProcessor.submit(new Runnable() {
                @Override
                public void run() {
                    // The flag is checked inside the task, so its value when the task runs, not
                    // when it is submitted, decides whether samplers see the trace.
                    if (isAomiBooted()) {
                        for (TraceSampler traceSampler : TRACE_SAMPLER) {
                            // Each sampler is wrapped separately, so one failing sampler does not
                            // stop the others from running.
                            try {
                                traceSampler.sample(trace);
                            } catch (Throwable e) {

                                logger.error("sample trace error, trace: {}", trace != null ? trace.traceChainToString() : null, e);
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            logger.error("Trace sample error", e);
        }
    }

}
