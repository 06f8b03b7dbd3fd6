/*
 * Picks which metric implementation MetricsFactory builds for a registered name.
 */
package com.taobao.kmonitor;

/**
 * 指标类型，每种类型对应metric包中的一个指标实现
 */
public enum MetricType {
    
    GAUGE,
    
    QPS,
    
    RAW
}
