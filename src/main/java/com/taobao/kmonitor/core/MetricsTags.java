/*
 * Abstract set of tag name-value pairs that identifies one series of a metric. Equality and hash
 * come from the map contents, so instances act as map keys in MetricsData. Helper methods fill in
 * the hostname, tenant and service tags from the local host lookup and KMonitorConfig, and getTags
 * converts the pairs into MetricsTag objects for records.
 */
package com.taobao.kmonitor.core;

import com.taobao.kmonitor.common.Pair;
import com.taobao.kmonitor.common.ToolUtils;
import com.taobao.kmonitor.impl.KMonitorConfig;
import com.taobao.kmonitor.tool.NetWorkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 指标数据对应各个标签类
 * 
 *
 */
public abstract class MetricsTags {
    
    /**
     * Backs equals and hashCode; changing it after the object is used as a map key breaks lookups
     * under that key.
     */
    private Map<String, String> keyValueMap = new HashMap<String, String>();
    
    /**
     * Hostname字段
     */
    public static final String HOSTNAME = "Hostname";
    
    /**
     * 构造函数
     * 
     * @param tagKVs 标签key-value对象
     */
    @SafeVarargs
    protected MetricsTags(Pair<String, String>... tagKVs) {
        // A repeated key keeps the value of the later pair.
        for (Pair<String, String> tagKv : tagKVs) {
            keyValueMap.put(tagKv.getKey(), tagKv.getValue());
        }
    }
    
    /**
     * 添加Hostname标签
     */
    public void addHostnameTag() {
        // Existing Hostname, hostname or HOSTNAME keys all count, so a caller-supplied host name
        // is not overwritten here.
        if (!haveHostname()) {
            this.addTag(HOSTNAME, NetWorkUtil.getCacheLocalHostName());
        }
    }
    
    public void addTenantTag() {
        String tenantTag = KMonitorConfig.getKMonitorTenantName();
        // Without a configured tenant name no tag is added; a present one overwrites any existing
        // tenant tag.
        if (tenantTag != null) {
            this.addTag(KMonitorConfig.KMONITOR_TENANT_TAG, tenantTag);
        }
    }
    
    public void addServiceTag() {
        // Fallback order: an existing service tag is kept, then the global tags' service is used,
        // then the configured service name; if both are null the tag stays absent.
        String serviceTag = this.getValue(KMonitorConfig.KMONITOR_SERVICE_TAG);
        if (serviceTag == null) {
            serviceTag = KMonitorConfig.getGlobalTags().getService();
            if (serviceTag == null) {
                serviceTag = KMonitorConfig.getKMonitorServiceName();
            }
            if (serviceTag != null) {
                this.addTag(KMonitorConfig.KMONITOR_SERVICE_TAG, serviceTag);
            }
        }
    }
    
    public String getService() {
        return this.getValue(KMonitorConfig.KMONITOR_SERVICE_TAG);
    }
    
    public String getHostname() {
        return this.getValue(HOSTNAME);
    }
    
    /**
     * 添加标签
     * 
     * @param tagK 标签名
     * @param tagV 标签数值
     * @return
     */
    public MetricsTags addTag(String tagK, String tagV) {
        keyValueMap.put(tagK, tagV);
        return this;
    }
    
    private boolean haveHostname() {
        return keyValueMap.containsKey(HOSTNAME) || keyValueMap.containsKey(HOSTNAME.toLowerCase())
                || keyValueMap.containsKey(HOSTNAME.toUpperCase());
    }
    
    public String getValue(String tag) {
        return keyValueMap.get(tag);
    }
    
    /**
     * 构造函数
     * 
     * @param tagKVs 标签集合
     */
    protected MetricsTags(Map<String, String> tagKVs) {
        // An empty map adds nothing.
        if (ToolUtils.isMapEmpty(tagKVs)) {
            return;
        }
        keyValueMap.putAll(tagKVs);
    }
    
    /**
     * 获取全部的标签key-value结构
     * 
     * @return
     */
    public Map<String, String> getUnmodifiableTags() {
        // A read-only view, so later addTag calls show through it.
        return Collections.unmodifiableMap(keyValueMap);
    }
    
    /**
     * 获取当前标签的个数
     * 
     * @return
     */
    public int size() {
        return keyValueMap.size();
    }
    
    @Override
    public boolean equals(Object o) {
        
        if (o == this)
            return true;
        
        if (!(o instanceof MetricsTags))
            return false;
        
        MetricsTags otherTags = (MetricsTags) o;
        // Any MetricsTags subclass with the same pairs is equal, regardless of its concrete class.
        return keyValueMap.equals(otherTags.getUnmodifiableTags());
    }
    
    @Override
    public int hashCode() {
        return keyValueMap.hashCode();
    }
    
    @Override
    public String toString() {
        return keyValueMap.toString();
    }
    
    public List<MetricsTag> getTags() {
        // Builds a new list on each call, in HashMap iteration order, so the order can differ from
        // insertion order.
        List<MetricsTag> tags = new ArrayList<MetricsTag>();
        for (String key : keyValueMap.keySet()) {
            tags.add(new MetricsTag(key, keyValueMap.get(key)));
        }
        return tags;
    }
}
