package com.yy.aomi.sdk.example;

import com.yy.aomi.sdk.context.DefaultThreadpoolContext;
import com.yy.aomi.sdk.context.GlobalContextManager;
import com.yy.aomi.sdk.core.Tracer;
import com.yy.aomi.sdk.core.TracerHolder;
import com.yy.aomi.sdk.core.TraceSamplerHolder;
import com.yy.aomi.sdk.event.EventConverterHolder;
import com.yy.aomi.sdk.model.Monitorable;
import com.yy.aomi.sdk.process.ProcessInfo;
import com.yy.aomi.sdk.process.ProcessInfoCollector;
import com.yy.aomi.sdk.report.Reporter;
import com.yy.aomi.sdk.report.ReporterLoader;
import com.yy.aomi.sdk.sample.AomiTraceSampler;
import com.yy.aomi.sdk.tracecontext.HandleEventTraceContext;
import com.yy.aomi.sdk.tracecontext.RpcDstTraceContext;
import com.yy.aomi.sdk.tracecontext.RpcEventTraceContext;
import com.yy.aomi.sdk.tracecontext.RpcMsgTraceContext;
import com.yy.aomi.sdk.util.TraceRunnable;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * An application's part: boots sampling, registers a pool, starts reporting and feeds a few traces.
 */
public class AomiExample {

    /**
     * The application's own reporter: prints every model it is handed.
     */
    public static class PrintReporter implements Reporter {
        @Override
        public void report(ProcessInfo processInfo, Map<String, Monitorable> monitorableMap) {
            for (Map.Entry<String, Monitorable> entry : monitorableMap.entrySet()) {
                System.out.println(entry.getKey() + " = " + entry.getValue().toMap());
            }
        }
    }

    public static void main(String[] args) throws Exception {
        TraceSamplerHolder.addSampler(new AomiTraceSampler());
        TraceSamplerHolder.setAomiBooted(true);

        ThreadPoolExecutor pool = new ThreadPoolExecutor(2, 4, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(50));
        GlobalContextManager.getDefaultManager().addContext("example-pool", new DefaultThreadpoolContext(pool));

        ProcessInfoCollector collector = new ProcessInfoCollector() {
            @Override
            public ProcessInfo getInfo() {
                return new ProcessInfo();
            }
        };
        new ReporterLoader().primitiveTypeInit(collector, PrintReporter.class.getName());

        // The timings are kept in a 20 s window, so the work is done halfway to the first report.
        Thread.sleep(ReporterLoader.REPORT_PERIOD_MILLIS / 2);
        Tracer tracer = TracerHolder.getTracer();
        for (int i = 0; i < 3; i++) {
            tracer.start("handleOrder");
            tracer.start("callStock", new RpcDstTraceContext("stock-service", "127.0.0.1", 9090),
                    new RpcMsgTraceContext("stock.reserve", "http"));
            Thread.sleep(15);
            String event = EventConverterHolder.toEvent(new IllegalStateException("out of stock"));
            tracer.end(new RpcEventTraceContext(event));
            tracer.end(new HandleEventTraceContext(event));
        }

        pool.execute(new TraceRunnable(new Sleep(5), "shortTask", pool));
        pool.execute(new TraceRunnable(new Sleep(2 * ReporterLoader.REPORT_PERIOD_MILLIS), "longTask", pool));
        // A blank key is a harmless mistake: the task runs, but no trace is made for it.
        pool.execute(new TraceRunnable(new Sleep(5), " ", pool));

        Thread.sleep(ReporterLoader.REPORT_PERIOD_MILLIS / 2 + 3000);
        System.exit(0);
    }

    private static class Sleep implements Runnable {
        private final long millis;

        Sleep(long millis) {
            this.millis = millis;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
