package com.yy.aomi.sdk.event;

import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Its extensions are registered in META-INF/services/com.yy.aomi.sdk.event.EventConverterExtension.
 */
class EventConverterHolderTest {

    public static class TimeoutConverters extends EventConverterExtension {
        @Override
        public void extendConverter() {
            put(TimeoutException.class.getName(), throwable -> "timeout");
        }
    }

    public static class MissingLibraryConverters extends EventConverterExtension {
        @Override
        public void extendConverter() throws ClassNotFoundException {
            put(IllegalArgumentException.class.getName(), throwable -> "missing-library");
            throw new ClassNotFoundException("org.example.MissingClient");
        }
    }

    @Test
    void registeredExtensionNamesTheEvent() {
        assertEquals("timeout", EventConverterHolder.toEvent(new TimeoutException("slow peer")));
    }

    @Test
    void causeChainFallbackAndFailedExtension() {
        assertEquals("timeout", EventConverterHolder.toEvent(new RuntimeException(new IllegalStateException(new TimeoutException()))));
        assertEquals(OtherEventConverter.OTHER_KEY, EventConverterHolder.toEvent(new IllegalStateException()));
        assertEquals(OtherEventConverter.OTHER_KEY, EventConverterHolder.toEvent(null));
        assertEquals(OtherEventConverter.OTHER_KEY, EventConverterHolder.toEvent(new IllegalArgumentException()));
    }
}
