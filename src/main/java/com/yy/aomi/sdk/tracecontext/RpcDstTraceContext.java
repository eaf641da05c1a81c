/*
 * Writes an RPC destination name, IP and port into a context map under three rpc.* keys;
 * AomiTraceSampler picks the RPC model by the rpc.dst value.
 */
package com.yy.aomi.sdk.tracecontext;

import com.yy.aomi.sdk.core.TraceContext;

import java.util.Map;

public class RpcDstTraceContext implements TraceContext {

    public static final String RPC_IPV4_KEY="rpc.ip";

    public static final String RPC_DST_KEY="rpc.dst";

    public static final String RPC_PORT_KEY="rpc.port";

    protected String dst;

    protected String ip;

    protected int port;

    public RpcDstTraceContext(String dst,String ip,int port){
        this.dst=dst;
        this.ip=ip;
        this.port=port;
    }

    @Override
    public void contextToMap(Map<String, Object> map) {
        map.put(RPC_DST_KEY,dst);
        map.put(RPC_IPV4_KEY,ip);
        // The port is stored autoboxed as an Integer.
        map.put(RPC_PORT_KEY,port);
    }


}
