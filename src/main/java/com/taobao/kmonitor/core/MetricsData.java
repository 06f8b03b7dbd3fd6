/*
 * Holds one named metric's values per tag set: each distinct MetricsTags gets its own Metric,
 * created on first request and removable on its own. Create, remove and snapshot are serialized on
 * the instance monitor, while unregister only sets a volatile flag that turns later getMetric and
 * removeMetric calls into no-ops.
 */
package com.taobao.kmonitor.core;

import com.taobao.kmonitor.MetricType;
import com.taobao.kmonitor.metric.Metric;
import com.taobao.kmonitor.metric.MutableMetric;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 指标数据，每一个指标数据对应着多组标签
 *
 */
public class MetricsData {
    
    /**
     * 指标名称
     */
    private final String metricName;
    
    /**
     * 指标类型
     */
    private final MetricType metricType;
    
    /**
     * 统计类型
     */
    private final int statisticsType;
    
    /**
     * 标签和对应的数据
     */
    private final Map<MetricsTags, Metric> metricMap = new ConcurrentHashMap<MetricsTags, Metric>();
    
    /**
     * 是否已经反注册
     */
    private volatile boolean unregister = false;
    
    /**
     * 构造函数
     * 
     * @param metricName 指标名
     * @param metricType 指标类型
     * @param statisticsType 统计类型
     */
    public MetricsData(String metricName, MetricType metricType, int statisticsType) {
        this.metricName = metricName;
        this.metricType = metricType;
        this.statisticsType = statisticsType;
    }
    
    /**
     * 获取集合纬度
     * 
     * @return
     */
    public int getMetricsTagsSize() {
        return this.metricMap.size();
    }
    
    /**
     * 映射当前快照，如果all为true，表示需要发送全部数据，否则则仅发送修改过的数据
     * 
     * @param collector
     * @param all
     */
    public synchronized void snapshot(MetricsCollector collector, boolean all) {
        
        // Each tag set becomes its own record named after the metric, carrying the tags and the
        // tags' service; stored metrics must be MutableMetric for the cast below.
        for (MetricsTags tags : metricMap.keySet()) {
            MetricsRecordBuilder builder = collector.addRecord(metricName);
            builder.addTags(tags);
            builder.setService(tags.getService());
            MutableMetric metric = (MutableMetric) this.metricMap.get(tags);
            metric.snapshot(builder, all);
        }
    }
    
    /**
     * 从metricMap获取相应metricsTags对应的metric指标数据对象，如果获取失败则创建之后再返回
     * 
     * @param metricsTags 标签
     * @return 指标
     */
    public synchronized Metric getMetric(MetricsTags metricsTags) {
        
        // 如果已经反注册表明，情况已经进入清理阶段，则直接发放空
        if (this.unregister) {
            return null;
        }
        
        Metric metric = this.metricMap.get(metricsTags);
        if (metric == null) {
            // Created lazily from this data's type and statistics flags; if the factory returns
            // null, nothing is stored and the next call tries again.
            metric = MetricsFactory.createMetric(metricName, this.metricType, this.statisticsType);
            
            if (metric != null) {
                metricMap.put(metricsTags, metric);
            }
        }
        
        return metric;
    }
    
    public synchronized void removeMetric(MetricsTags metricsTags) {
        // 如果已经反注册表明，情况已经进入清理阶段，则直接返回
        if (this.unregister) {
            return;
        }
        // Removing an absent tag set does nothing.
        if (metricMap.containsKey(metricsTags)) {
            metricMap.remove(metricsTags);
        }
    }
    
    public MetricType getMetricType() {
        return this.metricType;
    }
    
    public int getStatisticsType() {
        return this.statisticsType;
    }
    
    /**
     * 反注册
     */
    public void unregister() {
        // Not synchronized and not checked by snapshot; a getMetric call already past its flag
        // check still completes.
        this.unregister = true;
    }
}
