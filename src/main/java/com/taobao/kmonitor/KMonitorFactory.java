/*
 * Process-wide entry point that hands every call to one KMonitorFactoryWorker, which owns the
 * monitors, their lifecycle and the tag settings. The worker is built once, when the holder class
 * is first initialized, so every static method shares the same worker state.
 */
package com.taobao.kmonitor;

import com.taobao.kmonitor.core.MetricsTags;
import com.taobao.kmonitor.impl.KMonitorFactoryWorker;
import com.taobao.kmonitor.impl.KMonitorImpl;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KMonitorFactory {
    
    private static final Log LOG = LogFactory.getLog(KMonitorFactory.class);
    
    private KMonitorFactoryWorker worker;
    
    private KMonitorFactory() {
        worker = new KMonitorFactoryWorker();
    }
    
    /**
     * Delegates to the worker, which decides whether a repeated group name returns the same
     * monitor.
     */
    public static KMonitor getKMonitor(String groupName) {
        return getInstance().getWorker().getKMonitor(groupName);
    }
    
    public static Collection<KMonitorImpl> getKmonitors() {
        return getInstance().getWorker().getKmonitors();
    }
    
    /**
     * Exceptions from the worker are logged and swallowed, so callers can only tell a failed start
     * from a successful one through isStarted().
     */
    public static void start() {
        try {
            getInstance().getWorker().start();
        } catch (Exception ex) {
            LOG.error("KMonitorFactory start failed.", ex);
        }
    }
    
    public static boolean isStarted() {
        return getInstance().getWorker().isStarted();
    }
    
    /**
     * As with start(), any exception from shutdown is only logged and never rethrown.
     */
    public static void stop() {
        try {
            getInstance().getWorker().shutdown();
        } catch (Exception ex) {
            LOG.error("KMonitorFactory start failed.", ex);
        }
    }
    
    private static KMonitorFactory getInstance() {
        return LazyHolder.INSTANCE;
    }
    
    /**
     * Lazy-holder idiom: the JVM runs this class's initialization once, even under concurrent
     * first calls, and only when getInstance() first touches it.
     */
    private static class LazyHolder {
        
        private static final KMonitorFactory INSTANCE = new KMonitorFactory();
        
    }
    
    private KMonitorFactoryWorker getWorker() {
        return worker;
    }
    
    /**
     * Global and system tag sets live in the worker; each add and del pair acts on that shared
     * state.
     */
    public static void addGlobalTags(MetricsTags metricsTags) {
        getInstance().getWorker().addGlobalTags(metricsTags);
    }
    
    public static void delGlobalTags(MetricsTags metricsTags) {
        getInstance().getWorker().delGlobalTags(metricsTags);
    }
    
    public static void addSystemTags(MetricsTags metricsTags) {
        getInstance().getWorker().addSystemTags(metricsTags);
    }
    
    public static void delSystemTags(MetricsTags metricsTags) {
        getInstance().getWorker().delSystemTags(metricsTags);
    }
    
    public static MetricsTags getGlobalTags() {
        return getInstance().getWorker().getGlobalTags();
    }
    
    public static String getServiceName() {
        return getInstance().getWorker().getServiceName();
    }
}
