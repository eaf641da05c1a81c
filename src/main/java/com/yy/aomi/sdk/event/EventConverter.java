/*
 * Maps a throwable of the declared type to an event name string.
 */
package com.yy.aomi.sdk.event;

public interface EventConverter<T extends Throwable> {
    String toEvent(T throwable);
}
