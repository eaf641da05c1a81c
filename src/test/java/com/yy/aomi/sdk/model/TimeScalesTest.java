package com.yy.aomi.sdk.model;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TimeScalesTest {

    @Test
    void openAndClosedBoundsAndTheirKeys() {
        Interval<Long> open = new Interval<Long>(10L, 20L);
        assertFalse(open.insideInterval(10L));
        assertTrue(open.insideInterval(15L));
        assertFalse(open.insideInterval(20L));
        assertEquals("(10,20)", open.toString());

        Interval<Long> closed = new Interval<Long>(10L, 20L, true, true);
        assertTrue(closed.insideInterval(10L));
        assertTrue(closed.insideInterval(20L));
        assertFalse(closed.insideInterval(21L));
        assertEquals("[10,20]", closed.toString());

        Interval<Long> unbounded = new Interval<Long>(null, 5L, false, true);
        assertTrue(unbounded.insideInterval(-100L));
        assertEquals("(-\u221e,5]", unbounded.toString());
        assertEquals("[0,\u221e)", new Interval<Long>(0L, null, true, false).toString());
    }

    @Test
    void eachTimeFindsItsScale() {
        assertEquals("[0,10)", TimeScales.findMatchTimeScale(0).toString());
        assertEquals("[10,20)", TimeScales.findMatchTimeScale(10).toString());
        assertEquals("[5000,10000)", TimeScales.findMatchTimeScale(9999).toString());
        assertEquals("[10000,\u221e)", TimeScales.findMatchTimeScale(3600000).toString());
        assertNull(TimeScales.findMatchTimeScale(-1));
    }
}
