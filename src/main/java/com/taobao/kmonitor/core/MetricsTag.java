/*
 * One tag as an immutable name and value; nothing checks either for null, so a null name or value
 * is kept as given.
 */
package com.taobao.kmonitor.core;

/**
 * 一个标签：名称与数值
 */
public class MetricsTag {
    
    private final String name;
    
    private final String value;
    
    public MetricsTag(String name, String value) {
        this.name = name;
        this.value = value;
    }
    
    public String name() {
        return name;
    }
    
    public String value() {
        return value;
    }
}
