/*
 * Exercises KMonitor through the factory, sampling with TestSupport.sample at a chosen tick
 * instead of waiting for the timer, and checks the names, values and tags of the resulting
 * records. It covers monitor reuse by name, registration conflicts and unregister, tag merging and
 * recycling of one tag set, which priorities are due at ticks 1, 5 and 60, gauge statistics per
 * interval, global tags changed at run time, and the per-metric tag-set counts of
 * MetricsStatistic. Names carry the test_service prefix, and records carry the file's global tags
 * idc=hz and app=demo unless a test changes them.
 */
package com.taobao.kmonitor;

import static com.taobao.kmonitor.TestSupport.sample;
import static com.taobao.kmonitor.TestSupport.tags;
import static com.taobao.kmonitor.TestSupport.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.taobao.kmonitor.core.MetricsRecord;
import com.taobao.kmonitor.core.MetricsTags;
import com.taobao.kmonitor.core.MetricsValue;
import com.taobao.kmonitor.statistic.MetricsStatistic;
import com.taobao.kmonitor.tool.NetWorkUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Monitors of the factory, sampled as the timer samples them.
 */
public class KMonitorTest {
    
    /**
     * A single-entry tag set: tagSet("api", "get") gives {api=get}.
     */
    private static MetricsTags tagSet(String key, String value) {
        return new ImmutableMetricTags(Collections.singletonMap(key, value));
    }
    
    @Test
    public void monitorsAreKeptByName() {
        KMonitor monitor = KMonitorFactory.getKMonitor("named");
        // A second lookup by the same name returns the very same instance, which the factory also
        // lists.
        assertSame(monitor, KMonitorFactory.getKMonitor("named"));
        assertTrue(KMonitorFactory.getKmonitors().contains(monitor));
    }
    
    @Test
    public void registersAndUnregistersMetrics() {
        KMonitor monitor = KMonitorFactory.getKMonitor("register");
        assertTrue(monitor.register("requests", MetricType.QPS));
        // Registering the same name and type again succeeds, but the same name with another type
        // is refused with false.
        assertTrue(monitor.register("requests", MetricType.QPS));
        assertFalse(monitor.register("requests", MetricType.GAUGE));
        assertTrue(monitor.register("latency", MetricType.GAUGE, PriorityType.PRECISE));
        monitor.report("latency", 3);
        // A gauge with one value, 3, samples its mean 3.0 as the only value, under the prefixed
        // name.
        assertEquals(Collections.singletonMap("test_service.latency", (Object) 3.0), values(sample(monitor, 1)));
        
        monitor.unregister("latency");
        monitor.report("latency", 4);
        // After unregister, reports to the name are dropped, so even tick 60 yields no records.
        assertTrue(sample(monitor, 60).isEmpty());
    }
    
    @Test
    public void reportAddsTagsAndRecycleDropsATagSet() {
        KMonitor monitor = KMonitorFactory.getKMonitor("report");
        monitor.register("hits", MetricType.RAW, PriorityType.PRECISE);
        monitor.report("hits", tagSet("api", "get"), 1);
        monitor.report("hits", tagSet("api", "put"), 2);
        // misses was never registered, so its report adds no record; the two tag sets of hits give
        // two.
        monitor.report("misses", 1);
        List<MetricsRecord> records = sample(monitor, 1);
        assertEquals(2, records.size());
        // Expected tags: the reported api tag, the local host name, service and tenant names, and
        // the file's global tags.
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("api", "put");
        expected.put(MetricsTags.HOSTNAME, NetWorkUtil.getCacheLocalHostName());
        expected.put("kmon_service_name", "test_service");
        expected.put("kmon_tenant_name", "test_tenant");
        expected.put("idc", "hz");
        expected.put("app", "demo");
        Map<String, String> tags = tags(records.get(0));
        // Record order is not fixed, so whichever record carries api=put is compared.
        assertEquals(expected, tags.get("api").equals("put") ? tags : tags(records.get(1)));
        
        // recycle drops the put tag set, so after the next report only the get record is sampled.
        monitor.recycle("hits", tagSet("api", "put"));
        monitor.report("hits", tagSet("api", "get"), 3);
        records = sample(monitor, 1);
        assertEquals(1, records.size());
        assertEquals("get", tags(records.get(0)).get("api"));
    }
    
    @Test
    public void eachTickSamplesTheDuePriorities() throws Exception {
        KMonitor monitor = KMonitorFactory.getKMonitor("sample");
        monitor.register("latency", MetricType.GAUGE, PriorityType.PRECISE);
        monitor.register("requests", MetricType.QPS, PriorityType.PRECISE);
        monitor.register("sizes", MetricType.RAW, PriorityType.PRECISE);
        monitor.register("usual", MetricType.GAUGE);
        monitor.register("slow", MetricType.GAUGE, PriorityType.TRIVIAL);
        // Taken before the reports, so elapsed is at least the span the QPS metric measures over.
        long begin = System.currentTimeMillis();
        monitor.report("requests", 50);
        for (double value : new double[] {10, 20, 30}) {
            monitor.report("latency", value);
        }
        monitor.report("sizes", 1.5);
        monitor.report("sizes", 2.5);
        monitor.report("usual", 8);
        monitor.report("slow", 7);
        // Sleeps 500 ms so the elapsed time is long enough to bound the rate.
        Thread.sleep(500);
        
        // Tick 1 samples only the PRECISE names, so usual and slow are absent here.
        List<MetricsRecord> records = sample(monitor, 1);
        double elapsed = System.currentTimeMillis() - begin;
        Map<String, Object> values = values(records);
        assertEquals(new HashSet<String>(Arrays.asList("test_service.latency", "test_service.requests", "test_service.sizes")),
                values.keySet());
        // Mean of 10, 20 and 30 is 20.
        assertEquals(20.0, values.get("test_service.latency"));
        double rate = (Double) values.get("test_service.requests");
        // elapsed is a double, so 50 * 1000 / elapsed divides in floating point: with elapsed 520
        // ms the floor is about 96.2. The cap of 100 allows 50 requests over at least the 500 ms
        // slept.
        assertTrue("qps " + rate, rate <= 100 && rate >= 50 * 1000 / elapsed);
        List<Object> sizes = new ArrayList<Object>();
        // A RAW metric keeps each reported value, so values are gathered across all records in the
        // order reported.
        for (MetricsRecord record : records) {
            for (MetricsValue value : record.metrics()) {
                if (value.name().equals("test_service.sizes")) {
                    sizes.add(value.value());
                }
            }
        }
        assertEquals(Arrays.<Object>asList(1.5, 2.5), sizes);
        
        // the default priority of the file, CRITICAL, is due every 5th tick; TRIVIAL every 60th
        // (the QPS metric gives its rate, 0 now, on every tick)
        values = values(sample(monitor, 5));
        // At tick 5 the default priority is due, so usual gives its value 8.0.
        assertEquals(8.0, values.get("test_service.usual"));
        assertFalse(values.containsKey("test_service.slow"));
        // Tick 60 makes TRIVIAL due, so slow gives its value 7.0.
        assertEquals(7.0, values(sample(monitor, 60)).get("test_service.slow"));
    }
    
    @Test
    public void gaugeStatisticsFollowTheFlags() {
        KMonitor monitor = KMonitorFactory.getKMonitor("gauge");
        monitor.register("rt", MetricType.GAUGE, StatisticsType.MIN | StatisticsType.MAX | StatisticsType.PERCENTILE_75
                | StatisticsType.PERCENTILE_95 | StatisticsType.PERCENTILE_99 | StatisticsType.SUM, PriorityType.PRECISE);
        monitor.register("low", MetricType.GAUGE, StatisticsType.MIN, PriorityType.PRECISE);
        // Values 1 to 100 give mean 50.5, sum 5050, min 1 and max 100; percentiles are only
        // checked within 2 of their rank.
        for (int value = 1; value <= 100; value++) {
            monitor.report("rt", value);
        }
        monitor.report("low", 3);
        monitor.report("low", 9);
        Map<String, Object> values = values(sample(monitor, 1));
        assertEquals(50.5, values.get("test_service.rt"));
        assertEquals(1.0, values.get("test_service.rt.min"));
        assertEquals(100.0, values.get("test_service.rt.max"));
        assertEquals(5050.0, values.get("test_service.rt.sum"));
        assertEquals(75, (Double) values.get("test_service.rt.p75"), 2);
        assertEquals(95, (Double) values.get("test_service.rt.p95"), 2);
        assertEquals(99, (Double) values.get("test_service.rt.p99"), 2);
        // low gets 3 and 9: its base value is the mean 6.0, and only the min statistic is added.
        assertEquals(6.0, values.get("test_service.low"));
        assertEquals(3.0, values.get("test_service.low.min"));
        // Nine values: rt gives base plus min, max, sum, p75, p95 and p99 (seven), and low gives
        // base plus min (two).
        assertEquals(9, values.size());
        
        // min and max start over in the next interval, and an interval with no values writes nothing
        monitor.report("rt", 500);
        monitor.report("rt", 700);
        values = values(sample(monitor, 1));
        // Mean of 500 and 700 is 600, and min, max and sum cover only this interval.
        assertEquals(600.0, values.get("test_service.rt"));
        assertEquals(500.0, values.get("test_service.rt.min"));
        assertEquals(700.0, values.get("test_service.rt.max"));
        assertEquals(1200.0, values.get("test_service.rt.sum"));
        // No reports since the last sample, so the gauge writes nothing at all.
        assertTrue(values(sample(monitor, 1)).isEmpty());
    }
    
    @Test
    public void globalTagsChangeAtRunTime() {
        // Global tags are factory-wide and shared by every monitor; the finally block restores
        // idc=hz and drops zone so that other tests still see the file's tags.
        KMonitorFactory.addGlobalTags(tagSet("zone", "z1"));
        // Only the key is expected to count for removal, so the empty value still removes idc.
        KMonitorFactory.delGlobalTags(tagSet("idc", ""));
        try {
            Map<String, String> expected = new HashMap<String, String>();
            expected.put("zone", "z1");
            expected.put("app", "demo");
            assertEquals(expected, KMonitorFactory.getGlobalTags().getUnmodifiableTags());
            KMonitor monitor = KMonitorFactory.getKMonitor("global");
            monitor.register("count", MetricType.GAUGE, PriorityType.PRECISE);
            monitor.report("count", 1);
            // A monitor fetched after the change carries zone and app and no longer idc.
            Map<String, String> tags = tags(sample(monitor, 1).get(0));
            assertEquals("z1", tags.get("zone"));
            assertEquals("demo", tags.get("app"));
            assertFalse(tags.containsKey("idc"));
        } finally {
            KMonitorFactory.addGlobalTags(tagSet("idc", "hz"));
            KMonitorFactory.delGlobalTags(tagSet("zone", ""));
        }
    }
    
    @Test
    public void statisticCountsTheTagSetsOfEachMetric() {
        KMonitor monitor = KMonitorFactory.getKMonitor("stat");
        // No priority is needed, since the statistic counts tag sets rather than sampling values.
        monitor.register("calls", MetricType.RAW);
        monitor.report("calls", tagSet("api", "a"), 1);
        monitor.report("calls", tagSet("api", "b"), 1);
        List<MetricsRecord> records = new ArrayList<MetricsRecord>();
        // The result holds one record whose values count tag sets per metric across all monitors
        // the factory holds, including those of other tests.
        new MetricsStatistic().record(records);
        assertEquals(1, records.size());
        Map<String, Object> values = values(records);
        // Two tag sets, api=a and api=b, give this metric a count of 2; removing it leaves only
        // the other metrics' counts.
        assertEquals(2, values.remove("kmstatistic.test_service.stat.test_service.calls.dimension"));
        // Starts from this metric's 2 and adds every other metric's count; with other counts of 1
        // and 3 the total entry would have to be 6.
        int total = 2;
        // Removed before the loop, so the total entry is not added into itself.
        Object reported = values.remove("kmstatistic.test_service.total.dimension");
        for (Object value : values.values()) {
            total += (Integer) value;
        }
        assertEquals(total, reported);
    }
}
