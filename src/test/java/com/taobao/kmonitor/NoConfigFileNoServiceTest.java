/*
 * Starts the factory with no service name set, checks that it reports itself started, then adds a
 * system tag, gets a monitor, registers and reports a gauge; the test passes only if none of these
 * calls throws.
 */
package com.taobao.kmonitor;

import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

/**
 * Without a service name: started, but disabled.
 */
public class NoConfigFileNoServiceTest {
    
    @Test
    public void startsDisabledWithoutServiceName() {
        KMonitorFactory.start();
        try {
            assertTrue(KMonitorFactory.isStarted());
            KMonitorFactory.addSystemTags(new ImmutableMetricTags(Collections.singletonMap("role", "db")));
            KMonitor monitor = KMonitorFactory.getKMonitor("idle");
            monitor.register("calls", MetricType.GAUGE);
            monitor.report("calls", 1);
        } finally {
            // Stopping in finally leaves the factory stopped for the next test, even if an
            // assertion fails.
            KMonitorFactory.stop();
        }
    }
}
