package com.yy.aomi.sdk.util;

import com.yy.aomi.sdk.context.DefaultThreadpoolContext;
import com.yy.aomi.sdk.context.GlobalContextManager;
import com.yy.aomi.sdk.core.CurrentTraceHolder;
import com.yy.aomi.sdk.core.Trace;
import com.yy.aomi.sdk.core.TraceSamplerHolder;
import com.yy.aomi.sdk.sample.AomiTraceSampler;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.yy.aomi.sdk.TestSupport.awaitUntil;
import static com.yy.aomi.sdk.TestSupport.itemKeys;
import static org.junit.jupiter.api.Assertions.*;

class TraceRunnableTest {

    private static final ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    @BeforeAll
    static void boot() {
        TraceSamplerHolder.addSampler(new AomiTraceSampler());
        TraceSamplerHolder.setAomiBooted(true);
        GlobalContextManager.getDefaultManager().addContext("runnable-pool", new DefaultThreadpoolContext(pool));
    }

    @Test
    void taskLandsInItsPoolModel() throws Exception {
        AtomicReference<Trace> seen = new AtomicReference<Trace>();
        pool.execute(new TraceRunnable(() -> seen.set(CurrentTraceHolder.getCurrentTrace()), "task", pool));
        awaitUntil(() -> itemKeys("runnable-pool").contains("task"));
        assertEquals("task", seen.get().getName());
    }

    @Test
    void blankKeyRunsTheTaskWithoutTrace() throws Exception {
        AtomicReference<String> seen = new AtomicReference<String>();
        pool.execute(new TraceRunnable(() -> seen.set("ran, trace " + CurrentTraceHolder.getCurrentTrace()), " ", pool));
        awaitUntil(() -> seen.get() != null);
        assertEquals("ran, trace null", seen.get());
    }

    @Test
    void throwingTaskIsSwallowedAndItsTraceStillEnds() throws Exception {
        TraceRunnable failing = new TraceRunnable(() -> {
            throw new IllegalStateException("task failed");
        }, "failing", pool);
        assertDoesNotThrow(failing::run);
        assertNull(CurrentTraceHolder.getCurrentTrace());
        awaitUntil(() -> itemKeys("runnable-pool").contains("failing"));
    }
}
