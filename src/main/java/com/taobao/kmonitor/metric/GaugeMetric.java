/*
 * Accumulates double readings between snapshots and writes a set of records on each snapshot. The
 * interval average goes under the metric name itself. Min, max, the 75th/95th/99th percentiles and
 * the sum go under suffixed names such as ".min" or ".p95", each only if the statisticsType bit
 * mask selects it. update and snapshot are both synchronized on the instance, so adding a reading
 * never interleaves with emitting or resetting sum and count. Min/max tracking and the percentile
 * sample are allocated only when the mask asks for them, and the rest of the code tests them for
 * null.
 */
package com.taobao.kmonitor.metric;

import com.codahale.metrics.Snapshot;
import com.taobao.kmonitor.StatisticsType;
import com.taobao.kmonitor.core.MetricsInfo;
import com.taobao.kmonitor.core.MetricsRecordBuilder;
import com.taobao.kmonitor.metric.lib.ExponentiallyDecayingSample;
import com.taobao.kmonitor.metric.lib.MinMax;

/**
 * 一个mutable metric 定义了如何根据事件的值，动态生成指标（即一段时间内平均值、最大值、最小值、分位值等）
 *
 */
public class GaugeMetric extends MutableMetric implements Metric{
    /**
     * 统计信息
     */
    private final MetricsInfo info;
    private final MetricsInfo minInfo;
    private final MetricsInfo maxInfo;
    private final MetricsInfo percentile75Info;
    private final MetricsInfo percentile95Info;
    private final MetricsInfo percentile99Info;
    private final MetricsInfo sumInfo;
    /**
     * 当前统计的和
     */
    private volatile double sum;
    /**
     * 当前计数
     */
    private volatile int count;
    /**
     * 是否需要最大，最小，分位值等统计
     */
    private final int statisticsType;
    /**
     * 最大，最小值
     */
    private final MinMax minMax;
    /**
     * 分位值使用的指数滑动窗口
     */
    private final ExponentiallyDecayingSample percentileSample;
    
    /**
     * Every derived record gets its own MetricsInfo up front, so snapshot only has to choose which
     * ones to emit.
     */
    public GaugeMetric(String metricName, int statisticsType) {
        this.info = new MetricsInfo(metricName, "interval average for " + metricName);
        this.minInfo = new MetricsInfo(metricName + ".min", "interval min for " + metricName);
        this.maxInfo = new MetricsInfo(metricName + ".max", "interval max for " + metricName);
        this.percentile75Info = new MetricsInfo(metricName + ".p75", "75 percentile for " + metricName);
        this.percentile95Info = new MetricsInfo(metricName + ".p95", "95 percentile for " + metricName);
        this.percentile99Info = new MetricsInfo(metricName + ".p99", "99 percentile for " + metricName);
        this.sumInfo = new MetricsInfo(metricName + ".sum", "interval sum for " + metricName);
        sum = 0;
        count = 0;
        this.statisticsType = statisticsType;
        this.minMax = StatisticsType.needMaxMin(statisticsType) ? new MinMax() : null;
        this.percentileSample = StatisticsType
                .needPercentile(statisticsType) ? new ExponentiallyDecayingSample()
                : null;
        // The metric starts unchanged, so a snapshot without all=true writes nothing until the
        // first update.
        clearChanged();
    }

    @Override
    public synchronized void update(double value){
        sum += value;
        ++count;
        if(minMax != null){
            minMax.add(value);
        }
        if(percentileSample != null){
            // The sample holds longs, so the reading is truncated toward zero here: 2.9 is stored
            // as 2, while sum and min/max keep 2.9.
            percentileSample.update((long)value);
        }
        setChanged();
    }
    
    
    @Override
    public synchronized void snapshot(MetricsRecordBuilder builder, boolean all) {
        if (all || changed()) {
            // With no readings since the last reset, nothing is written and the changed flag is
            // left as it was; this also avoids dividing by a zero count for the average.
            if(count == 0){
                return;
            }
            // Example: readings 2, 4 and 9 give count 3 and sum 15, so the average written is 5.0
            // and the sum record, if selected, is 15.
            builder.addMetric(info, sum  / count);
            if(minMax != null){
                // 最小值位
                if ((statisticsType & StatisticsType.MIN) > 0) {
                    builder.addMetric(minInfo, minMax.min());
                }
                // 最大值位
                if ((statisticsType & StatisticsType.MAX) > 0) {
                    builder.addMetric(maxInfo, minMax.max());
                }
                // 重置
                minMax.reset();
            }
            if(percentileSample != null){
                Snapshot s = percentileSample.getSnapshot();
                // 75分位位
                if ((statisticsType & StatisticsType.PERCENTILE_75) > 0) {
                    builder.addMetric(percentile75Info, s.get75thPercentile());
                }
                
                // 95分位位
                if ((statisticsType & StatisticsType.PERCENTILE_95) > 0) {
                    builder.addMetric(percentile95Info, s.get95thPercentile());
                }
                
                // 99分位位
                if ((statisticsType & StatisticsType.PERCENTILE_99) > 0) {
                    builder.addMetric(percentile99Info, s.get99thPercentile());
                }
            }
            if (StatisticsType.needSum(statisticsType)) {
                builder.addMetric(sumInfo, sum);
            }
            // Sum and count restart only after a record was written, so readings taken before a
            // snapshot that returned early fold into the next interval.
            sum = 0;
            count = 0;
            clearChanged();
        }
    }

}
