/*
 * Switches system metrics on, adds system tags before and after start, and samples the system
 * monitor for a few seconds to collect the names of records that carry values and the expected
 * tags. One test expects exactly the cpu and load groups with role and service tags, and no record
 * with the deleted rack tag. The other points the script at a missing file and expects the factory
 * to start but report nothing.
 */
package com.taobao.kmonitor;

import static com.taobao.kmonitor.TestSupport.sample;
import static com.taobao.kmonitor.TestSupport.tags;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taobao.kmonitor.common.Constants;
import com.taobao.kmonitor.core.MetricsRecord;
import com.taobao.kmonitor.impl.KMonitorConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/**
 * The figures of stubs/tsar.pl, reported through system_kmonitor every second (the file
 * switches cpu and load on, mem, disk and net off).
 */
public class SystemMetricsTest {
    
    /** The names of the records with values from the system monitor, over the milliseconds given. */
    private static Set<String> sampleFor(long millis, Map<String, String> tags) throws InterruptedException {
        Set<String> names = new HashSet<String>();
        KMonitor monitor = KMonitorFactory.getKMonitor(Constants.SYSTEM_KMONITOR_NAME);
        // Polls every 200 ms until the deadline and keeps the union of names, so a group counts if
        // it appears in any sample.
        for (long deadline = System.currentTimeMillis() + millis; System.currentTimeMillis() < deadline;) {
            Thread.sleep(200);
            // Each poll samples at tick 60 through the same path the timer uses.
            for (MetricsRecord record : sample(monitor, 60)) {
                // Records without values are skipped; an empty tag map matches every record.
                if (!record.metrics().isEmpty() && tags(record).entrySet().containsAll(tags.entrySet())) {
                    names.add(record.name());
                }
            }
        }
        return names;
    }
    
    @After
    public void stop() {
        // Runs after each test so each test starts the factory from scratch.
        KMonitorFactory.stop();
    }
    
    @Test
    public void reportsTheGroupsSwitchedOnWithTheSystemTags() throws Exception {
        KMonitorConfig.enableSystemMetrics();
        // Added before start, so the tag must be in place from the first report.
        KMonitorFactory.addSystemTags(new ImmutableMetricTags(Collections.singletonMap("role", "db")));
        KMonitorFactory.start();
        KMonitorFactory.addSystemTags(new ImmutableMetricTags(Collections.singletonMap("rack", "r1")));
        // Deleted with an empty value; the test expects that to remove the tag added just before.
        KMonitorFactory.delSystemTags(new ImmutableMetricTags(Collections.singletonMap("rack", "")));
        
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("role", "db");
        expected.put("kmon_service_name", "test_service");
        Set<String> names = sampleFor(4000, expected);
        assertEquals(new HashSet<String>(Arrays.asList("test_service.cpu", "test_service.load1", "test_service.load5",
                "test_service.load15")), names);
        expected.put("rack", "r1");
        // The rack tag must appear on no record once deleted.
        assertTrue(sampleFor(1500, expected).isEmpty());
    }
    
    @Test
    public void aFailingScriptReportsNothing() throws Exception {
        KMonitorConfig.enableSystemMetrics();
        KMonitorConfig.setSystemAlimonitorTsarScript("missing-tsar.pl");
        try {
            KMonitorFactory.start();
            assertTrue(KMonitorFactory.isStarted());
            assertTrue(sampleFor(2500, new HashMap<String, String>()).isEmpty());
        } finally {
            // Reset in finally so later tests run the default script.
            KMonitorConfig.setSystemAlimonitorTsarScript(null);
        }
    }
}
