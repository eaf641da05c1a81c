/*
 * Receives each period's process snapshot together with the monitorables collected since the last
 * reset.
 */
package com.yy.aomi.sdk.report;

import com.yy.aomi.sdk.model.Monitorable;
import com.yy.aomi.sdk.process.ProcessInfo;

import java.util.Map;

public interface Reporter {

    void report(ProcessInfo processInfo, Map<String, Monitorable> monitorableMap);
}
