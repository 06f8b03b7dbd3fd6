/*
 * Accumulates record builders during one sampling pass and turns them into records on demand.
 * MetricsSystem clears it before each pass, sources add builders through addRecord, and getRecords
 * reads them out.
 */
package com.taobao.kmonitor.core;

import com.google.common.collect.Lists;
import com.taobao.kmonitor.statistic.MetricsStatistic;

import java.util.List;

public class MetricsCollector {
    
    private MetricsStatistic statistic;
    
    private List<MetricsRecordBuilder> recordBuilders = Lists.newArrayList();
    
    public MetricsCollector() {
        
        statistic = new MetricsStatistic();
    }
    
    public MetricsRecordBuilder addRecord(MetricsInfo info) {
        
        MetricsRecordBuilder builder = new MetricsRecordBuilder(info);
        recordBuilders.add(builder);
        
        return builder;
    }
    
    /**
     * The description is derived from the name, e.g. "qps" becomes "qps record".
     */
    public MetricsRecordBuilder addRecord(String name) {
        
        return addRecord(new MetricsInfo(name, name + " record"));
        
    }
    
    public int size() {
        return recordBuilders.size();
    }
    
    void clear() {
        recordBuilders.clear();
    }
    
    /**
     * Each call builds fresh MetricsRecord objects from the current builders, which stay in place
     * until clear().
     */
    public List<MetricsRecord> getRecords() {
        
        List<MetricsRecord> recs = Lists.newArrayList();
        for (MetricsRecordBuilder builder : recordBuilders) {
            recs.add(builder.getRecord());
        }
        
        return recs;
    }
}
