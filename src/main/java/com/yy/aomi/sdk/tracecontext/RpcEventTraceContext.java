/*
 * Uses the same counting scheme as the handle event context, but under rpc.event. Each call adds
 * one to this event name's count in a nested map, and creates the map with a count of 1 on first
 * use.
 */
package com.yy.aomi.sdk.tracecontext;

import com.yy.aomi.sdk.core.TraceContext;

import java.util.HashMap;
import java.util.Map;

public class RpcEventTraceContext implements TraceContext {

    public static final String RPC_EVENTNAME_PREFIX="rpc.event";

    protected String eventname;

    public RpcEventTraceContext(String eventname){
        this.eventname=eventname;
    }

    @Override
    public void contextToMap(Map<String, Object> map) {
        Map<String,Long> events=(Map<String,Long>)map.get(RPC_EVENTNAME_PREFIX);
        if(events==null){
            events=new HashMap<String,Long>();
            events.put(eventname,1L);
            map.put(RPC_EVENTNAME_PREFIX,events);
        }else{
            Long count=events.get(eventname);
            if(count==null){
                count=1L;
                events.put(eventname,count);
            }else{
                // Long is immutable, so the incremented value must be put back into the map.
                count=count+1L;
                events.put(eventname,count);
            }
        }
    }
}
