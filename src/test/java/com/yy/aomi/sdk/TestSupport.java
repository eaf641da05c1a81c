package com.yy.aomi.sdk;

import com.yy.aomi.sdk.model.ModelDataManager;
import com.yy.aomi.sdk.model.Monitorable;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Waits for work done on the library's own threads and reads the models' exports.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void awaitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("not reached within 5 s");
            }
            Thread.sleep(10);
        }
    }

    /**
     * The item keys in the export of a model of the default manager, empty while it is not there.
     */
    @SuppressWarnings("unchecked")
    public static Set<String> itemKeys(String modelId) {
        Set<String> keys = new HashSet<String>();
        Monitorable model = ModelDataManager.getDefaultModelDataManager().getAllData().get(modelId);
        if (model != null) {
            for (Object item : (List<Object>) data(model.toMap()).get("items")) {
                keys.add((String) ((Map<String, Object>) item).get("key"));
            }
        }
        return keys;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> data(Map<String, Object> export) {
        return (Map<String, Object>) export.get("data");
    }
}
