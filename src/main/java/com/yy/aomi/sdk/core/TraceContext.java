/*
 * Lets callers copy their own values into a trace's context map.
 */
package com.yy.aomi.sdk.core;

import java.util.Map;

public interface TraceContext {

    void contextToMap(Map<String, Object> contextMap);

}
