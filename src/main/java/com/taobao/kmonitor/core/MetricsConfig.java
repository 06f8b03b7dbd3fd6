package com.taobao.kmonitor.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.SubsetConfiguration;

/**
 * The part of the configuration under one prefix: the metrics system's ("kmonitor"), or one
 * sink's ("sink.flume").
 */
public class MetricsConfig extends SubsetConfiguration {
    
    private static final String CLASS_KEY = "class";
    
    MetricsConfig(Configuration c, String prefix) {
        super(c, prefix, ".");
    }
    
    public static MetricsConfig create(String prefix, Configuration c) {
        return new MetricsConfig(c, prefix);
    }
    
    /**
     * Each instance name under the type, mapped to its subset: "sink.flume.address" gives "flume".
     */
    public Map<String, MetricsConfig> getInstanceConfigs(String type) {
        Map<String, MetricsConfig> instances = new HashMap<String, MetricsConfig>();
        MetricsConfig typeConfig = new MetricsConfig(this, type);
        for (Iterator<String> keys = typeConfig.getKeys(); keys.hasNext();) {
            String instance = keys.next().split("\\.", 2)[0];
            if (!instances.containsKey(instance)) {
                instances.put(instance, new MetricsConfig(typeConfig, instance));
            }
        }
        return instances;
    }
    
    public String getClassName(String prefix) {
        return getString(prefix.isEmpty() ? CLASS_KEY : prefix + "." + CLASS_KEY);
    }
    
    /**
     * A new instance of the class named under the prefix, initialized with this configuration.
     */
    public MetricsSink getSink(String prefix) {
        try {
            MetricsSink sink = (MetricsSink) Class.forName(getClassName(prefix)).newInstance();
            sink.init(this);
            return sink;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create sink " + getClassName(prefix), e);
        }
    }
}
