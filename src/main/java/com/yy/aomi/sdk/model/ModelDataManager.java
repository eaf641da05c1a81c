/*
 * Keeps a registry of monitorable models by id and hands out one instance per id, building it
 * through a builder on first request. The default instance carries two preparers that run on every
 * getAllData call and make sure the default handle model and machine info entries exist. resetData
 * swaps in an empty map, so those two entries return on the next read, while other models come
 * back only when their owners ask again.
 */
package com.yy.aomi.sdk.model;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelDataManager {
    private final static Logger logger = LoggerFactory.getLogger(ModelDataManager.class);

    private final static ModelDataManager defaultModelDataManager = new ModelDataManager();

    public static ModelDataManager getDefaultModelDataManager() {
        return defaultModelDataManager;
    }

    static {
        // The static field is initialized before this block runs, so the preparers can refer to
        // the default instance.
        defaultModelDataManager.addModelDataPreparable(new ModelDataPreparable() {
            @Override
            public void prepareData() {
                //init default instance
                defaultModelDataManager.getOrAddMonitorable(DefaultHandleModel.DEFAULT_HANDLE_KEY, MonitorableBuilder.DEFAULT_HANDLE_MODEL_BUILDER);
            }
        });
        defaultModelDataManager.addModelDataPreparable(new ModelDataPreparable() {
            @Override
            public void prepareData() {
                defaultModelDataManager.getOrAddMonitorable(MachineInfoMonitorable.MACHINE_INFO_KEY, MonitorableBuilder.MACHINE_INFO_BUILDER);
            }
        });
    }

    protected List<ModelDataPreparable> modelDataPreparableList = new CopyOnWriteArrayList<ModelDataPreparable>();
    /**
     * Volatile because resetData replaces the whole map; readers then see either the old map or
     * the new one.
     */
    protected volatile ConcurrentMap<String, Monitorable> modelMap = new ConcurrentHashMap<String, Monitorable>();

    public Map<String, Monitorable> getAllData() {
        for (ModelDataPreparable modelDataPreparable : modelDataPreparableList) {
            modelDataPreparable.prepareData();
        }

        // Returns the live map, not a copy, so callers see later additions.
        return modelMap;
    }

    public void resetData() {
        modelMap = new ConcurrentHashMap<String, Monitorable>();
    }

    public void addModelDataPreparable(ModelDataPreparable modelDataPreparable) {
        modelDataPreparableList.add(modelDataPreparable);
    }

    /**
     * Logs and returns null when the id is already held by a model of another type.
     */
    public <T extends Monitorable> T getOrAddMonitorable(String id, MonitorableBuilder<T> builder) {
        Monitorable monitorable = modelMap.get(id);
        if (monitorable != null) {
            if (builder.isInstance(monitorable)) {
                return (T) monitorable;
            } else {
                logger.error("monitorable {} is not instance of {} id={}", monitorable, builder.getModelClass(), id);
                return null;
            }
        }

        Monitorable newData = builder.newModel();
        // Only AbstractMonitorable subclasses get the id stamped on them.
        if (newData != null && newData instanceof AbstractMonitorable) {
            ((AbstractMonitorable) newData).setId(id);
        }
        // With putIfAbsent and a re-read, both creators in a race get the winner's instance. The
        // type check repeats because the winner may come from a different builder.
        modelMap.putIfAbsent(id, newData);
        Monitorable storedData = modelMap.get(id);
        if (builder.isInstance(storedData)) {
            return (T) storedData;
        } else {
            logger.error("monitorable {} is not instance of {},id={}", storedData.getClass(), builder.getModelClass(), id);
            return null;
        }
    }
}
