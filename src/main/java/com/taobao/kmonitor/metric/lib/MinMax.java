/*
 * Tracks the extremes of the values added since the last reset; each method locks the instance, so
 * add and reset from different threads never interleave.
 */
package com.taobao.kmonitor.metric.lib;

/**
 * 自上次重置以来的最小值与最大值
 */
public class MinMax {
    
    private double min;
    
    private double max;
    
    public MinMax() {
        reset();
    }
    
    public synchronized void add(double value) {
        min = Math.min(min, value);
        max = Math.max(max, value);
    }
    
    public synchronized double min() {
        return min;
    }
    
    public synchronized double max() {
        return max;
    }
    
    public synchronized void reset() {
        // Before any add, min stays Double.MAX_VALUE and max -Double.MAX_VALUE; adding 5 then 2
        // gives min 2 and max 5. MIN_VALUE would be wrong for max, being the smallest positive
        // double.
        min = Double.MAX_VALUE;
        max = -Double.MAX_VALUE;
    }
}
