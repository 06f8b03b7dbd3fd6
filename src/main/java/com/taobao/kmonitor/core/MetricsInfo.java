/*
 * Immutable name and description; MetricsValue's name-only constructor fills both with the metric
 * name.
 */
package com.taobao.kmonitor.core;

/**
 * 指标信息：名称与描述
 */
public class MetricsInfo {
    
    private final String name;
    
    private final String description;
    
    public MetricsInfo(String name, String description) {
        this.name = name;
        this.description = description;
    }
    
    public String name() {
        return name;
    }
    
    public String description() {
        return description;
    }
}
