/*
 * Puts a handle id under handle.model.id; AomiTraceSampler reads that key from the root current
 * trace to choose a handle model.
 */
package com.yy.aomi.sdk.tracecontext;

import com.yy.aomi.sdk.core.TraceContext;

import java.util.Map;

public class HandleTraceContext implements TraceContext {

    public static final String HANDLE_MODEL_KEY="handle.model.id";

    private String handleId;

    public HandleTraceContext(String handleId){
        this.handleId=handleId;
    }

    @Override
    public void contextToMap(Map<String, Object> map) {
        map.put(HANDLE_MODEL_KEY,handleId);
    }
}
