/*
 * InvokeStatModel extended with a cycleTime histogram and a hasAsync flag. ThreadpoolModel fills
 * the histogram with call time clipped to the report period, and sets the flag for traces whose
 * isTraceCurrent is false.
 */
package com.yy.aomi.sdk.model;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.Reservoir;
import com.codahale.metrics.SlidingTimeWindowReservoir;

import java.util.concurrent.TimeUnit;

/**
 * add invokeStatModel cycleTime metric
 */

public class ThreadInvokeStatModel extends InvokeStatModel {

    protected boolean hasAsync;

    protected Histogram cycleTime;

    public boolean isHasAsync() {
        return hasAsync;
    }

    public void setHasAsync(boolean hasAsync) {
        this.hasAsync = hasAsync;
    }

    public ThreadInvokeStatModel() {
        // Only samples from the last HistogramParam.DEFAULT_TIME seconds stay in the cycleTime
        // reservoir.
        Reservoir reservoir = new SlidingTimeWindowReservoir(HistogramParam.DEFAULT_TIME, TimeUnit.SECONDS);
        cycleTime = new Histogram(reservoir);
    }

    public Histogram getCycleTime() {
        return cycleTime;
    }

    public void setCycleTime(Histogram cycleTime) {
        this.cycleTime = cycleTime;
    }
}
