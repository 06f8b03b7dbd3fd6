/*
 * Contract for a named metric client: metrics are registered by name with a type, optional
 * statistics flags and a priority, then reported with optional tags, recycled per tag set and
 * unregistered. Being a MetricsSource, a monitor can also be polled for records.
 */
package com.taobao.kmonitor;

import com.taobao.kmonitor.core.MetricsSource;
import com.taobao.kmonitor.core.MetricsTags;

/**
 * kmonitor接口，支持注册、上报、销毁
 */
public interface KMonitor extends MetricsSource {
    
    boolean register(String metricName, MetricType metricType);
    
    boolean register(String metricName, MetricType metricType, PriorityType priority);
    
    boolean register(String metricName, MetricType metricType, int statisticsType);
    
    boolean register(String metricName, MetricType metricType, int statisticsType, PriorityType priority);
    
    void report(String metricName, double value);
    
    void report(String metricName, MetricsTags metricsTags, double value);
    
    void recycle(String metricName, MetricsTags metricsTags);
    
    void unregister(String metricName);
}
