package com.taobao.kmonitor.core;

import java.util.List;

/**
 * Fixed except for service. The tag and metric lists are held as passed, not copied, so later
 * changes made through the builder still show here.
 */
public class MetricsRecord {
    
    private final long timestamp;
    
    private final MetricsInfo info;
    
    private final List<MetricsTag> tags;
    
    private final List<MetricsValue> metrics;
    
    /**
     * service
     */
    private String service;
    
    /**
     * 构造指标集合
     * 
     * @param timestamp 保存时间
     * @param info 指标信息
     * @param tags 标签集合
     * @param metrics 指标数据集合
     */
    public MetricsRecord(MetricsInfo info, long timestamp, List<MetricsTag> tags, List<MetricsValue> metrics) {
        // As set by MetricsRecordBuilder, these are milliseconds since the epoch, taken when the
        // builder was created.
        this.timestamp = timestamp;
        this.info = info;
        this.tags = tags;
        this.metrics = metrics;
    }
    
    public void setService(String service) {
        this.service = service;
    }
    
    public String getService() {
        return this.service;
    }
    
    /**
     * Get the timestamp of the metrics
     * 
     * @return the timestamp
     */
    public long timestamp() {
        return timestamp;
    }
    
    public String name() {
        return info.name();
    }
    
    MetricsInfo info() {
        return info;
    }
    
    public String description() {
        return info.description();
    }
    
    /**
     * Get the tags of the metrics.
     * 
     * @return the tags
     */
    public List<MetricsTag> tags() {
        return tags;
    }
    
    /**
     * Get metric values of the metrics
     * 
     * @return the metric values
     */
    public List<MetricsValue> metrics() {
        return metrics;
    }
    
}
