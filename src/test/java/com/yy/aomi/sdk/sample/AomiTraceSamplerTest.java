package com.yy.aomi.sdk.sample;

import com.yy.aomi.sdk.core.TraceSamplerHolder;
import com.yy.aomi.sdk.core.Tracer;
import com.yy.aomi.sdk.core.TracerHolder;
import com.yy.aomi.sdk.model.DefaultHandleModel;
import com.yy.aomi.sdk.model.ModelDataManager;
import com.yy.aomi.sdk.model.RPCModel;
import com.yy.aomi.sdk.model.ThreadpoolModel;
import com.yy.aomi.sdk.tracecontext.HandleTraceContext;
import com.yy.aomi.sdk.tracecontext.RpcDstTraceContext;
import com.yy.aomi.sdk.tracecontext.RpcMsgTraceContext;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.yy.aomi.sdk.TestSupport.awaitUntil;
import static com.yy.aomi.sdk.TestSupport.itemKeys;
import static org.junit.jupiter.api.Assertions.*;

class AomiTraceSamplerTest {

    private static final ModelDataManager models = ModelDataManager.getDefaultModelDataManager();
    private final Tracer tracer = TracerHolder.getTracer();

    @BeforeAll
    static void boot() {
        TraceSamplerHolder.addSampler(new AomiTraceSampler());
        TraceSamplerHolder.setAomiBooted(true);
    }

    @Test
    void finishedTracesReachTheRpcHandleAndDefaultModels() throws Exception {
        tracer.start("order");
        tracer.start("stock", new RpcDstTraceContext("stock-service", "127.0.0.1", 9090), new RpcMsgTraceContext("reserve", "http"));
        tracer.end();
        tracer.end();
        tracer.start("job", new HandleTraceContext("job-handle"));
        tracer.start("step");
        tracer.end();
        tracer.end();

        awaitUntil(() -> itemKeys("job-handle").size() == 2 && itemKeys(DefaultHandleModel.DEFAULT_HANDLE_KEY).size() == 2
                && itemKeys("stock-service").size() == 1);
        assertTrue(models.getAllData().get("stock-service") instanceof RPCModel);
        assertEquals(setOf("order+stock_127.0.0.1:9090"), itemKeys("stock-service"));
        assertTrue(models.getAllData().get("job-handle") instanceof ThreadpoolModel);
        assertEquals(setOf("job", "job+step"), itemKeys("job-handle"));
        assertEquals(setOf("order", "order+stock"), itemKeys(DefaultHandleModel.DEFAULT_HANDLE_KEY));
    }

    @Test
    void blankDestinationAndAbandonedTracesMakeNoRpcModel() throws Exception {
        tracer.start("abandoned", new RpcDstTraceContext("abandoned-service", "127.0.0.1", 1)).setAbandoned(true);
        tracer.end();
        tracer.start("blankDst", new RpcDstTraceContext(" ", "127.0.0.1", 1));
        tracer.end();

        awaitUntil(() -> itemKeys(DefaultHandleModel.DEFAULT_HANDLE_KEY).contains("blankDst"));
        Thread.sleep(300);
        assertFalse(models.getAllData().containsKey(" "));
        assertFalse(models.getAllData().containsKey("abandoned-service"));
        assertFalse(itemKeys(DefaultHandleModel.DEFAULT_HANDLE_KEY).contains("abandoned"));
    }

    private static Set<String> setOf(String... keys) {
        Set<String> set = new HashSet<String>();
        for (String key : keys) {
            set.add(key);
        }
        return set;
    }
}
