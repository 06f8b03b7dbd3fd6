/*
 * Keeps one monitor's metric registry: a map from metric name to MetricsData plus a
 * MetricsPriority index of names by priority. register and unregister update both under one lock,
 * while lookups, recycling and snapshots read the concurrent map without it. A snapshot walks the
 * requested priorities, resolves each name to its data and lets that data append records to the
 * collector.
 */
package com.taobao.kmonitor.core;

import com.taobao.kmonitor.MetricType;
import com.taobao.kmonitor.PriorityType;
import com.taobao.kmonitor.metric.Metric;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 指标数据管理
 *
 */
public class MetricsManager {
    
    // kMonitor的名字
    private final String kMonitorName;
    
    // 锁
    private Lock lock = new ReentrantLock();
    
    /**
     * Index from priority to metric names; snapshot() only reaches metrics listed here.
     */
    private MetricsPriority metricsPriority;
    
    // 数据存储结构，key为指标名，value为该指标名对应的指标数据
    private final Map<String, MetricsData> metricDataMap = new ConcurrentHashMap<String, MetricsData>();
    
    /**
     * 建立一个指标数据管理者
     * 
     * @param kMonitorName 管理者的名字
     */
    public MetricsManager(String kMonitorName) {
        this.kMonitorName = kMonitorName;
        this.metricsPriority = new MetricsPriority();
    }
    
    /**
     * 获取指标数据的纬度
     * 
     * @return
     */
    public Map<String, Integer> getDimensions() {
        
        // Maps each metric name to its number of live tag sets, e.g. "qps" with two tag
        // combinations gives qps=2; the result is a new map.
        Map<String, Integer> dimensions = new HashMap<String, Integer>();
        
        for (Map.Entry<String, MetricsData> entry : metricDataMap.entrySet()) {
            dimensions.put(entry.getKey(), entry.getValue().getMetricsTagsSize());
        }
        
        return dimensions;
    }
    
    /**
     * Null when the name was never registered or has been unregistered; otherwise the data creates
     * the tag set's metric on demand.
     */
    public Metric getMetric(String metricName, MetricsTags metricsTags) {
        
        MetricsData metricsData = metricDataMap.get(metricName);
        
        if (metricsData != null) {
            return metricsData.getMetric(metricsTags);
        }
        
        return null;
    }
    
    /**
     * Unknown names are ignored; a known name drops only this tag set's metric.
     */
    public void recycle(String metricName, MetricsTags metricsTags) {
        MetricsData metricsData = metricDataMap.get(metricName);
        
        if (metricsData != null) {
            metricsData.removeMetric(metricsTags);
        }
    }
    
    /**
     * 获取当前的指标数据集合状态，保存在collector中，all变量表示是否获取全部或者仅仅获取变化过的数据
     * 
     * @param priorities
     * @param collector
     * @param all
     */
    public void snapshot(List<PriorityType> priorities, MetricsCollector collector, boolean all) {
        // A name listed for a priority but with no data in the map, as after clear(), is skipped.
        for (PriorityType priority : priorities) {
            Collection<String> metrics = this.metricsPriority.getMetricsByPriority(priority);
            if (metrics != null) {
                for (String metric : metrics) {
                    MetricsData metricsData = this.metricDataMap.get(metric);
                    if (metricsData != null) {
                        metricsData.snapshot(collector, all);
                    }
                }
            }
        }
        
    }
    
    /**
     * register metric info
     * 
     * @param metricName
     * @param metricType
     * @return
     */
    public boolean register(String metricName, MetricType metricType, int statisticsType) {
        return register(metricName, metricType, statisticsType, PriorityType.NORMAL);
    }
    
    /**
     * register metric info
     * 
     * @param metricName
     * @param metricType
     * @return
     */
    public boolean register(String metricName, MetricType metricType, int statisticsType, PriorityType priority) {
        
        MetricsData metricsData;
        // Synchronized on the lock object's monitor rather than through Lock.lock(); this makes
        // lookup-or-create plus the priority update one step against other register, unregister
        // and clear calls.
        synchronized (lock) {
            metricsData = metricDataMap.get(metricName);
            if (metricsData == null) {
                metricsData = new MetricsData(metricName, metricType, statisticsType);
                metricDataMap.put(metricName, metricsData);
            }
            // The priority is recorded even when the name already existed with different settings.
            metricsPriority.addMetricsPriority(metricName, priority);
        }
        
        // Existing data is never replaced: registering with MIN (2) after an earlier MIN | MAX (6)
        // keeps 6 and returns false.
        if (metricsData.getMetricType() == metricType && metricsData.getStatisticsType() == statisticsType) {
            return true;
        }
        
        return false;
    }
    
    /**
     * clear all metric data
     */
    public void clear() {
        // Only the data map is cleared; priority entries remain, and snapshot() then skips them.
        synchronized (lock) {
            metricDataMap.clear();
        }
    }
    
    /**
     * 反注册指标
     * 
     * @param metricName 指标名称
     */
    public void unregister(String metricName) {
        synchronized (lock) {
            // Flagging the removed data makes any caller still holding it get null from getMetric
            // and no-op recycles.
            MetricsData metricsData = metricDataMap.remove(metricName);
            if (metricsData != null) {
                metricsData.unregister();
            }
            metricsPriority.removeMetricsPriority(metricName);
        }
    }
}
