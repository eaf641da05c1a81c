/*
 * Marks a trace by setting handle.invoke.skip to true in its context map; the class has no fields
 * of its own.
 */
package com.yy.aomi.sdk.tracecontext;

import com.yy.aomi.sdk.core.TraceContext;

import java.util.Map;

public class SkipInvokeTraceContext implements TraceContext {

    public static final String HANDLE_SKIPINVOKE_KEY="handle.invoke.skip";

    @Override
    public void contextToMap(Map<String, Object> map) {
        map.put(HANDLE_SKIPINVOKE_KEY,true);
    }
}
