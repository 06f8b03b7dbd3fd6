/*
 * Bit flags for the extra statistics a metric should keep, with helpers that test a combined mask.
 */
package com.taobao.kmonitor;

public class StatisticsType {
    
    // 表示需要统计最小和最大值
    public static final int MIN = 1 << 1;
    
    public static final int MAX = 1 << 2;
    
    // 表示需要统计75百分位
    public static final int PERCENTILE_75 = 1 << 3;
    
    // 表示需要统计95百分位
    public static final int PERCENTILE_95 = 1 << 4;
    
    // 表示需要统计99百分位
    public static final int PERCENTILE_99 = 1 << 5;
    
    // 表示需要统计和
    public static final int SUM = 1 << 6;
    
    /**
     * Either bit is enough: MIN | SUM = 2 | 64 = 66 makes this and needSum true, and
     * needPercentile false.
     */
    public static boolean needMaxMin(int statisticsType) {
        return (statisticsType & MIN) > 0 || (statisticsType & MAX) > 0;
    }
    
    /**
     * True if any of the three percentile bits is set.
     */
    public static boolean needPercentile(int statisticsType) {
        
        return (statisticsType & PERCENTILE_75) > 0 || (statisticsType & PERCENTILE_95) > 0
                || (statisticsType & PERCENTILE_99) > 0;
    }
    
    public static boolean needSum(int statisticsType) {
        return (statisticsType & SUM) > 0;
    }
    
}
