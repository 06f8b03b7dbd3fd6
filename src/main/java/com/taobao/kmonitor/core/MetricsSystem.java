/*
 * Runs the periodic pipeline that pulls records from every registered source and pushes each one
 * into every sink. A single scheduled thread fires once per period (1000 ms, after a 10000 ms
 * delay), advances a tick counter through 1..60 and asks MetricsPriority which priorities fall
 * due. Ticks with due priorities sample all sources into the shared collector and publish the
 * result. Sinks come from configure(), either from sink instance settings or from a fallback flume
 * sink, and the sampling, publishing, registration and stop methods serialize on the instance
 * monitor.
 */
package com.taobao.kmonitor.core;

import com.google.common.collect.Maps;
import com.taobao.kmonitor.PriorityType;
import com.taobao.kmonitor.common.ToolUtils;
import com.taobao.kmonitor.sink.flume.FlumeSink;
import com.taobao.kmonitor.tool.ToolUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetricsSystem {
    
    static final Log LOG = LogFactory.getLog(MetricsSystem.class);
    
    /**
     * Shared across ticks and reset at the start of each sample, so records must be read out
     * before the next sampling call.
     */
    private MetricsCollector collector;
    
    private ScheduledExecutorService timer;
    
    private String prefix;
    
    /**
     * Tick counter: 0 before the first tick, then 1..MAX_PERIOD.
     */
    private int ticker;
    
    private int period;
    
    private int delay;
    
    private boolean monitoring = false;
    
    /**
     * 所有现存的监控源
     */
    private final Map<String, MetricsSource> allSources;
    
    /**
     * 所有现存的接受者
     */
    private final Map<String, MetricsSink> allSinks;
    
    private MetricsConfig config;
    
    /**
     * for sink
     */
    private Map<String, MetricsConfig> sinkConfigs;
    
    public MetricsSystem(String prefix) {
        this.prefix = prefix;
        this.allSources = Maps.newHashMap();
        this.allSinks = Maps.newHashMap();
        this.collector = new MetricsCollector();
        this.ticker = 0;
        // Period and initial delay are in milliseconds for the scheduler.
        this.period = 1000;
        this.delay = 10000;
    }
    
    /**
     * A null configuration still yields a working system with the flume sink, logged as an error.
     */
    public void configure(Configuration c) {
        if (c != null) {
            this.config = MetricsConfig.create(this.prefix, c);
            this.configureSinks();
        } else {
            configInternalSink();
            LOG.error("metric system config is null");
        }
    }
    
    public void configInternalSink() {
        // An existing "flume" sink is closed before the new one replaces it.
        MetricsSink oldSink = this.allSinks.get("flume");
        if (oldSink != null) {
            oldSink.close();
        }
        MetricsSink sink = new FlumeSink();
        sink.init(null);
        this.allSinks.put("flume", sink);
        
    }
    
    public void configureSinks() {
        if (this.config == null) {
            return;
        }
        // Each instance config under "sink" is keyed by sink name; entries without a class name
        // are skipped, and put() replaces any sink already held under that name.
        this.sinkConfigs = this.config.getInstanceConfigs("sink");
        Iterator<Map.Entry<String, MetricsConfig>> iterator = sinkConfigs.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, MetricsConfig> entry = iterator.next();
            MetricsConfig conf = entry.getValue();
            String clsName = conf.getClassName("");
            if (clsName == null)
                continue;
            String sinkName = entry.getKey();
            MetricsSink metricsSink = conf.getSink("");
            this.allSinks.put(sinkName, metricsSink);
        }
    }
    
    public boolean isMonitoring() {
        return this.monitoring;
    }
    
    public int sourceSize() {
        return this.allSources.size();
    }
    
    public int sinkSize() {
        return this.allSinks.size();
    }
    
    private synchronized void startTimer() {
        if (this.timer == null) {
            // A single thread runs every tick, so ticks never overlap.
            this.timer = Executors.newSingleThreadScheduledExecutor(
                    ToolUtil.buildNameThreadFactory("client-schedule-" + this.prefix));
            this.timer.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Wraps 60 back to 1: ticks run 1, 2, ..., 60, 1, so with a 1000 ms period the
                    // cycle repeats every 60 s.
                    ticker = ticker % PriorityType.MAX_PERIOD + 1;
                    List<PriorityType> priorities = MetricsPriority.tickToPriority(ticker);
                    // Ticks with no due priority skip sampling entirely.
                    if (priorities.isEmpty()) {
                        return;
                    }
                    // Exceptions are logged rather than propagated, because an exception escaping
                    // run() would cancel all later executions of the scheduled task.
                    try {
                        onTimerEvent(priorities);
                    } catch (Exception e) {
                        LOG.error(ToolUtils.throwableToString(e));
                    }
                }
            }, this.delay, this.period, TimeUnit.MILLISECONDS);
        }
    }
    
    private synchronized void onTimerEvent(List<PriorityType> priorities) {
        // Without sinks nothing is sampled, so sources are not polled.
        if (this.allSinks.size() > 0) {
            publishMetrics(sampleMetrics(priorities), false);
        }
    }
    
    public synchronized void unregisterSource(String name) {
        if (this.allSources.containsKey(name)) {
            this.allSources.remove(name);
        }
    }
    
    public synchronized void registerSource(String name, String desc, MetricsSource source) {
        this.allSources.put(name, source);
        LOG.debug("Registered source " + name);
    }
    
    /**
     * Sink-major order: each sink receives the whole batch before the next sink starts.
     */
    private synchronized void publishMetrics(List<MetricsRecord> records, boolean immediate) {
        for (MetricsSink ms : this.allSinks.values()) {
            for (MetricsRecord mr : records) {
                ms.putMetrics(mr);
            }
        }
    }
    
    private synchronized List<MetricsRecord> sampleMetrics(List<PriorityType> priorities) {
        // Clearing first drops builders from the previous tick; all=true asks each source for its
        // full data rather than only the changes.
        this.collector.clear();
        
        for (MetricsSource source : allSources.values()) {
            source.getMetrics(priorities, this.collector, true);
        }
        
        return this.collector.getRecords();
    }
    
    public void start() {
        // The monitoring flag keeps a second start from creating another timer; startTimer also
        // checks for an existing timer.
        if (!this.monitoring) {
            this.startTimer();
            this.monitoring = true;
        }
    }
    
    public synchronized void stop() {
        if (this.monitoring) {
            for (MetricsSink sink : this.allSinks.values()) {
                sink.close();
            }
            // Sources are dropped as well, so after a restart they must be registered again.
            this.allSinks.clear();
            this.allSources.clear();
            // No tick is in progress while the lock is held; shutdown() starts no further ticks, and
            // the next start() creates a new timer.
            this.timer.shutdown();
            this.timer = null;
            this.monitoring = false;
        }
    }
}
