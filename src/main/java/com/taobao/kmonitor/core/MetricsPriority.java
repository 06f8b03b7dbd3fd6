/*
 * Keeps a two-way index between metric names and the PriorityType each is sampled at, and tells
 * which priorities fall due on a given timer tick. The two maps change together only inside the
 * synchronized add and remove, so a name sits in one priority set at a time. getMetricsByPriority
 * is not synchronized: the timer thread reads a live concurrent set that registrations may change
 * while it iterates.
 */
package com.taobao.kmonitor.core;

import com.taobao.kmonitor.PriorityType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按优先级索引的指标名；定时线程读取时调用方可同时注册
 */
public class MetricsPriority {
    
    /**
     * Priority to the names sampled at it; a set is created on first use and never dropped, even
     * when emptied.
     */
    private final Map<PriorityType, Set<String>> metricsByPriority = new ConcurrentHashMap<PriorityType, Set<String>>();
    
    /**
     * Reverse index that lets removal find a name's set without scanning every priority.
     */
    private final Map<String, PriorityType> priorityByMetric = new ConcurrentHashMap<String, PriorityType>();
    
    /**
     * A name registered again with another priority moves there.
     */
    public synchronized void addMetricsPriority(String metricName, PriorityType priority) {
        // Removing first keeps the name from staying in its old priority's set when it moves.
        removeMetricsPriority(metricName);
        Set<String> metrics = metricsByPriority.get(priority);
        if (metrics == null) {
            // A concurrent key set, so iteration by a reader thread tolerates adds and removes
            // happening at the same time.
            metrics = ConcurrentHashMap.newKeySet();
            metricsByPriority.put(priority, metrics);
        }
        metrics.add(metricName);
        priorityByMetric.put(metricName, priority);
    }
    
    public synchronized void removeMetricsPriority(String metricName) {
        // Null means the name was never registered, and then nothing else changes.
        PriorityType priority = priorityByMetric.remove(metricName);
        if (priority != null) {
            metricsByPriority.get(priority).remove(metricName);
        }
    }
    
    public Collection<String> getMetricsByPriority(PriorityType priority) {
        // Returns null for a priority that has never had a name, but an empty set for one whose
        // names were all removed.
        return metricsByPriority.get(priority);
    }
    
    /**
     * The priorities due at a tick, those whose period divides it: tick 15 gives PRECISE, CRITICAL
     * and NORMAL.
     */
    public static List<PriorityType> tickToPriority(int tick) {
        List<PriorityType> priorities = new ArrayList<PriorityType>();
        for (PriorityType priority : PriorityType.values()) {
            // At tick 0 every priority is due, since 0 % n is 0 for any n; a priority whose value
            // were 0 would throw ArithmeticException here.
            if (tick % priority.value() == 0) {
                priorities.add(priority);
            }
        }
        return priorities;
    }
}
