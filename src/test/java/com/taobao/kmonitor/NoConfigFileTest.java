/*
 * Sets the service name and sink address in code before starting the factory, then reads back that
 * no file was loaded, debug is off, system metrics are on and the factory is started. Reports a
 * PRECISE QPS metric, waits for it on a local Flume thrift source, and checks the body tag, the
 * service header and that no tenant header is sent.
 */
package com.taobao.kmonitor;

import static com.taobao.kmonitor.TestSupport.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.taobao.kmonitor.TestSupport.FlumeSource;
import com.taobao.kmonitor.impl.KMonitorConfig;

import org.apache.flume.Event;
import org.junit.Test;

/**
 * Without kmonitor.properties: configured in code, no tenant, the internal
 * FlumeSink at the sink address.
 */
public class NoConfigFileTest {
    
    @Test
    public void configuredInCodeSendsToTheSinkAddress() throws Exception {
        // The source binds this port and the sink address points at it, so events reach the test's
        // own source.
        int port = TestSupport.freePort();
        FlumeSource source = new FlumeSource(port);
        // Both settings are made before start so that start sees them.
        KMonitorConfig.setKMonitorServiceName("code_service");
        KMonitorConfig.setSinkAddress("localhost:" + port);
        try {
            KMonitorFactory.start();
            assertFalse(KMonitorConfig.isFileInited());
            assertFalse(KMonitorConfig.debugOpen());
            assertTrue(KMonitorConfig.isSystemMetricsEnabled());
            assertTrue(KMonitorFactory.isStarted());
            KMonitor monitor = KMonitorFactory.getKMonitor("code");
            monitor.register("jobs", MetricType.QPS, PriorityType.PRECISE);
            monitor.report("jobs", 3);
            // The trailing space in the prefix matches only the metric named exactly
            // "code_service.jobs"; 25 seconds allows for the reporting interval.
            Event event = source.await("code_service.jobs ", 25000);
            assertNotNull(event);
            assertTrue(body(event), body(event).contains("kmon_service_name=code_service"));
            assertEquals("code_service", event.getHeaders().get("service"));
            assertFalse(event.getHeaders().containsKey("tenant"));
        } finally {
            // The factory stops before the source so the sink doesn't lose its endpoint while
            // still running.
            KMonitorFactory.stop();
            source.stop();
        }
    }
}
