/*
 * Reports host and JVM resource figures as a procInfo map of strings: CPU count, physical memory,
 * system and process CPU load, and heap use. The figures come from the operating system MXBean and
 * Runtime each time toMap is called.
 */
package com.yy.aomi.sdk.model;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class MachineInfoMonitorable implements Monitorable {
    //静态不会被序列化
    protected static OperatingSystemMXBean osmxb = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    public static final String MACHINE_INFO_KEY = "process.machine.info";
    private static final DecimalFormat formatDouble = new DecimalFormat("0.####");

    /**
     * Processor count and total physical memory are captured once at class load; usage figures are
     * read fresh on each call.
     */
    private final static long systemCpuSize = osmxb.getAvailableProcessors();
    private final static long systemMemSize = osmxb.getTotalPhysicalMemorySize();

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> procInfo = new HashMap<String, Object>();
        procInfo.put("systemCpuSize", getSystemCpuSize() + "");
        procInfo.put("systemMemSize", getSystemMemSize() + "");
        procInfo.put("systemMemUsage", getSystemMemUsage() + "");
        // CPU loads are fractions shown with at most four decimals, so 0.123456 becomes 0.1235.
        // The MXBean gives a negative value when a load is unavailable.
        procInfo.put("systemCpuUsage", formatDouble.format(getSystemCpuUsage()));
        procInfo.put("processMemSize", getProcessMemSize() + "");
        procInfo.put("processMemUsage", getProcessMemUsage() + "");
        procInfo.put("processCpuUsage", formatDouble.format(getProcessCpuUsage()));
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("procInfo", procInfo);
        return map;
    }

    public static long getSystemCpuSize() {
        return systemCpuSize;
    }

    public static long getSystemMemSize() {
        return systemMemSize;
    }

    public long getSystemMemUsage() {
        return systemMemSize - osmxb.getFreePhysicalMemorySize();
    }

    public double getSystemCpuUsage() {
        return (float) osmxb.getSystemCpuLoad();
    }

    /**
     * maxMemory is the heap ceiling. Usage is committed heap minus its free part, both in bytes.
     */
    public long getProcessMemSize() {
        return Runtime.getRuntime().maxMemory();
    }

    public long getProcessMemUsage() {
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    public double getProcessCpuUsage() {
        return (float) osmxb.getProcessCpuLoad();
    }
}
