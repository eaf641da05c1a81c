/*
 * Counts named handle events in a shared context map. Each contextToMap call adds one to this
 * event's count in a nested name-to-count map stored under handle.model.event, and creates that
 * map with a count of 1 on the first event.
 */
package com.yy.aomi.sdk.tracecontext;

import com.yy.aomi.sdk.core.TraceContext;

import java.util.HashMap;
import java.util.Map;

public class HandleEventTraceContext implements TraceContext {

    public static final String HANDLE_EVENTNAME_KEY="handle.model.event";

    protected String eventname;

    public HandleEventTraceContext(String eventname){
        this.eventname=eventname;
    }

    @Override
    public void contextToMap(Map<String, Object> map) {
        // Assumes the value stored under this key is a Map; any other object throws
        // ClassCastException here.
        Map<String,Long> events=(Map<String,Long>)map.get(HANDLE_EVENTNAME_KEY);
        if(events==null){
            events=new HashMap<String,Long>();
            events.put(eventname,1L);
            map.put(HANDLE_EVENTNAME_KEY,events);
        }else{
            Long count=events.get(eventname);
            if(count==null){
                count=1L;
                events.put(eventname,count);
            }else{
                count=count+1L;
                events.put(eventname,count);
            }
        }
    }
}
