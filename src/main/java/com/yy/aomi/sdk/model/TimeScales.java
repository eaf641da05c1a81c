/*
 * A fixed list of latency ranges in milliseconds, with bounds 0, 10, 20, 50, 100, 200, 500, 1000,
 * 2000, 5000 and 10000; the last range is given null as its upper end. RPCModel uses it to pick
 * the bucket a call is counted in.
 */
package com.yy.aomi.sdk.model;

import java.util.ArrayList;
import java.util.List;

public class TimeScales {
    private static final List<Interval<Long>> defaultScales = new ArrayList<Interval<Long>>();

    static {
        defaultScales.add(new Interval<Long>(0L, 10L, true, false));
        defaultScales.add(new Interval<Long>(10L, 20L, true, false));
        defaultScales.add(new Interval<Long>(20L, 50L, true, false));
        defaultScales.add(new Interval<Long>(50L, 100L, true, false));
        defaultScales.add(new Interval<Long>(100L, 200L, true, false));
        defaultScales.add(new Interval<Long>(200L, 500L, true, false));
        defaultScales.add(new Interval<Long>(500L, 1000L, true, false));
        defaultScales.add(new Interval<Long>(1000L, 2000L, true, false));
        defaultScales.add(new Interval<Long>(2000L, 5000L, true, false));
        defaultScales.add(new Interval<Long>(5000L, 10000L, true, false));
        defaultScales.add(new Interval<Long>(10000L, null, true, false));
    }

    /**
     * Returns the first interval, in list order, that insideInterval accepts, or null when none
     * does.
     */
    public static Interval findMatchTimeScale(long timeValue) {
        for (Interval<Long> interval : defaultScales) {
            if (interval.insideInterval(timeValue)) {
                return interval;
            }
        }
        return null;
    }

    /**
     * Returns the shared static list itself, so a caller's changes affect every later lookup.
     */
    public static List<Interval<Long>> getScales() {
        return defaultScales;
    }
}
