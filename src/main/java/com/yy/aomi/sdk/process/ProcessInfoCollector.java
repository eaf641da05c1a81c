/*
 * Supplies the process snapshot that each periodic report sends out.
 */
package com.yy.aomi.sdk.process;

public interface ProcessInfoCollector {

    ProcessInfo getInfo();
}
