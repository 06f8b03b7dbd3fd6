/*
 * Mutable accumulator for one record: a source sets tags, service and metric values on it, and
 * getRecord wraps them into a MetricsRecord.
 */
package com.taobao.kmonitor.core;

import com.google.common.collect.Lists;

import java.util.List;

public class MetricsRecordBuilder {
    
    /**
     * Set at construction, so a record is stamped when its builder is created, not when getRecord
     * runs.
     */
    private long timestamp;
    
    private MetricsInfo info;
    
    private List<MetricsValue> metrics;
    
    private List<MetricsTag> tags;
    
    private String service;
    
    /**
     * 构造函数
     */
    public MetricsRecordBuilder() {
    }
    
    /**
     * 构造函数
     * 
     * @param info 指标信息
     */
    public MetricsRecordBuilder(MetricsInfo info) {
        // Only this constructor creates the lists; after the no-argument constructor they are
        // null.
        this.timestamp = System.currentTimeMillis();
        this.info = info;
        metrics = Lists.newArrayList();
        tags = Lists.newArrayList();
    }
    
    public MetricsRecordBuilder setService(String service) {
        this.service = service;
        return this;
    }
    
    public String getService() {
        return this.service;
    }
    
    /**
     * 向MetricsRecordBuilder中添加指标的标签
     * 
     * @param tags 指标数据的标签对象
     * @return
     */
    public MetricsRecordBuilder addTags(MetricsTags tags) {
        // Copies each tag in turn, in the order MetricsTags.getTags() returns them.
        for (MetricsTag tag : tags.getTags()) {
            this.addTag(tag);
        }
        return this;
    }
    
    /**
     * 向MetricsRecordBuilder中添加指标数据针对多个标签的数据
     * 
     * @param tag 指标数据标签
     * @return
     */
    public MetricsRecordBuilder addTag(MetricsTag tag) {
        tags.add(tag);
        return this;
    }
    
    /**
     * Add a metric value to the metrics
     * 
     * @param metricsInfo of the metric
     * @param value of the metric
     * @return self
     */
    public <T> MetricsRecordBuilder addMetric(MetricsInfo metricsInfo, T value) {
        // Values of any type are accepted and appended in call order.
        metrics.add(new MetricsValue(metricsInfo, value));
        return this;
    }
    
    public int tagsSize() {
        return tags.size();
    }
    
    public int metricsSize() {
        return metrics.size();
    }
    
    /**
     * get metricsRecord
     * 
     * @return
     */
    public MetricsRecord getRecord() {
        
        // The record receives these same list objects, so values added to the builder afterwards
        // also appear in the record.
        MetricsRecord record = new MetricsRecord(info, timestamp, tags, metrics);
        record.setService(this.service);
        return record;
    }
}
