/*
 * Converter that maps any throwable to the fixed event name other.
 */
package com.yy.aomi.sdk.event;

public class OtherEventConverter implements EventConverter<Throwable> {
    public static final String OTHER_KEY = "other";

    @Override
    public String toEvent(Throwable throwable) {
        return OTHER_KEY;
    }
}
