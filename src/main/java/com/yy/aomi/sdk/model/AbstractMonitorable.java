package com.yy.aomi.sdk.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Model kept under an id in ModelDataManager, exported as its type plus a ctx and a data map.
 */
public abstract class AbstractMonitorable implements Monitorable {

    protected String id;

    public void setId(String id) {
        this.id = id;
    }

    public abstract int getType();

    public abstract void parseCtxMap(Map<String, Object> map);

    public abstract void parseDataMap(Map<String, Object> map);

    protected Map<String, Object> parseMap() {
        Map<String, Object> ctxMap = new HashMap<String, Object>();
        parseCtxMap(ctxMap);
        Map<String, Object> dataMap = new HashMap<String, Object>();
        parseDataMap(dataMap);

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("type", getType());
        map.put("ctx", ctxMap);
        map.put("data", dataMap);
        return map;
    }
}
