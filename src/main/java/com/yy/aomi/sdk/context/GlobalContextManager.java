/*
 * Keeps one process-wide registry of global contexts keyed by id. The first context added under an
 * id is stored and, if it can prepare model data, is handed to the default model data manager. A
 * later context with the same id is only logged.
 */
package com.yy.aomi.sdk.context;

import com.yy.aomi.sdk.AbstractGlobalContext;
import com.yy.aomi.sdk.model.ModelDataManager;
import com.yy.aomi.sdk.model.ModelDataPreparable;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalContextManager {

    private static final Logger logger = LoggerFactory.getLogger(GlobalContextManager.class);

    private static final GlobalContextManager defaultManager = new GlobalContextManager();

    public static GlobalContextManager getDefaultManager() {
        return defaultManager;
    }

    private static final ModelDataManager defaultModelDataManager = ModelDataManager.getDefaultModelDataManager();

    protected ConcurrentMap<String, GlobalContext> contextMap = new ConcurrentHashMap<String, GlobalContext>();

    public void addContext(String id, GlobalContext context) {
        if (context == null) {
            return;
        }

        // The id is set before the duplicate check. A rejected context therefore still gets its
        // id, and for a thread-pool context its executor is still mapped.
        if (context instanceof AbstractGlobalContext) {
            ((AbstractGlobalContext) context).setId(id);
        }

        // A null id makes ConcurrentHashMap throw NullPointerException here.
        GlobalContext previousContext = contextMap.putIfAbsent(id, context);
        if (previousContext != null) {
            logger.error("global context exists");

        } else {
            if (context instanceof ModelDataPreparable) {
                defaultModelDataManager.addModelDataPreparable((ModelDataPreparable) context);
            }
        }
    }

    public GlobalContext getContext(String id) {
        return contextMap.get(id);
    }
}
