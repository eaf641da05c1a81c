/*
 * Shared histogram settings; InvokeStatModel uses DEFAULT_TIME as its sliding window in seconds.
 */
package com.yy.aomi.sdk.model;

public class HistogramParam {
    public static final int DEFAULT_SIZE = 1028;
    public static final double DEFAULT_ALPHA = 0.3;
    public static final int DEFAULT_TIME = 20;
}
