/*
 * Small static helpers: emptiness checks that treat null as empty for collections and maps,
 * rendering a throwable's full stack trace as text for logging, and joining metric-name parts with
 * dots.
 */
package com.taobao.kmonitor.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Map;

public class ToolUtils {
    
    public static boolean isCollectionEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
    
    public static boolean isMapEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
    
    /**
     * 异常的堆栈信息
     */
    public static String throwableToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // printStackTrace also writes any cause chain; a null throwable throws
        // NullPointerException here.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
    
    /**
     * 以"."连接指标名的各部分
     */
    public static String buildMetricName(String... parts) {
        // String.join keeps empty parts and writes a null part as "null", so ("a", "", "b") gives
        // "a..b".
        return String.join(".", parts);
    }
}
