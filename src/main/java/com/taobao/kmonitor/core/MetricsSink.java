/*
 * Output contract: sinks are initialized from a configuration subset, fed records, flushed and
 * closed.
 */
package com.taobao.kmonitor.core;

import org.apache.commons.configuration.SubsetConfiguration;

public interface MetricsSink {
    
    void init(SubsetConfiguration conf);
    
    void putMetrics(MetricsRecord record);
    
    void flush();
    
    void close();
}
