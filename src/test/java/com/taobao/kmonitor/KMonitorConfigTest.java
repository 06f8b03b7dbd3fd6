/*
 * Checks that the test properties file was loaded and that each KMonitorConfig getter returns the
 * value set there: service and tenant names, default priority, system-metrics period and switches,
 * tsar script path, debug switch and global tags.
 */
package com.taobao.kmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taobao.kmonitor.impl.KMonitorConfig;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The settings of src/test/config/kmonitor.properties.
 */
public class KMonitorConfigTest {
    
    @Test
    public void readsThePropertiesFile() {
        assertTrue(KMonitorConfig.isFileInited());
        assertEquals("test_service", KMonitorConfig.getKMonitorServiceName());
        assertEquals("test_tenant", KMonitorConfig.getKMonitorTenantName());
        assertEquals(PriorityType.CRITICAL, KMonitorConfig.defaultPriorityType());
        assertEquals(1, KMonitorConfig.getSystemMetricsReportPeriod());
        // The overall system-metrics switch and the per-group switches are read separately: here
        // the overall one is off while cpu and load are on.
        assertFalse(KMonitorConfig.isSystemMetricsEnabled());
        assertTrue(KMonitorConfig.isSystemAlimonitorCpuEnabled());
        assertTrue(KMonitorConfig.isSystemAlimonitorLoadEnabled());
        assertFalse(KMonitorConfig.isSystemAlimonitorMemEnabled());
        assertFalse(KMonitorConfig.isSystemAlimonitorDiskEnabled());
        assertFalse(KMonitorConfig.isSystemAlimonitorNetEnabled());
        assertEquals("../../../stubs/tsar.pl", KMonitorConfig.getSystemAlimonitorTsarScript());
        assertFalse(KMonitorConfig.debugOpen());
        // "broken" and "a:b:c" are skipped, " app : demo " is trimmed
        Map<String, String> globalTags = new HashMap<String, String>();
        globalTags.put("idc", "hz");
        globalTags.put("app", "demo");
        // Compared as maps, so the order of tags in the file does not matter, and exactly these
        // two entries must remain.
        assertEquals(globalTags, KMonitorConfig.getGlobalTags().getUnmodifiableTags());
    }
}
