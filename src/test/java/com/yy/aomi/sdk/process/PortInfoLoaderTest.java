package com.yy.aomi.sdk.process;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PortInfoLoaderTest {

    @Test
    void keepsEachPortOnceAndAddedGauges() {
        assertFalse(PortInfoLoader.isExistGaugeListenerPorts());
        PortInfoLoader.addPortInfo(8080);
        PortInfoLoader.addPortInfo(8080);
        PortInfoLoader.addPortInfo(9090);
        PortInfoLoader.addPortInfoGauge(() -> 7000);
        assertTrue(PortInfoLoader.isExistGaugeListenerPorts());
        assertEquals(Arrays.asList(8080, 9090, 7000), PortInfoLoader.getGaugePortList());
    }
}
