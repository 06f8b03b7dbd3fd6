/*
 * Receives each reported value as a double; implementations decide how it accumulates.
 */
package com.taobao.kmonitor.metric;

/**
 * 接收上报数值的指标
 */
public interface Metric {
    
    void update(double value);
}
