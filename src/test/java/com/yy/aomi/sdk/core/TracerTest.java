package com.yy.aomi.sdk.core;

import com.yy.aomi.sdk.tracecontext.HandleTraceContext;
import com.yy.aomi.sdk.tracecontext.RpcEventTraceContext;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.yy.aomi.sdk.TestSupport.awaitUntil;
import static org.junit.jupiter.api.Assertions.*;

class TracerTest {

    private static final List<Trace> sampled = new CopyOnWriteArrayList<Trace>();
    private final Tracer tracer = TracerHolder.getTracer();

    @BeforeAll
    static void boot() {
        TraceSamplerHolder.addSampler(sampled::add);
        TraceSamplerHolder.setAomiBooted(true);
    }

    @AfterEach
    void clearThread() {
        CurrentTraceHolder.getCurrentTraceTL().remove();
    }

    @Test
    void nestedTracesFollowTheThreadAndCarryTheirContexts() throws Exception {
        Trace root = tracer.start("root", new HandleTraceContext("orders"));
        Trace child = tracer.start("child");
        assertSame(child, CurrentTraceHolder.getCurrentTrace());
        assertSame(root, child.getParentTrace());
        assertEquals("root -> child", child.traceChainToString());
        assertEquals("orders", root.getContextValue(HandleTraceContext.HANDLE_MODEL_KEY));

        tracer.end(new RpcEventTraceContext("timeout"));
        assertFalse(child.isRunning());
        assertEquals(Collections.singletonMap("timeout", 1L), child.getContextValue(RpcEventTraceContext.RPC_EVENTNAME_PREFIX));
        assertSame(root, CurrentTraceHolder.getCurrentTrace());

        tracer.end();
        assertNull(CurrentTraceHolder.getCurrentTrace());
        awaitUntil(() -> sampled.contains(root) && sampled.contains(child));
    }

    @Test
    void endingOutOfOrderLeavesTheCurrentTrace() {
        Trace outer = tracer.start("outer");
        Trace inner = tracer.start("inner");
        tracer.end(outer);
        assertSame(inner, CurrentTraceHolder.getCurrentTrace());
    }

    @Test
    void cleanCurrentEmptiesTheThreadEvenForAnotherTrace() {
        Trace outer = tracer.start("outer");
        tracer.start("inner");
        tracer.end(outer, true);
        assertNull(CurrentTraceHolder.getCurrentTrace());
    }

    @Test
    void endingTwiceSamplesOnce() throws Exception {
        Trace trace = tracer.start("twice");
        tracer.end(trace);
        tracer.end(trace);
        awaitUntil(() -> sampled.contains(trace));
        Thread.sleep(300);
        assertEquals(1, Collections.frequency(sampled, trace));
    }

    @Test
    void abandonmentPassesToChildren() {
        Trace parent = tracer.start("parent");
        parent.setAbandoned(true);
        assertTrue(tracer.start("child").isAbandoned());
    }

    @Test
    void nothingIsSampledUntilBooted() throws Exception {
        TraceSamplerHolder.setAomiBooted(false);
        try {
            Trace trace = tracer.start("early");
            tracer.end();
            Thread.sleep(300);
            assertFalse(sampled.contains(trace));
        } finally {
            TraceSamplerHolder.setAomiBooted(true);
        }
    }
}
