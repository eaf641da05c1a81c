package com.yy.aomi.sdk.model;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ModelDataManagerTest {

    private final ModelDataManager models = ModelDataManager.getDefaultModelDataManager();

    @Test
    @SuppressWarnings("unchecked")
    void machineInfoComesWithAllData() {
        Map<String, Object> procInfo = (Map<String, Object>) models.getAllData()
                .get(MachineInfoMonitorable.MACHINE_INFO_KEY).toMap().get("procInfo");
        assertEquals(Runtime.getRuntime().availableProcessors() + "", procInfo.get("systemCpuSize"));
        assertEquals(Runtime.getRuntime().maxMemory() + "", procInfo.get("processMemSize"));
        assertTrue(Long.parseLong((String) procInfo.get("systemMemSize")) > 0);
        assertTrue(Long.parseLong((String) procInfo.get("processMemUsage")) > 0);
        assertNotNull(procInfo.get("systemCpuUsage"));
    }

    @Test
    void anIdHeldByAnotherTypeGivesNull() {
        RPCModel rpcModel = models.getOrAddMonitorable("clash", MonitorableBuilder.RPC_MODEL_BUILDER);
        assertSame(rpcModel, models.getOrAddMonitorable("clash", MonitorableBuilder.RPC_MODEL_BUILDER));
        assertNull(models.getOrAddMonitorable("clash", MonitorableBuilder.THREADPOOL_MODEL_BUILDER));
    }

    @Test
    void resetDropsTheModelsAndTheDefaultsComeBack() {
        models.getOrAddMonitorable("dropped", MonitorableBuilder.RPC_MODEL_BUILDER);
        models.resetData();
        Map<String, Monitorable> all = models.getAllData();
        assertFalse(all.containsKey("dropped"));
        assertTrue(all.get(DefaultHandleModel.DEFAULT_HANDLE_KEY) instanceof DefaultHandleModel);
        assertTrue(all.get(MachineInfoMonitorable.MACHINE_INFO_KEY) instanceof MachineInfoMonitorable);
    }
}
