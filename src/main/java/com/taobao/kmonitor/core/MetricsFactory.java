/*
 * Maps a MetricType to a new metric instance named metricName; only GAUGE uses the statistics
 * flags, which QPS and RAW ignore.
 */
package com.taobao.kmonitor.core;

import com.taobao.kmonitor.MetricType;
import com.taobao.kmonitor.metric.GaugeMetric;
import com.taobao.kmonitor.metric.Metric;
import com.taobao.kmonitor.metric.QpsMetric;
import com.taobao.kmonitor.metric.RawMetric;

/**
 * 按指标类型创建指标
 */
public class MetricsFactory {
    
    public static Metric createMetric(String metricName, MetricType metricType, int statisticsType) {
        switch (metricType) {
            case GAUGE:
                return new GaugeMetric(metricName, statisticsType);
            case QPS:
                return new QpsMetric(metricName);
            case RAW:
                return new RawMetric(metricName);
            // The three current constants all return above; a constant added to MetricType without
            // its own case falls through to null here.
            default:
                return null;
        }
    }
}
