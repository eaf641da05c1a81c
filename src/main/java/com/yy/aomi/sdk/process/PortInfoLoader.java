/*
 * Keeps a process-wide registry of port gauges in static copy-on-write collections, so it can be
 * written and read from any thread without locking. addPortInfo wraps a bare port number in a
 * gauge and skips ports it has already wrapped. addPortInfoGauge appends any gauge as given.
 */
package com.yy.aomi.sdk.process;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class PortInfoLoader {

    private static final List<PortInfoGauge> portInfoGaugeList = new CopyOnWriteArrayList<>();

    /**
     * Holds only the ports wrapped by addPortInfo; gauges added through addPortInfoGauge are not
     * recorded here, so their ports are never deduplicated.
     */
    private static final Set<Integer> portInfoList = new CopyOnWriteArraySet<>();

    /**
     * Calls getPort on each gauge at read time and returns a new list in insertion order, so later
     * changes to the registry do not affect a list already returned.
     */
    public static List<Integer> getGaugePortList() {
        List<Integer> list = new ArrayList<>();
        for (PortInfoGauge portInfoGauge : portInfoGaugeList) {
            list.add(portInfoGauge.getPort());
        }
        return list;
    }


    public static void addPortInfo(int port) {
        if (!portInfoList.contains(port)) {
            portInfoGaugeList.add(new PortInfoGauge() {
                @Override
                public int getPort() {
                    return port;
                }
            });
            portInfoList.add(port);
        }
    }

    public static void addPortInfoGauge(PortInfoGauge portInfoGauge){
        portInfoGaugeList.add(portInfoGauge);
    }

    public static boolean isExistGaugeListenerPorts(){
        return !portInfoGaugeList.isEmpty();
    }


    public interface PortInfoGauge {
        int getPort();
    }

}
