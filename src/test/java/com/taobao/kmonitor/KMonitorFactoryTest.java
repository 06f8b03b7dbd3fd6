/*
 * Drives the metrics system end to end. One test adds a recording sink in code next to the file's
 * sink, reports through a monitor created before start and one created after, and polls until both
 * sinks hold both records. The other restarts a stopped MetricsSystem that now has a source and
 * waits for a sample. Both stop what they started in finally blocks, so a failed assertion leaves
 * neither the factory nor a timer running.
 */
package com.taobao.kmonitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taobao.kmonitor.core.MetricsCollector;
import com.taobao.kmonitor.core.MetricsRecord;
import com.taobao.kmonitor.core.MetricsSource;
import com.taobao.kmonitor.core.MetricsSystem;
import com.taobao.kmonitor.impl.KMonitorConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * Start builds the metrics system with the sinks of the file and of addSink, and the
 * timer hands every monitor's records to every sink.
 */
public class KMonitorFactoryTest {
    
    /**
     * Tolerates null, so a sink that has received nothing yet gives an empty set and the poll can
     * run before the first publish.
     */
    private static Set<String> names(List<MetricsRecord> records) {
        Set<String> names = new HashSet<String>();
        if (records != null) {
            for (MetricsRecord record : records) {
                names.add(record.name());
            }
        }
        return names;
    }
    
    @Test
    public void startedSystemPublishesToEverySink() throws Exception {
        Map<String, String> sink = new HashMap<String, String>();
        sink.put("class", RecordingSink.class.getName());
        // The loop reads this sink's records under "code", the name given to addSink, and the
        // file's sink under "file".
        sink.put("label", "code");
        KMonitorConfig.addSink("code", sink);
        // Created and registered before start, to check that monitors existing at start are
        // published too.
        KMonitor before = KMonitorFactory.getKMonitor("before");
        before.register("early", MetricType.GAUGE, PriorityType.PRECISE);
        
        KMonitorFactory.start();
        try {
            assertTrue(KMonitorFactory.isStarted());
            KMonitor after = KMonitorFactory.getKMonitor("after");
            after.register("late", MetricType.GAUGE, PriorityType.PRECISE);
            before.report("early", 1);
            after.report("late", 2);
            
            // Polls every 200 ms for up to 20 s, long enough for the first ticks after start.
            long deadline = System.currentTimeMillis() + 20000;
            boolean received = false;
            while (!received && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
                received = names(RecordingSink.RECEIVED.get("file")).contains("test_service.early")
                        && names(RecordingSink.RECEIVED.get("file")).contains("test_service.late")
                        && names(RecordingSink.RECEIVED.get("code")).containsAll(names(RecordingSink.RECEIVED.get("file")));
            }
            // The message includes everything recorded, to show which sink lacked which record.
            assertTrue("records of both monitors in both sinks: " + RecordingSink.RECEIVED, received);
        } finally {
            KMonitorFactory.stop();
        }
        // Checked after stop, outside the try, so it holds on the normal path.
        assertFalse(KMonitorFactory.isStarted());
    }
    
    @Test
    public void aStoppedSystemTicksAgainWhenStarted() throws Exception {
        final AtomicInteger samples = new AtomicInteger();
        // A fresh MetricsSystem under the factory's system name, driven directly rather than
        // through KMonitorFactory.
        MetricsSystem system = new MetricsSystem(KMonitorConfig.KMONITOR_METRICS_SYSTEM_NAME);
        system.start();
        // Starting and then stopping before any configuration sets up the stopped state that the
        // test restarts from.
        system.stop();
        // Configured after the stop, so the second start runs with the test configuration.
        system.configure(KMonitorConfig.configuration());
        system.registerSource("ticks", "ticks metrics source", new MetricsSource() {
            @Override
            public String name() {
                return "ticks";
            }
            
            @Override
            public void getMetrics(List<PriorityType> priorities, MetricsCollector collector, boolean all) {
                // Counts calls only and adds nothing to the collector.
                samples.incrementAndGet();
            }
        });
        system.start();
        try {
            long deadline = System.currentTimeMillis() + 15000;
            // Waits up to 15 s, since the first sample comes only after the timer's initial delay.
            while (samples.get() == 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
            assertTrue(system.isMonitoring());
            assertTrue("sampled after the restart", samples.get() > 0);
        } finally {
            system.stop();
        }
    }
}
