/*
 * Holds statistics for one call chain. It keeps a histogram of durations over a sliding 20-second
 * window, latency-bucket counters pre-seeded from TimeScales, and per-event counters. The count
 * getters replace each counter as they read it, so every read drains the totals.
 */
package com.yy.aomi.sdk.model;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Reservoir;
import com.codahale.metrics.SlidingTimeWindowReservoir;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

public class InvokeStatModel {

    protected Histogram invokeTime;

    protected ConcurrentMap<String, Counter> scales;

    protected ConcurrentMap<String, Counter> events;

    public InvokeStatModel() {
        // Only samples from the last DEFAULT_TIME seconds (20) remain in the reservoir for
        // snapshots.
        Reservoir reservoir = new SlidingTimeWindowReservoir(HistogramParam.DEFAULT_TIME, TimeUnit.SECONDS);
        invokeTime = new Histogram(reservoir);
        initScales();
        events = new ConcurrentHashMap<String, Counter>();
    }

    public Histogram getInvokeTime() {
        return invokeTime;
    }

    public void scaleInc(String scale) {
        scaleInc(scale, 1L);
    }

    /**
     * A counter for a new key is added with putIfAbsent and then re-read, so concurrent first
     * increments land on the same counter.
     */
    public void scaleInc(String scale, long n) {
        Counter counter = scales.get(scale);
        if (counter != null) {
            counter.inc(n);
        } else {
            scales.putIfAbsent(scale, new Counter());
            counter = scales.get(scale);
            counter.inc(n);
        }
    }

    public void eventInc(String eventname) {
        eventInc(eventname, 1L);
    }

    public void eventInc(String eventname, long n) {
        Counter counter = events.get(eventname);
        if (counter != null) {
            counter.inc(n);
        } else {
            events.putIfAbsent(eventname, new Counter());
            counter = events.get(eventname);
            counter.inc(n);
        }
    }

    /**
     * Replaces each counter with a fresh one and returns the old count, so each bucket reports its
     * count since the previous call. Zero buckets are kept because every bucket was pre-seeded.
     */
    public Map<String, Long> getScalesCount() {
        Map<String, Long> map = new HashMap<String, Long>();
        for (Map.Entry<String, Counter> entry : scales.entrySet()) {
            long count = entry.setValue(new Counter()).getCount();
            map.put(entry.getKey(), count);
        }
        return map;
    }

    /**
     * Drains the counters like getScalesCount but leaves out zero counts. The keys stay in the map
     * with new counters.
     */
    public Map<String, Long> getEventsCount() {
        Map<String, Long> map = new HashMap<String, Long>();
        for (Map.Entry<String, Counter> entry : events.entrySet()) {
            long count = entry.setValue(new Counter()).getCount();
            if (count != 0) {
                map.put(entry.getKey(), count);
            }
        }
        return map;
    }

    /**
     * Seeds a zero counter for every TimeScales bucket, so reports list all buckets before any
     * call falls into them.
     */
    private void initScales() {
        scales = new ConcurrentHashMap<String, Counter>();
        List<Interval<Long>> intervalList = TimeScales.getScales();
        for (Interval<Long> interval : intervalList) {
            scaleInc(interval.toString(), 0L);
        }
    }
}
