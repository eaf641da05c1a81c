/*
 * Aggregates finished traces into statistics for each trace chain. Each completed trace is keyed
 * by its chain key and mapped to an InvokeStatModel, which updates a timing histogram, a
 * latency-bucket counter and event counters. parseDataMap writes the top-level event counts and
 * one item per chain key. Building an item drains that chain's scale and event counters, so each
 * report covers only activity since the previous one.
 */
package com.yy.aomi.sdk.model;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Snapshot;
import com.yy.aomi.sdk.core.Trace;
import com.yy.aomi.sdk.sample.AomiTraceSampler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

public class HandleModel extends AbstractMonitorable {

    /**
     * Top-level event counters by name; parseDataMap reports only the nonzero ones and does not
     * reset them.
     */
    protected ConcurrentMap<String, Counter> events;
    /**
     * One statistics model per trace chain key, created lazily and kept for the life of this
     * object.
     */
    protected ConcurrentMap<String, InvokeStatModel> handleStatMap;

    public HandleModel() {
        events = new ConcurrentHashMap<String, Counter>();
        handleStatMap = new ConcurrentHashMap<String, InvokeStatModel>();
    }

    public void record(Trace trace) {
        // Traces still running are ignored, so only completed durations are counted.
        if (trace != null && !trace.isRunning()) {
            String handleTraceChainKey = AomiTraceSampler.TraceSamplerUtil.parseTraceChainKey(trace, null);
            InvokeStatModel invokeStatModel = getOrAddInvokeStatModel(handleTraceChainKey);
            recordInvokeStatModel(invokeStatModel, trace);
        }
    }

    protected void recordInvokeStatModel(InvokeStatModel invokeStatModel, Trace trace) {
        //已经记录
        Boolean skipInvoke = (Boolean) trace.getContextValue("handle.invoke.skip");
        // A missing flag counts as false; only an explicit true skips every update below.
        if (skipInvoke == null || !skipInvoke) {
            //record this invoke
            long invokeTime = trace.getTraceNanoTime();
            invokeStatModel.getInvokeTime().update(invokeTime);
            //log the invoke scales
            Interval<Long> interval = TimeScales.findMatchTimeScale(TimeUnit.MILLISECONDS.convert(invokeTime, TimeUnit.NANOSECONDS));
            if (interval != null) {
                invokeStatModel.scaleInc(interval.toString());
            }

            // This local shadows the events field, so the trace's event totals go to the chain
            // model, not to the top-level counters. Each value is added to that event's counter.
            Map<String, Long> events = (Map<String, Long>) trace.getContextValue("handle.model.event");
            if (events != null) {
                for (Map.Entry<String, Long> entry : events.entrySet()) {
                    invokeStatModel.eventInc(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    @Override
    public Map<String, Object> toMap() {
        return parseMap();
    }

    @Override
    public int getType() {
        return TypeEnum.HANDLE_MODEL_TYPE.getValue();
    }

    @Override
    public void parseCtxMap(Map<String, Object> map) {

    }

    @Override
    public void parseDataMap(Map<String, Object> map) {
        Map<String, Object> eventMap = new HashMap<String, Object>();
        for (Map.Entry<String, Counter> entry : events.entrySet()) {
            long count = entry.getValue().getCount();
            if (count != 0) {
                eventMap.put(entry.getKey(), count);
            }
        }
        map.put("events", eventMap);

        // Each chain key becomes one item, even if nothing was recorded for it since the last
        // report.
        List<Object> itemsList = new ArrayList<Object>();
        for (Map.Entry<String, InvokeStatModel> entry : handleStatMap.entrySet()) {
            InvokeStatModel invokeStatModel = entry.getValue();
            Map<String, Object> itemMap = parseInvokeStatModelItemMap(entry.getKey(), invokeStatModel);
            if (itemMap != null) {
                itemsList.add(itemMap);
            }
        }

        map.put("items", itemsList);
    }

    protected Map<String, Object> parseInvokeStatModelItemMap(String key, InvokeStatModel invokeStatModel) {
        Map<String, Object> itemMap = new HashMap<String, Object>();

        itemMap.put("key", key);

        // Mean, max and min come from the reservoir's recent samples, while getCount is the
        // histogram's total number of updates.
        Snapshot invokeSnapshot = invokeStatModel.getInvokeTime().getSnapshot();
        double invokeMean = invokeSnapshot.getMean();
        long count = invokeStatModel.getInvokeTime().getCount();
        itemMap.put("count", count);

        // The cast applies to the mean before multiplying. A mean of 1,500,000.7 ns becomes
        // 1,500,000; with count 4 that is 6,000,000 ns, reported as 6 ms.
        itemMap.put("totalTime", TimeUnit.MILLISECONDS.convert((long) invokeMean * count, TimeUnit.NANOSECONDS));
        itemMap.put("maxTime", TimeUnit.MILLISECONDS.convert(invokeSnapshot.getMax(), TimeUnit.NANOSECONDS));
        itemMap.put("minTime", TimeUnit.MILLISECONDS.convert(invokeSnapshot.getMin(), TimeUnit.NANOSECONDS));

        // Both getters swap in fresh counters as they read, so these counts cover the time since
        // the previous call and the next report starts from zero.
        Map<String, Long> itemEventMap = invokeStatModel.getEventsCount();
        Map<String, Long> itemScaleMap = invokeStatModel.getScalesCount();
        itemMap.put("events", itemEventMap);
        itemMap.put("scales", itemScaleMap);

        return itemMap;
    }

    /**
     * putIfAbsent followed by a re-read gives every concurrent caller for a new key the same
     * instance. Extra models that lose the race are discarded.
     */
    protected InvokeStatModel getOrAddInvokeStatModel(String key) {
        InvokeStatModel invokeStatModel = handleStatMap.get(key);
        if (invokeStatModel != null) {
            return invokeStatModel;
        }

        handleStatMap.putIfAbsent(key, new InvokeStatModel());
        return handleStatMap.get(key);
    }

}
