/*
 * Aggregates traces of outgoing RPC calls into per-endpoint statistics and turns them into a
 * report map. record takes a finished trace and builds a key from its trace chain plus the rpc.ip
 * and rpc.port context values. It then updates the matching RpcInvokeStatModel in uriInvokeMap:
 * the invoke-time histogram, a time-scale bucket, per-event counts and a node chain captured once.
 * parseCtxMap and parseDataMap later read the same concurrent maps, so recording and reporting can
 * run on different threads.
 */
package com.yy.aomi.sdk.model;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Snapshot;
import com.yy.aomi.sdk.core.Trace;
import com.yy.aomi.sdk.sample.AomiTraceSampler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

public class RPCModel extends AbstractMonitorable {

    /**
     * Last non-empty rpc.dst value seen by record, reported as svrname; it stays null until one
     * arrives.
     */
    protected String servicename;
    protected ConcurrentMap<String, Counter> events = new ConcurrentHashMap<String, Counter>();
    /**
     * Stat models keyed by chain key, ip and port, for example "k_h:80"; entries are created on
     * demand and are not removed in this class.
     */
    protected ConcurrentMap<String, RpcInvokeStatModel> uriInvokeMap = new ConcurrentHashMap<String, RpcInvokeStatModel>();

    public void record(Trace trace) {
        String rpcTraceChainKey = AomiTraceSampler.TraceSamplerUtil.parseTraceChainKey(trace, null);
        // rpc.ip and rpc.port must be in the trace context; the port is unboxed to int, so a
        // missing value throws here before any statistics change.
        String ip = (String) trace.getContextValue("rpc.ip");
        int port = (Integer) trace.getContextValue("rpc.port");

        long time = trace.getTraceNanoTime();
        RpcInvokeStatModel invokeStatModel = getInvokeStatModel(ip, port, rpcTraceChainKey);
        // An empty or absent rpc.dst keeps the previously recorded service name.
        String servicename = (String) trace.getContextValue("rpc.dst");
        if (servicename != null && !"".equals(servicename)) {
            this.servicename = servicename;
        }

        invokeStatModel.getInvokeTime().update(time);
        // Bucketing is by whole milliseconds: 35,400,000 ns converts to 35 ms, which falls in the
        // scale bounded by 20 and 50; a null match skips the scale count.
        Interval<Long> interval = TimeScales.findMatchTimeScale(TimeUnit.MILLISECONDS.convert(time, TimeUnit.NANOSECONDS));
        if (interval != null) {
            invokeStatModel.scaleInc(interval.toString());
        }

        addNodeInfo(invokeStatModel, trace);

        Map<String, Long> events = (Map<String, Long>) trace.getContextValue("rpc.event");
        if (events != null) {
            for (Map.Entry<String, Long> entry : events.entrySet()) {
                invokeStatModel.eventInc(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Node info is captured only from the first trace recorded for a stat model; later traces
     * leave the stored list unchanged.
     */
    private void addNodeInfo(RpcInvokeStatModel invokeStatModel, Trace trace) {
        List<Map<String, Object>> nodeinfo = invokeStatModel.getNodeinfo();
        if (nodeinfo == null) {
            LinkedList<Map<String, Object>> nodeinfoList = new LinkedList<Map<String, Object>>();
            addNodeInfo0(nodeinfoList, trace);
            invokeStatModel.setNodeinfo(nodeinfoList);
        }
    }

    /**
     * Walks from the trace up through its parents and inserts each node at the head, so the list
     * ends up root first: trace C with parent B and grandparent A yields [A, B, C], each entry
     * holding rpc.key and rpc.protocol.
     */
    private void addNodeInfo0(LinkedList<Map<String, Object>> nodeinfoList, Trace trace) {
        if (trace != null) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("key", trace.getContextValue("rpc.key"));
            map.put("protocol", trace.getContextValue("rpc.protocol"));
            nodeinfoList.add(0, map);

            Trace parentTrace = trace.getParentTrace();
            addNodeInfo0(nodeinfoList, parentTrace);
        }
    }

    private String parseUriInvokeMapKey(String ip, int port, String key) {
        return key + "_" + ip + ":" + Integer.toString(port);
    }

    private RpcInvokeStatModel getInvokeStatModel(String ip, int port, String key) {
        String comboKey = parseUriInvokeMapKey(ip, port, key);
        return getOrAddInvokeStatModel(comboKey);
    }

    @Override
    public Map<String, Object> toMap() {
        return parseMap();
    }

    @Override
    public int getType() {
        return TypeEnum.RPC_MODEL_TYPE.getValue();
    }

    @Override
    public void parseCtxMap(Map<String, Object> map) {
        map.put("svrname", servicename);
    }

    @Override
    public void parseDataMap(Map<String, Object> map) {
        Map<String, Object> eventMap = new HashMap<String, Object>();
        // Event counters whose count is zero are left out of the reported events map.
        for (Map.Entry<String, Counter> entry : events.entrySet()) {
            long count = entry.getValue().getCount();
            if (count != 0L) {
                eventMap.put(entry.getKey(), count);
            }
        }
        map.put("events", eventMap);

        List<Object> itemsList = new ArrayList<Object>();
        for (Map.Entry<String, RpcInvokeStatModel> entry : uriInvokeMap.entrySet()) {
            RpcInvokeStatModel invokeStatModel = entry.getValue();
            Snapshot snapshot = invokeStatModel.getInvokeTime().getSnapshot();
            long count = invokeStatModel.getInvokeTime().getCount();

            Map<String, Object> itemMap = new HashMap<String, Object>();
            itemMap.put("key", entry.getKey());

            double mean = snapshot.getMean();
            itemMap.put("count", count);
            // The mean is truncated to whole nanoseconds before it is multiplied by the count: a
            // mean of 1,500,000.7 ns over 4 calls gives 6,000,000 ns, reported as 6 ms.
            itemMap.put("totalTime", TimeUnit.MILLISECONDS.convert((long) mean * count, TimeUnit.NANOSECONDS));
            itemMap.put("maxTime", TimeUnit.MILLISECONDS.convert(snapshot.getMax(), TimeUnit.NANOSECONDS));
            itemMap.put("minTime", TimeUnit.MILLISECONDS.convert(snapshot.getMin(), TimeUnit.NANOSECONDS));
            Map<String, Long> itemEventMap = invokeStatModel.getEventsCount();
            Map<String, Long> itemScaleMap = invokeStatModel.getScalesCount();
            itemMap.put("events", itemEventMap);
            itemMap.put("scales", itemScaleMap);
            itemMap.put("nodeinfo", invokeStatModel.getNodeinfo());

            itemsList.add(itemMap);
        }

        map.put("items", itemsList);
    }

    /**
     * putIfAbsent makes concurrent callers for a new key share one instance; the instance built by
     * a losing caller is discarded, and the re-read returns the winner.
     */
    protected RpcInvokeStatModel getOrAddInvokeStatModel(String key) {
        RpcInvokeStatModel invokeStatModel = uriInvokeMap.get(key);
        if (invokeStatModel != null) {
            return invokeStatModel;
        }

        uriInvokeMap.putIfAbsent(key, new RpcInvokeStatModel());
        return uriInvokeMap.get(key);
    }
}
