/*
 * Carries an RPC message key and protocol and copies both into a context map under rpc.key and
 * rpc.protocol; getKey also returns the key directly.
 */
package com.yy.aomi.sdk.tracecontext;

import com.yy.aomi.sdk.core.TraceContext;

import java.util.Map;

public class RpcMsgTraceContext implements TraceContext {

    public static final String RPC_KEY_KEY="rpc.key";

    public static final String RPC_PROTOCOL_KEY="rpc.protocol";

    protected String key;

    protected String protocol;

    public RpcMsgTraceContext(String key, String protocol){
        this.key=key;
        this.protocol=protocol;
    }

    public String getKey() {
        return key;
    }

    @Override
    public void contextToMap(Map<String, Object> map) {
        map.put(RPC_KEY_KEY,key);
        map.put(RPC_PROTOCOL_KEY,protocol);
    }
}
