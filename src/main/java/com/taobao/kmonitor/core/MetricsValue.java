/*
 * Pairs a MetricsInfo with one sampled value held as Object, so a record can carry non-numeric
 * values; the String and Number constructor reuses the name as the description.
 */
package com.taobao.kmonitor.core;

/**
 * 一个指标数值
 */
public class MetricsValue {
    
    private final MetricsInfo info;
    
    private final Object value;
    
    public MetricsValue(MetricsInfo info, Object value) {
        this.info = info;
        this.value = value;
    }
    
    public MetricsValue(String name, Number value) {
        this(new MetricsInfo(name, name), value);
    }
    
    public String name() {
        return info.name();
    }
    
    public Object value() {
        return value;
    }
}
