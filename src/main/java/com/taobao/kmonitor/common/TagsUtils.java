/*
 * Renders a collection of tags as one space-separated line of name, separator and value.
 */
package com.taobao.kmonitor.common;

import com.taobao.kmonitor.core.MetricsTag;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TagsUtils {
    
    public static String convertMetricsTagToString(Collection<MetricsTag> metricsTags) {
        return convertMetricsTagToString(metricsTags, "=");
    }
    
    public static String convertMetricsTagToString(Collection<MetricsTag> metricsTags, String split) {
        // 标签列表为空，则返回空字符串
        if (ToolUtils.isCollectionEmpty(metricsTags)) {
            return "";
        }
        
        // Collapsing into a map drops duplicate names; reversing first means the earliest tag in
        // the input wins, e.g. [a=1, a=2] reversed puts a=2 then a=1, leaving a=1.
        Map<String, String> tagsMap = new HashMap<>(metricsTags.size());
        List<MetricsTag> tags = new LinkedList<>(metricsTags);
        // 获得从新到旧的标签
        Collections.reverse(tags);
        
        for (MetricsTag tag : tags) {
            tagsMap.put(tag.name(), tag.value());
        }
        // 将标签拼装为字符串
        StringBuilder tagBuilder = new StringBuilder();
        // Output order follows HashMap iteration, not input order; for {host=h1, app=x} with ":"
        // the result is "host:h1 app:x" or "app:x host:h1".
        for (Map.Entry<String, String> entry : tagsMap.entrySet()) {
            tagBuilder.append(entry.getKey()).append(split).append(entry.getValue()).append(" ");
        }
        // 删除最后一个空格
        tagBuilder.deleteCharAt(tagBuilder.length() - 1);
        // 返回拼装后的字符串
        return tagBuilder.toString();
    }
    
}
