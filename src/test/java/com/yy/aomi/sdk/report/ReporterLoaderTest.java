package com.yy.aomi.sdk.report;

import com.yy.aomi.sdk.model.MachineInfoMonitorable;
import com.yy.aomi.sdk.model.ModelDataManager;
import com.yy.aomi.sdk.model.Monitorable;
import com.yy.aomi.sdk.model.MonitorableBuilder;
import com.yy.aomi.sdk.process.ProcessInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ReporterLoaderTest {

    private static final CountDownLatch reported = new CountDownLatch(1);
    private static volatile ProcessInfo reportedInfo;
    private static volatile Map<String, Monitorable> reportedModels;

    public static class FailingReporter implements Reporter {
        @Override
        public void report(ProcessInfo processInfo, Map<String, Monitorable> monitorableMap) {
            throw new IllegalStateException("reporter down");
        }
    }

    public static class RecordingReporter implements Reporter {
        @Override
        public void report(ProcessInfo processInfo, Map<String, Monitorable> monitorableMap) {
            reportedInfo = processInfo;
            reportedModels = new HashMap<String, Monitorable>(monitorableMap);
            reported.countDown();
        }
    }

    @Test
    void reportersGetTheProcessInfoAndModelsOncePerPeriod() throws Exception {
        ModelDataManager models = ModelDataManager.getDefaultModelDataManager();
        models.getOrAddMonitorable("reported-service", MonitorableBuilder.RPC_MODEL_BUILDER);
        ProcessInfo info = new ProcessInfo();
        ReporterLoader loader = new ReporterLoader();

        loader.primitiveTypeInit(() -> info,
                FailingReporter.class.getName() + ",no.such.Reporter," + RecordingReporter.class.getName());
        assertEquals(2, loader.getReporterList().size());

        assertFalse(reported.await(ReporterLoader.REPORT_PERIOD_MILLIS - 2000, TimeUnit.MILLISECONDS));
        assertTrue(reported.await(5000, TimeUnit.MILLISECONDS));
        assertSame(info, reportedInfo);
        assertTrue(reportedModels.containsKey("reported-service"));
        assertTrue(reportedModels.containsKey(MachineInfoMonitorable.MACHINE_INFO_KEY));
        // Each report hands on what gathered since the last one.
        assertFalse(models.getAllData().containsKey("reported-service"));
    }
}
