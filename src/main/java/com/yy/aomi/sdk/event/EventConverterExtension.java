/*
 * Lets an extension register event converters in its own map and then merge them into a shared
 * map. The merge happens only if registration finishes without a missing-class failure.
 */
package com.yy.aomi.sdk.event;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EventConverterExtension {
    private static final Logger logger = LoggerFactory.getLogger(EventConverterExtension.class);
    Map<String, EventConverter> ownerConverterMap;

    public EventConverterExtension() {
        ownerConverterMap = new HashMap<String, EventConverter>();
    }

    public abstract void extendConverter() throws ClassNotFoundException, NoClassDefFoundError;

    /**
     * EventConverterHolder looks converters up by getClass().getName(), so a key is found only if
     * it equals a fully qualified class name.
     */
    protected void put(String key, EventConverter val) {
        ownerConverterMap.put(key, val);
        logger.info("put event converter = " + key);
    }

    /**
     * Runs the subclass registration, then copies its entries into the given map. If a referenced
     * class is absent, it logs and returns, so none of this extension's converters are merged, not
     * even those put before the failure.
     */
    void extendConverter(Map<String, EventConverter> map) {
        try {
            extendConverter();
        } catch (ClassNotFoundException e) {
            logger.info("ClassNotFoundException to load Extension: " + e.getMessage());
            return;
        } catch (NoClassDefFoundError error) {
            logger.info("NoClassDefFound to load Extension: " + error.getMessage());
            return;
        }

        map.putAll(ownerConverterMap);
    }
}
