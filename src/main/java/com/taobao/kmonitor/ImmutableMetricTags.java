package com.taobao.kmonitor;

import com.taobao.kmonitor.core.MetricsTags;

import java.util.HashMap;
import java.util.Map;

/**
 * 由key-value集合构造的标签，合并与删除都返回新的标签对象
 */
public class ImmutableMetricTags extends MetricsTags {
    
    public static final ImmutableMetricTags EMPTY_METRIC_TAGS = new ImmutableMetricTags(null);
    
    public ImmutableMetricTags(Map<String, String> tagKVs) {
        super(tagKVs);
    }
    
    /**
     * a new set with the entries of both; b's value wins on the same key
     */
    public static ImmutableMetricTags mergeMetricsTags(MetricsTags a, MetricsTags b) {
        Map<String, String> tagKVs = new HashMap<String, String>(a.getUnmodifiableTags());
        tagKVs.putAll(b.getUnmodifiableTags());
        return new ImmutableMetricTags(tagKVs);
    }
    
    /**
     * a new set with a's entries less the keys of b
     */
    public static ImmutableMetricTags removeMetricTags(MetricsTags a, MetricsTags b) {
        Map<String, String> tagKVs = new HashMap<String, String>(a.getUnmodifiableTags());
        tagKVs.keySet().removeAll(b.getUnmodifiableTags().keySet());
        return new ImmutableMetricTags(tagKVs);
    }
}
