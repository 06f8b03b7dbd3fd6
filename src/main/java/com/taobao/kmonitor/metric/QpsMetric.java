/*
 * Adds up counts between snapshots and reports them as a rate: the accumulated total divided by
 * the time since the last reported sample, scaled by 1000. update and snapshot share the instance
 * lock.
 */
package com.taobao.kmonitor.metric;

import com.taobao.kmonitor.common.SystemUtils;
import com.taobao.kmonitor.core.MetricsInfo;
import com.taobao.kmonitor.core.MetricsRecordBuilder;

public class QpsMetric extends MutableMetric implements Metric{
    
    /**
     * QPS统计信息
     */
    private final MetricsInfo info;
    
    /**
     * 当前计数
     */
    private volatile double value;
    /**
     * 最近一次采样时间
     */
    private long lastSampleTime;
    
    public QpsMetric(String metricName) {
        this.info = new MetricsInfo(metricName, metricName);
        value = 0;
        lastSampleTime = SystemUtils.now();
        clearChanged();
    }

    @Override
    public synchronized void update(double value) {
        this.value += value;
        setChanged();
    }
    
    
    @Override
    public synchronized void snapshot(MetricsRecordBuilder builder, boolean all) {
        if (all || changed()) {
            long sampleTime = SystemUtils.now();
            // lastSampleTime moves only when a rate is written, so the divisor spans everything
            // since the previous report.
            long diff = sampleTime - lastSampleTime;
            // A zero or backwards clock difference writes nothing and keeps the total for the next
            // snapshot.
            if(diff <= 0){
                return;
            }
            // Example: 500 counted over a diff of 2000 gives 500 / 2000 * 1000 = 250.
            builder.addMetric(info, value / diff * 1000);
            value = 0;
            lastSampleTime = sampleTime;
            clearChanged();
        }
    }

}
