/*
 * Owns one metrics system and a registry of named monitors, keyed by name. getKMonitor creates
 * monitors lazily and stores them. start configures the metrics system from KMonitorConfig; when a
 * service name is known, it registers every stored monitor as a source and begins reporting system
 * metrics, and monitors created afterwards are registered on creation. shutdown stops reporting
 * and the system and empties the registry, after which start may run again. The mutating methods
 * synchronize on the worker and share started, configSuccess and the registry.
 */
package com.taobao.kmonitor.impl;

import com.taobao.kmonitor.ImmutableMetricTags;
import com.taobao.kmonitor.KMonitor;
import com.taobao.kmonitor.core.MetricsSystem;
import com.taobao.kmonitor.core.MetricsTags;
import com.taobao.kmonitor.system.SystemMetricsManager;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KMonitorFactoryWorker {

    private static final Log LOG = LogFactory.getLog(KMonitorFactoryWorker.class);

    /**
     * volatile so that the unsynchronized isStarted sees the latest value.
     */
    private volatile boolean started; 
    private volatile boolean configSuccess;
    
    private String serviceName;
    private ImmutableMetricTags globalTags;

    private SystemMetricsManager systemMetricsManager;
    private MetricsSystem metricsSystem;
    private final Map<String, KMonitorImpl> kMonitorMap;
    
    public KMonitorFactoryWorker() {
        started = false;
        configSuccess = false;
        // Service name and global tags are copied once here; later KMonitorConfig setter calls do
        // not change them in this worker.
        serviceName = KMonitorConfig.getKMonitorServiceName();
        globalTags = KMonitorConfig.getGlobalTags();
        kMonitorMap = new ConcurrentHashMap<String, KMonitorImpl>();
    }

    public synchronized void start() {
        // Repeated calls do nothing until shutdown clears started.
        if (started) {
            return;
        }
        metricsSystem = new MetricsSystem(KMonitorConfig.KMONITOR_METRICS_SYSTEM_NAME);
        // Configuration is read at this point, so sinks must be added through addSink before
        // start.
        metricsSystem.configure(KMonitorConfig.configuration());
        startKMonitorMetricsSystem();
        started = true;
    }
    
    public boolean isStarted() {
        return started;
    }

    private synchronized void startKMonitorMetricsSystem() {
        // The system is started even without a service name. In that case no sources are
        // registered, configSuccess stays false and system metrics are not reported.
        metricsSystem.start();
        if (StringUtils.isEmpty(serviceName)) {
            LOG.error("service name is not set or empty. kmonitor will be disabled!");
            configSuccess = false;
            return;
        } else {
            configSuccess = true;
        }
        for (KMonitorImpl kMonitor : kMonitorMap.values()) {
            metricsSystem.registerSource(kMonitor.getkMonitorName(), kMonitor.getkMonitorName() + " metrics source", kMonitor);
        }
        // A manager that addSystemTags created before start is used, with its tags.
        if (systemMetricsManager == null) {
            systemMetricsManager = new SystemMetricsManager(KMonitorConfig.isSystemMetricsEnabled());
        }
        systemMetricsManager.initCollectors();
        systemMetricsManager.startReport(KMonitorConfig.getSystemMetricsReportPeriod());
    }
    
    public synchronized void shutdown()  {
        LOG.info("kMonitor factory worker shutdown.");
        if (systemMetricsManager != null) {
            // Reporting is stopped and the manager dropped first, so a later start builds a new
            // manager.
            systemMetricsManager.stopReport();
            systemMetricsManager = null;
        }
        if (metricsSystem != null) {
            metricsSystem.stop();
        }
        
        for (KMonitorImpl kMonitor : kMonitorMap.values()) {
            kMonitor.stop();
        }
        
        // Emptying the map means later getKMonitor calls create fresh monitors; global tags are
        // kept.
        kMonitorMap.clear();
        started = false;
        configSuccess = false;
    }

    public int kmonitorSize() {
        return kMonitorMap.size();
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * Returns the map's live values view, which reflects later additions and the clear in
     * shutdown.
     */
    public Collection<KMonitorImpl> getKmonitors() {
        return kMonitorMap.values();
    }

    /**
     * Synchronized, so two callers asking for the same new name share one instance.
     */
    public synchronized KMonitor getKMonitor(String kMonitorName) {
        KMonitorImpl kMonitor = kMonitorMap.get(kMonitorName);
        if (kMonitor == null) {
            kMonitor = new KMonitorImpl(kMonitorName);
            kMonitorMap.put(kMonitorName, kMonitor);
            // Before start, or when no service name was set, the monitor is only stored; start
            // registers stored monitors later.
            if (configSuccess && metricsSystem != null) {
                metricsSystem.registerSource(kMonitorName, kMonitorName + " metrics source", kMonitor);
            }
        }
        return kMonitor;
    }
    
    public synchronized void addSystemTags(MetricsTags metricsTags) {
        // Tags added before start are kept by a manager created here, which start then uses.
        if (KMonitorConfig.isSystemMetricsEnabled()) {
            if (systemMetricsManager == null) {
                systemMetricsManager = new SystemMetricsManager(true);
            }
            systemMetricsManager.addMetricsTags(metricsTags);
        }
    }
    
    public synchronized void delSystemTags(MetricsTags metricsTags) {
        if (KMonitorConfig.isSystemMetricsEnabled() && systemMetricsManager != null) {
            systemMetricsManager.delMetricsTags(metricsTags);
        }
    }
    
    public synchronized void addGlobalTags(MetricsTags metricsTags) {
        globalTags = ImmutableMetricTags.mergeMetricsTags(globalTags, metricsTags);
    }
    
    public synchronized void delGlobalTags(MetricsTags metricsTags) {
        globalTags = ImmutableMetricTags.removeMetricTags(globalTags, metricsTags);
    }

    public synchronized void addSink(String sinkName, Map<String, String> sinkConfMap) {
        // Ignored once started, because start has already passed the configuration to the metrics
        // system.
        if (started) {
            return;
        }
        KMonitorConfig.addSink(sinkName, sinkConfMap);
    }

    public ImmutableMetricTags getGlobalTags() {
        return globalTags;
    }

}
