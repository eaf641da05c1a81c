/*
 * At class load, gathers the converters of every extension found by ServiceLoader into one static
 * map. It then turns a throwable into an event name by matching its exact class name, walks the
 * cause chain when there is no match, and falls back to a default.
 */
package com.yy.aomi.sdk.event;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

public class EventConverterHolder {
    private static final Map<String, EventConverter> map = new HashMap<String, EventConverter>();
    private static final OtherEventConverter otherEventConverter = new OtherEventConverter();

    static {
        ServiceLoader<EventConverterExtension> allExtensions = ServiceLoader.load(EventConverterExtension.class);
        if (allExtensions != null) {
            for (EventConverterExtension extension : allExtensions) {
                // putAll replaces existing entries, so an extension loaded later overrides an
                // earlier one that registered the same class name.
                extension.extendConverter(map);
            }
        }
    }

    public static EventConverter getConverter(Throwable t) {
        // Matches the exact runtime class only, so a subclass of a registered exception is not
        // found. A null argument throws NullPointerException.
        return map.get(t.getClass().getName());
    }

    public static String toEvent(Throwable t) {
        // Returns the string other when nothing along the cause chain has a converter.
        return toEvent(t, OtherEventConverter.OTHER_KEY);
    }

    public static String toEvent(Throwable t, String defaultEvent) {
        if (t != null) {
            EventConverter eventConverter = getConverter(t);
            if (eventConverter != null) {
                return eventConverter.toEvent(t);
            } else {
                Throwable cause = t.getCause();
                // A wrapper with no converter whose cause is registered resolves through one
                // recursive step. The identity check stops recursion on a throwable that reports
                // itself as its cause.
                if (cause != null && cause != t) {
                    return toEvent(cause, defaultEvent);
                } else {
                    return defaultEvent;
                }
            }
        } else {
            return defaultEvent;
        }
    }
}
