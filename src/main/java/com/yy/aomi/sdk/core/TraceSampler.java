/*
 * A callback that TraceSamplerHolder hands each trace ended while running.
 */
package com.yy.aomi.sdk.core;

public interface TraceSampler {

    void sample(Trace trace);

}
