/*
 * Wraps System.currentTimeMillis: epoch milliseconds that can jump when the system clock is reset.
 */
package com.taobao.kmonitor.common;

public class SystemUtils {
    
    /**
     * 当前时间，单位毫秒
     */
    public static long now() {
        return System.currentTimeMillis();
    }
}
