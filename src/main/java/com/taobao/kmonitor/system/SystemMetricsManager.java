/*
 * Runs the configured tsar script on a daemon timer and reports fields of the first parsed entry
 * as gauges through the system monitor. initCollectors fetches that monitor and fills the
 * name-to-getter map that the timer thread reads; without it the map stays empty and each run
 * reports nothing. With the switch off, both initCollectors and startReport return at once. Extra
 * tags from addMetricsTags and delMetricsTags replace one volatile immutable set, and stopReport
 * shuts the timer down so that a later startReport can create a new one.
 */
package com.taobao.kmonitor.system;

import com.taobao.kmonitor.ImmutableMetricTags;
import com.taobao.kmonitor.KMonitor;
import com.taobao.kmonitor.KMonitorFactory;
import com.taobao.kmonitor.MetricType;
import com.taobao.kmonitor.common.Constants;
import com.taobao.kmonitor.common.ToolUtils;
import com.taobao.kmonitor.core.MetricsTags;
import com.taobao.kmonitor.impl.KMonitorConfig;
import com.taobao.kmonitor.system.alimonitor.Tsar;
import com.taobao.kmonitor.system.alimonitor.TsarResult;
import com.taobao.kmonitor.tool.ToolUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * 系统指标：定期执行tsar脚本，将开启的cpu、mem、disk、net、load各组数值通过system_kmonitor上报
 */
public class SystemMetricsManager {
    
    /**
     * Fixed at construction; false makes initCollectors and startReport no-ops, so no monitor is
     * fetched and no timer starts.
     */
    private final boolean enabled;
    
    /**
     * 已注册的系统指标名及其在tsar结果中的取值方法
     */
    private final Map<String, Function<TsarResult.System, Float>> fields = new LinkedHashMap<String, Function<TsarResult.System, Float>>();
    
    /**
     * Null until initCollectors runs with the switch on; register is only called after it is set.
     */
    private KMonitor kMonitor;
    
    /**
     * Never mutated, only replaced whole, and volatile so the timer thread sees the latest set
     * without taking the lock.
     */
    private volatile ImmutableMetricTags metricsTags = new ImmutableMetricTags(null);
    
    /**
     * Non-null while reporting is scheduled; start and stop read and write it under the instance
     * lock.
     */
    private ScheduledExecutorService timer;
    
    public SystemMetricsManager(boolean enabled) {
        this.enabled = enabled;
    }
    
    public void initCollectors() {
        if (!enabled) {
            return;
        }
        // Fetched before any register call, since register adds each gauge to this monitor.
        kMonitor = KMonitorFactory.getKMonitor(Constants.SYSTEM_KMONITOR_NAME);
        // Each enabled group adds its names in this order, and the LinkedHashMap keeps it, so
        // report sends values in this order; a second initCollectors call puts the same keys again
        // and keeps one entry per name.
        if (KMonitorConfig.isSystemAlimonitorCpuEnabled()) {
            register("cpu", TsarResult.System::getCpu);
        }
        if (KMonitorConfig.isSystemAlimonitorMemEnabled()) {
            register("mem", TsarResult.System::getMem);
            register("mem_free", TsarResult.System::getMem_free);
            register("mem_used", TsarResult.System::getMem_used);
            register("mem_buff", TsarResult.System::getMem_buff);
            register("mem_cach", TsarResult.System::getMem_cach);
            register("mem_total", TsarResult.System::getMem_total);
        }
        if (KMonitorConfig.isSystemAlimonitorDiskEnabled()) {
            register("df_", TsarResult.System::getDf_);
        }
        if (KMonitorConfig.isSystemAlimonitorLoadEnabled()) {
            register("load1", TsarResult.System::getLoad1);
            register("load5", TsarResult.System::getLoad5);
            register("load15", TsarResult.System::getLoad15);
        }
        if (KMonitorConfig.isSystemAlimonitorNetEnabled()) {
            register("ifin", TsarResult.System::getIfin);
            register("ifout", TsarResult.System::getIfout);
            register("pktin", TsarResult.System::getPktin);
            register("pktout", TsarResult.System::getPktout);
            register("TCPretr", TsarResult.System::getTCPretr);
        }
    }
    
    private void register(String name, Function<TsarResult.System, Float> field) {
        // put replaces an existing getter for the same name rather than adding a second entry.
        fields.put(name, field);
        kMonitor.register(name, MetricType.GAUGE);
    }
    
    /**
     * Runs the tsar script every period seconds, the first time at once.
     */
    public synchronized void startReport(long period) {
        // Returns without scheduling when disabled or already running, so repeated calls never
        // create a second timer.
        if (!enabled || timer != null) {
            return;
        }
        // Read once; this timer keeps using the same script path even if the setting changes
        // later.
        final String script = KMonitorConfig.getSystemAlimonitorTsarScript();
        // The factory's thread is a daemon named system-metrics-0, so a running timer does not by
        // itself keep the JVM alive.
        timer = Executors.newSingleThreadScheduledExecutor(ToolUtil.buildNameThreadFactory("system-metrics"));
        // First run at delay 0, then every period seconds; a period of 0 or less throws
        // IllegalArgumentException, a slow run delays the next rather than overlapping it, and a
        // run that throws stops all later runs.
        timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Runs on the timer thread; report checks for a null result before using it.
                report(Tsar.exec(script));
            }
        }, 0, period, TimeUnit.SECONDS);
    }
    
    private void report(TsarResult result) {
        // A script that failed or printed no MSG reports nothing.
        if (result == null || ToolUtils.isCollectionEmpty(result.getMsg())) {
            return;
        }
        // Only the first entry is read; any further entries are ignored.
        TsarResult.System system = result.getMsg().get(0);
        for (Map.Entry<String, Function<TsarResult.System, Float>> field : fields.entrySet()) {
            // metricsTags is read again for each field, so a tag change in the middle of one run
            // can split that run's values across two tag sets.
            kMonitor.report(field.getKey(), metricsTags, field.getValue().apply(system));
        }
    }
    
    public synchronized void stopReport() {
        if (timer != null) {
            // shutdown lets a run already in progress finish but stops later ones; clearing the
            // field lets a later startReport build a fresh timer.
            timer.shutdown();
            timer = null;
        }
    }
    
    public synchronized void addMetricsTags(MetricsTags tags) {
        // Keys in tags override existing ones: current {a=1} merged with {a=2, b=3} gives {a=2,
        // b=3}. The lock keeps two concurrent merges from losing each other's result.
        metricsTags = ImmutableMetricTags.mergeMetricsTags(metricsTags, tags);
    }
    
    public synchronized void delMetricsTags(MetricsTags tags) {
        // Only the keys of tags matter and their values are ignored, so {idc=""} removes idc
        // whatever its value.
        metricsTags = ImmutableMetricTags.removeMetricTags(metricsTags, tags);
    }
}
