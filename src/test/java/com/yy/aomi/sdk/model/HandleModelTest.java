package com.yy.aomi.sdk.model;

import com.yy.aomi.sdk.core.Trace;
import com.yy.aomi.sdk.core.TraceContext;
import com.yy.aomi.sdk.core.Tracer;
import com.yy.aomi.sdk.core.TracerHolder;
import com.yy.aomi.sdk.tracecontext.HandleEventTraceContext;
import com.yy.aomi.sdk.tracecontext.SkipInvokeTraceContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.yy.aomi.sdk.TestSupport.data;
import static org.junit.jupiter.api.Assertions.*;

class HandleModelTest {

    private final Tracer tracer = TracerHolder.getTracer();
    private final HandleModel model = new HandleModel();

    private Trace finished(String name, TraceContext... contexts) {
        Trace trace = tracer.start(name, false, contexts);
        tracer.end(trace);
        return trace;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> onlyItem() {
        List<Map<String, Object>> items = (List<Map<String, Object>>) data(model.toMap()).get("items");
        assertEquals(1, items.size());
        return items.get(0);
    }

    @Test
    void skippedInvokeIsNotCounted() {
        model.record(finished("call", new SkipInvokeTraceContext()));
        assertEquals(0L, onlyItem().get("count"));
        model.record(finished("call"));
        assertEquals(1L, onlyItem().get("count"));
    }

    @Test
    void eventsAddUpAndScalesAndEventsResetBetweenExports() {
        model.record(finished("call", new HandleEventTraceContext("fail"), new HandleEventTraceContext("fail")));
        model.record(finished("call", new HandleEventTraceContext("fail")));

        Map<String, Object> first = onlyItem();
        assertEquals(2L, first.get("count"));
        assertEquals(Collections.singletonMap("fail", 3L), first.get("events"));
        assertEquals(2L, ((Map<String, Long>) first.get("scales")).get("[0,10)"));

        Map<String, Object> second = onlyItem();
        assertEquals(2L, second.get("count"));
        assertEquals(Collections.emptyMap(), second.get("events"));
        assertEquals(0L, ((Map<String, Long>) second.get("scales")).get("[0,10)"));
    }
}
