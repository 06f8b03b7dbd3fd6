package com.taobao.kmonitor.metric;

import com.taobao.kmonitor.core.MetricsRecordBuilder;

/**
 * 可变指标的基类，记录自上次快照以来是否有更新
 */
public abstract class MutableMetric {
    
    private volatile boolean changed;
    
    /**
     * Writes the metric's values into the builder: all of them when all is true, else only when
     * changed.
     */
    public abstract void snapshot(MetricsRecordBuilder builder, boolean all);
    
    public void setChanged() {
        changed = true;
    }
    
    public void clearChanged() {
        changed = false;
    }
    
    public boolean changed() {
        return changed;
    }
}
