/*
 * One Tracer instance shared by the whole process, reached through getTracer.
 */
package com.yy.aomi.sdk.core;

public class TracerHolder {

    private static final Tracer tracer = new Tracer();


    public static Tracer getTracer() {
        return tracer;
    }
}
