/*
 * Reporting priorities, each carrying a period in seconds, with a lookup that maps an exact
 * upper-case name to a constant and falls back to NORMAL.
 */
package com.taobao.kmonitor;

public enum PriorityType {
    
    PRECISE(1),
    
    CRITICAL(5),
    
    MAJOR(10),
    
    NORMAL(15),
    
    MINOR(30),
    
    TRIVIAL(60);
    
    /**
     * Period in seconds; the six values 1, 5, 10, 15, 30 and 60 all divide MAX_PERIOD evenly.
     */
    private int seconds;
    
    /**
     * Equals the longest period (TRIVIAL); MetricsSystem wraps its tick counter at this value.
     */
    public static final int MAX_PERIOD = 60;
    
    PriorityType(int sec) {
        this.seconds = sec;
    }
    
    public int value() {
        return seconds;
    }
    
    @Override
    public String toString() {
        return this.name().toUpperCase();
    }
    
    /**
     * Matching is case-sensitive on the upper-case names: "MAJOR" gives MAJOR, while "major",
     * null, empty or unknown text all give NORMAL.
     */
    public static PriorityType getPriorityTypeByName(String priority) {
        PriorityType defaultPriorityType = PriorityType.NORMAL;
        
        if (priority == null || priority.isEmpty())
            return defaultPriorityType;
        
        if (priority.equals(PriorityType.PRECISE.toString())) {
            defaultPriorityType = PriorityType.PRECISE;
        }
        if (priority.equals(PriorityType.CRITICAL.toString())) {
            defaultPriorityType = PriorityType.CRITICAL;
        }
        if (priority.equals(PriorityType.MAJOR.toString())) {
            defaultPriorityType = PriorityType.MAJOR;
        }
        if (priority.equals(PriorityType.NORMAL.toString())) {
            defaultPriorityType = PriorityType.NORMAL;
        }
        if (priority.equals(PriorityType.MINOR.toString())) {
            defaultPriorityType = PriorityType.MINOR;
        }
        if (priority.equals(PriorityType.TRIVIAL.toString())) {
            defaultPriorityType = PriorityType.TRIVIAL;
        }
        
        return defaultPriorityType;
    }
    
}
