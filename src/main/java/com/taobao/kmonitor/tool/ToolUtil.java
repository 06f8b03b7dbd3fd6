package com.taobao.kmonitor.tool;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ThreadFactory;

public class ToolUtil {
    
    /**
     * Threads named prefix-0, prefix-1, ...; daemon, so that they keep no application alive.
     */
    public static ThreadFactory buildNameThreadFactory(String prefix) {
        return new ThreadFactoryBuilder().setNameFormat(prefix + "-%d").setDaemon(true).build();
    }
}
