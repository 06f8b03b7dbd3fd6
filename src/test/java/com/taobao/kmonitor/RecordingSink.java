/*
 * A metrics sink that appends each record it is given to its own list and, on init, publishes that
 * list in a static map under the configured label, so tests can read what a named sink received.
 */
package com.taobao.kmonitor;

import com.taobao.kmonitor.core.MetricsRecord;
import com.taobao.kmonitor.core.MetricsSink;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.configuration.SubsetConfiguration;

/**
 * A sink that keeps what it receives, under the value of its "label" key.
 */
public class RecordingSink implements MetricsSink {
    
    /**
     * Shared by all instances; a second sink initialised with the same label replaces the earlier
     * list, and ConcurrentHashMap throws on a null label.
     */
    static final Map<String, List<MetricsRecord>> RECEIVED = new ConcurrentHashMap<String, List<MetricsRecord>>();
    
    /**
     * Copy-on-write so a test can iterate the list while the metrics thread is still adding
     * records.
     */
    private final List<MetricsRecord> records = new CopyOnWriteArrayList<MetricsRecord>();
    
    @Override
    public void init(SubsetConfiguration conf) {
        RECEIVED.put(conf.getString("label"), records);
    }
    
    @Override
    public void putMetrics(MetricsRecord record) {
        records.add(record);
    }
    
    @Override
    public void flush() {
    }
    
    @Override
    public void close() {
    }
}
