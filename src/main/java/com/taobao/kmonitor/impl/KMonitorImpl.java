/*
 * Implements one named monitor on top of a MetricsManager that stores its metrics. Every metric
 * name is prefixed with the current service name before it reaches the manager, so register,
 * report, recycle and unregister must use the same plain name to address the same metric. report
 * and recycle also add hostname, service and tenant tags and merge in the factory's global tags.
 * getMetrics hands a snapshot to whatever collector the metrics system passes in.
 */
package com.taobao.kmonitor.impl;

import com.taobao.kmonitor.ImmutableMetricTags;
import com.taobao.kmonitor.KMonitor;
import com.taobao.kmonitor.KMonitorFactory;
import com.taobao.kmonitor.MetricType;
import com.taobao.kmonitor.PriorityType;
import com.taobao.kmonitor.core.MetricsCollector;
import com.taobao.kmonitor.core.MetricsManager;
import com.taobao.kmonitor.core.MetricsTags;
import com.taobao.kmonitor.metric.Metric;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KMonitorImpl implements KMonitor {

    private static final Log LOG = LogFactory.getLog(KMonitorImpl.class);

    private MetricsManager metricsManager;
    private String kMonitorName;
    
    public KMonitorImpl(String kMonitorName) {
        this.kMonitorName = kMonitorName;
        metricsManager = new MetricsManager(kMonitorName);
    }
    
    public Map<String, Integer> getDimensions() {
        return metricsManager.getDimensions();
    }

    @Override
    public String name() {
        return kMonitorName;
    }

    @Override
    public void getMetrics(List<PriorityType> priorities, MetricsCollector collector, boolean all) {
        // The priority list and the all flag are passed unchanged to the manager's snapshot.
        metricsManager.snapshot(priorities, collector, all);
    }

    private MetricsTags handleMetricsTags(MetricsTags metricsTags) {
        // Null or empty tags are replaced by the shared empty tag set before the standard tags are
        // added; the factory's global tags are fetched and merged on every call.
        if (metricsTags == null || metricsTags.size() == 0) {
            metricsTags = ImmutableMetricTags.EMPTY_METRIC_TAGS;
        }
        metricsTags.addHostnameTag();
        metricsTags.addServiceTag();
        metricsTags.addTenantTag();
        return ImmutableMetricTags.mergeMetricsTags(metricsTags, KMonitorFactory.getGlobalTags());
    }

    public String getkMonitorName() {
        return kMonitorName;
    }

    @Override
    public boolean register(String metricName, MetricType metricType) {
        // Statistics type 0 is the default when none is given.
        return register(metricName, metricType, 0);
    }

    @Override
    public boolean register(String metricName, MetricType metricType, PriorityType priorityType) {
        return register(metricName, metricType, 0, priorityType);
    }
    
    @Override
    public boolean register(String metricName, MetricType metricType, int statisticsType) {
        // Priority comes from KMonitorConfig.defaultPriorityType, which is read on each
        // registration.
        return register(metricName, metricType, statisticsType, KMonitorConfig.defaultPriorityType());
    }
    
    @Override
    public boolean register(String metricName, MetricType metricType, int statisticsType, PriorityType priorityType) {
        // An empty name or a missing type is rejected with false before the manager is touched.
        if (StringUtils.isEmpty(metricName) || (metricType == null)) {
            return false;
        }
        return metricsManager.register(fullMetricName(metricName), metricType, statisticsType, priorityType);
    }
    
    @Override
    public void report(String metricName, double value) {
        report(metricName, null, value);
    }
    
    @Override
    public void report(String metricName, MetricsTags metricsTags, double value) {
        if (StringUtils.isEmpty(metricName)) {
            return;
        }
        metricsTags = handleMetricsTags(metricsTags);
        // For example, with service name "svc" and metric "qps" the lookup key is "svc.qps" plus
        // the handled tags; a null result drops the value without error.
        Metric metric = metricsManager.getMetric(fullMetricName(metricName), metricsTags);
        if (metric != null) {
            metric.update(value);
        }
    }
    
    @Override
    public void recycle(String metricName, MetricsTags metricsTags) {
        metricsManager.recycle(fullMetricName(metricName), handleMetricsTags(metricsTags));
    }
    
    private String fullMetricName(String metricName) {
        // Reads the service name from KMonitorConfig on each call, so a name change after
        // registration makes later lookups use a different prefix.
        return KMonitorConfig.getKMonitorServiceName() + "." + metricName;
    }
    
    public void stop() {
        // Called for each monitor by KMonitorFactoryWorker.shutdown.
        metricsManager.clear();
    }

	@Override
	public void unregister(String metricName) {
		metricsManager.unregister(fullMetricName(metricName));
	}

}
