package com.yy.aomi.sdk.process;

/**
 * Process snapshot returned by ProcessInfoCollector and handed to each Reporter.
 */
public class ProcessInfo {
}
