package com.taobao.kmonitor.core;

import com.taobao.kmonitor.PriorityType;

import java.util.List;

/**
 * MetricsSystem calls getMetrics on each due tick with that tick's priorities and all always true.
 */
public interface MetricsSource {
    
    /**
     * Get the name of the metrics source
     * 
     * @return the name of the metrics source
     */
    String name();
    
    /**
     * Get metrics from the metrics source
     * 
     * @param priorities the priority list to collector
     * @param collector the metrics collector that the metrics are added to
     * @param all flag to get all vs changed
     */
    void getMetrics(List<PriorityType> priorities, MetricsCollector collector, boolean all);
}
