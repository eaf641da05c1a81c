/*
 * InvokeStatModel plus RPCModel's node chain, volatile so a list set on one thread is visible to
 * readers on other threads.
 */
package com.yy.aomi.sdk.model;

import java.util.List;
import java.util.Map;

public class RpcInvokeStatModel extends InvokeStatModel {
    protected volatile List<Map<String, Object>> nodeinfo;

    public List<Map<String, Object>> getNodeinfo() {
        return nodeinfo;
    }

    public void setNodeinfo(List<Map<String, Object>> nodeinfo) {
        this.nodeinfo = nodeinfo;
    }
}
