/*
 * Shared constants: the internal client's tag library name and 1024-based size units.
 */
package com.taobao.kmonitor.common;

public interface Constants {
    
    // kmonitor内部client使用的标签库名称
    static final String SYSTEM_KMONITOR_NAME = "system_kmonitor";
    
    static final double KILO = 1024.0;
    
    static final double MEGA = KILO * KILO;
}
