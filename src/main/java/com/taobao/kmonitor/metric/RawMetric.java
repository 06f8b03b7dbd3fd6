/*
 * Buffers every reading and, on snapshot, writes each one as its own record under the same name in
 * arrival order, then empties the buffer.
 */
package com.taobao.kmonitor.metric;

import com.taobao.kmonitor.core.MetricsInfo;
import com.taobao.kmonitor.core.MetricsRecordBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * 原生指标
 *
 */
public class RawMetric extends MutableMetric implements Metric {
    
    private final MetricsInfo info;
    
    private volatile List<Double> values;
    
    public RawMetric(String metricName){
        this.info = new MetricsInfo(metricName, metricName);

        values = new ArrayList<Double>();
        clearChanged();
    }

    @Override
    public synchronized void update(double value) {
        values.add(value);
        setChanged();
    }

    @Override
    public synchronized void snapshot(MetricsRecordBuilder builder, boolean all) {
        // The all flag is ignored: with no new readings nothing is written, since the buffer was
        // emptied at the last snapshot.
        if (changed()) {
            for(double value : values){
                builder.addMetric(info, value);
            }
            values.clear();
            clearChanged();
        }
    }

}
