/*
 * Holds process-wide monitoring settings in static state. A static initializer loads a properties
 * file once. Each getter then prefers a value given through a setter and otherwise reads its key
 * under the "kmonitor." prefix, falling back to a hard-coded default when the file could not be
 * loaded. Boolean switches are ORed, so a setter can turn a feature on but cannot turn off one
 * that the file enables; string and number values use null or zero to mean "not set". Service
 * name, tenant name and global tags are cached on first read, so later file changes are not seen.
 */
package com.taobao.kmonitor.impl;

import com.taobao.kmonitor.ImmutableMetricTags;
import com.taobao.kmonitor.PriorityType;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.SubsetConfiguration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KMonitorConfig {

    private static final Log LOG = LogFactory.getLog(KMonitorConfig.class);

    // kmonitor 
    public final static String KMONITOR_METRICS_SYSTEM_NAME = "kmonitor";
    public final static String KMONITOR_CONFIG_FILENAME = "kmonitor.properties";
    public final static String KMONITOR_SERVICE_TAG = "kmon_service_name";
    public final static String KMONITOR_TENANT_TAG = "kmon_tenant_name";
    /**
     * All keys below are read relative to this prefix with a dot between, so KMONITOR_SERVICE_NAME
     * is looked up as "kmonitor.service.name" in the file.
     */
    private final static String KMONITOR_CONFIG_PREFIX = "kmonitor";
    private final static String KMONITOR_TENANT_NAME = "tenant.name";
    private final static String KMONITOR_SERVICE_NAME = "service.name";
    private final static String KMONITOR_GLOBAL_TAGS = "metrics.global.tags";
    private final static String KMONITOR_DEBUG_OPEN = "debug.open";
    private final static String SYSTEM_METRICS_ENABLE = "system.metrics.enable";
    private final static boolean DEFAULT_SYSTEM_METRICS_ENABLE = true;
    private final static String SYSTEM_METRICS_REPORT_PERIOD = "system.metrics.report.period";
    /**
     * Used by getSystemMetricsReportPeriod when neither a setter nor the file gives a value; the
     * getter logs the period in seconds.
     */
    private final static long DEFAULT_SYSTEM_METRICS_REPORT_PERIOD = 15;
    
    // alimonitor
    private final static String SYSTEM_ALIMONITOR_CPU_ENABLE = "system.alimonitor.cpu.enbale";
    private final static String SYSTEM_ALIMONITOR_MEM_ENABLE = "system.alimonitor.mem.enbale";
    private final static String SYSTEM_ALIMONITOR_DISK_ENABLE = "system.alimonitor.disk.enbale";
    private final static String SYSTEM_ALIMONITOR_NET_ENABLE = "system.alimonitor.net.enbale";
    private final static String SYSTEM_ALIMONITOR_LOAD_ENABLE = "system.alimonitor.load.enbale";
    private final static String SYSTEM_ALIMONITOR_TSAR_SCRIPT = "system.alimonitor.tsar.script";
    
    // sink config
    private final static String FLUME_SINK_FREQUENCY = "sink.flume.frequency";
    
    /**
     * Replaced by init on each call, and set to null when loading fails, which makes
     * configuration() return null.
     */
    private static PropertiesConfiguration fileConfig = new PropertiesConfiguration();
    /**
     * Prefix view over fileConfig that stays null until the first successful init; every
     * getConfigValue overload returns its default while it is null.
     */
    private static SubsetConfiguration kMonitorConfig;
    
    /**
     * serviceName, tenantName and globalTag double as caches: once non-null they are returned
     * without reading the file again.
     */
    private static String serviceName = null;
    private static String tenantName = null;
    private static ImmutableMetricTags globalTag = null;
    private static boolean fileInited = false;
    private static boolean debugged = false;
    private static boolean systemMetricsEnabled = false;
    /**
     * Zero means no period was set, and getSystemMetricsReportPeriod then reads the file.
     */
    private static long systemMetricsPeriod = 0;
    
    // sink specific
    
    // flume
    private static String sinkAddress = "localhost:4141";
    
    // system monitor alimonitor
    private static boolean systemAlimonitorCpuEnabled = false;
    private static boolean systemAlimonitorMemEnabled = false;
    private static boolean systemAlimonitorDiskEnabled = false;
    private static boolean systemAlimonitorNetEnabled = false;
    private static boolean systemAlimonitorLoadEnabled = false;
    private static String systemAlimonitorTsarScript = null;

    /**
     * Frequency name used by defaultPriorityType when the file has no sink.flume.frequency key.
     */
    private static String defaultSinkFrequency = "NORMAL";
    
    static {
        // Runs once when the class is loaded, so the file is read before any getter is called;
        // init may still be called again later to reload.
        init();
    } 
    
    public static boolean isFileInited() {
        return fileInited;
    }
    
    public static void init() {
        try {
            // Locating the file is left to the configuration library; any failure, including a
            // missing file, lands in the catch below.
            fileConfig = new PropertiesConfiguration(KMONITOR_CONFIG_FILENAME);
            kMonitorConfig = new SubsetConfiguration(fileConfig, KMONITOR_CONFIG_PREFIX, ".");
            // Reading both names here fills their caches from the file, unless a setter already
            // gave a value.
            getKMonitorServiceName();
            getKMonitorTenantName();
            // Set only when loading and both name reads succeeded; a later failed reload does not
            // reset it.
            fileInited = true;
            LOG.info("loaded " + fileConfig.getFileName() + " success");
        } catch (Exception e) {
            // kMonitorConfig is left as it was, so after an earlier success the old file values
            // still answer getConfigValue.
            fileConfig = null;
            LOG.warn("cannot locate " + KMONITOR_CONFIG_FILENAME +",maybe you want to init config by yourself?");
        }
    }

    /**
     * Returns a copy with ${...} variables resolved, taken at call time, so later addSink changes
     * do not appear in a copy already returned.
     */
    public static Configuration configuration() {
        return fileConfig != null ? fileConfig.interpolatedConfiguration() : null;
    }
    
    public static void setSinkAddress(String address) {
        sinkAddress = address;
    }
    
    public static String getSinkAddress() {
        return sinkAddress;
    }
    
    /**
     * Copies the given settings into the loaded configuration under "kmonitor.sink.<sinkName>.";
     * for example addSink("flume", {"class": "X"}) stores kmonitor.sink.flume.class=X in
     * fileConfig. It writes through kMonitorConfig, so it relies on a prior successful init.
     */
    public static void addSink(String sinkName, Map<String, String> sinkConfMap) {
        Map<String, Object> sinkMap = new HashMap<String, Object>();
        for (Map.Entry<String, String> entry : sinkConfMap.entrySet()) {
            // The leading dot makes each key fall under the empty-prefix subset below, which
            // strips the dot again, so the copy sees the plain names.
            sinkMap.put("." + entry.getKey(), entry.getValue());
        }
        MapConfiguration sinkMapConfig = new MapConfiguration(sinkMap);
        SubsetConfiguration sinkSubsetConfig = new SubsetConfiguration(sinkMapConfig, "", ".");
        SubsetConfiguration kmonitorSinksConfig = new SubsetConfiguration(kMonitorConfig, "sink", ".");
        SubsetConfiguration kmonitorSinkConfig = new SubsetConfiguration(kmonitorSinksConfig, sinkName, ".");
        // copy sets each key through the nested subsets, which add "sink." and "<sinkName>." in
        // turn before the key reaches fileConfig.
        kmonitorSinkConfig.copy(sinkSubsetConfig);
    }

    public static void setKMonitorServiceName(String name) {
        serviceName = name;
    }
    
    /**
     * A value from the setter or an earlier read wins; the file is read only while the cache is
     * null, and a missing key leaves it null, so the next call reads again.
     */
    public static String getKMonitorServiceName() {
        if (serviceName == null && kMonitorConfig != null) {
            serviceName = kMonitorConfig.getString(KMONITOR_SERVICE_NAME);
        }
        return serviceName;
    }
    
    public static void setKMonitorTenantName(String name) {
        tenantName = name;
    }
    
    public static String getKMonitorTenantName() {
        if (tenantName == null && kMonitorConfig != null) {
            tenantName = kMonitorConfig.getString(KMONITOR_TENANT_NAME);
        }
        return tenantName;
    }

    public static void openDebug() {
        debugged = true;
    }
    
    public static boolean debugOpen() {
        // A file value of true also enables debug, and nothing here resets the flag once openDebug
        // has set it.
        return debugged || getConfigValue(KMONITOR_DEBUG_OPEN, false);
    }
    
    /**
     * Parses "key:value" entries from the global tags key once and caches the result; for example
     * " env : prod " becomes env=prod, while "a:b:c" or ":x" is skipped with a warning.
     */
    public static ImmutableMetricTags getGlobalTags() {
        if (globalTag == null) {
            String[] globalTags;
            try {
                globalTags = kMonitorConfig.getStringArray(KMONITOR_GLOBAL_TAGS);
            } catch (Exception ex) {
                // Also reached when kMonitorConfig is null, since the read above then throws; the
                // empty result is cached.
                LOG.warn("failed to get global tags, use empty tags instead");
                globalTag = ImmutableMetricTags.EMPTY_METRIC_TAGS;
                return globalTag;
            }
            if (globalTags.length == 0) {
                LOG.info("empty global tags in config");
                globalTag = ImmutableMetricTags.EMPTY_METRIC_TAGS;
            }
            Map<String, String> tagKVs = new HashMap<String, String>();
            for (String tag : globalTags) {
                String[] kv = tag.split(":");
                if (kv.length != 2) {
                    LOG.warn("invalid global tag: " + tag);
                    continue;
                }
                String key = kv[0].trim();
                String value = kv[1].trim();
                if (key.isEmpty() || value.isEmpty()) {
                    LOG.warn("invalid global tag, key/value should not be empty: " + tag);
                    continue;
                }
                LOG.info("add global tag from config, " + key + "=" + value);
                tagKVs.put(key, value);
            }
            // Built from whatever entries survived, so a list with no valid entry still yields an
            // empty tag set.
            globalTag = new ImmutableMetricTags(tagKVs);
        }
        return globalTag;
    }
    
    public static void enableSystemMetrics() {
        systemMetricsEnabled = true;
    }
    
    /**
     * The three overloads differ only in the typed getter; each returns defaultValue when the file
     * was not loaded or the key is missing.
     */
    public static boolean getConfigValue(String key, boolean defaultValue) {
        return kMonitorConfig == null ? defaultValue : kMonitorConfig.getBoolean(key, defaultValue);
    }
    
    public static long getConfigValue(String key, long defaultValue) {
        return kMonitorConfig == null ? defaultValue : kMonitorConfig.getLong(key, defaultValue);
    }
    
    public static String getConfigValue(String key, String defaultValue) {
        return kMonitorConfig == null ? defaultValue : kMonitorConfig.getString(key, defaultValue);
    }
    
    public static PriorityType defaultPriorityType() {
        // Reads the sink frequency name, falling back to "NORMAL", and maps it to a PriorityType;
        // KMonitorImpl uses this when a metric is registered without a priority.
        return PriorityType.getPriorityTypeByName(getConfigValue(FLUME_SINK_FREQUENCY, defaultSinkFrequency));
    }
    
    public static boolean isSystemMetricsEnabled() {
        // Defaults to true, so system metrics are on unless the file sets the key to false and
        // enableSystemMetrics was not called.
        return systemMetricsEnabled || getConfigValue(SYSTEM_METRICS_ENABLE, DEFAULT_SYSTEM_METRICS_ENABLE);
    }
    
    public static boolean isSystemAlimonitorCpuEnabled() {
    	// Each resource switch below is off unless its setter passed true or its file key is true.
    	return systemAlimonitorCpuEnabled || getConfigValue(SYSTEM_ALIMONITOR_CPU_ENABLE, false);
    }
    
    public static boolean isSystemAlimonitorDiskEnabled() {
    	return systemAlimonitorDiskEnabled || getConfigValue(SYSTEM_ALIMONITOR_DISK_ENABLE, false);
    }
    
    public static boolean isSystemAlimonitorLoadEnabled() {
    	return systemAlimonitorLoadEnabled || getConfigValue(SYSTEM_ALIMONITOR_LOAD_ENABLE, false);
    }
    
    public static boolean isSystemAlimonitorMemEnabled() {
    	return systemAlimonitorMemEnabled || getConfigValue(SYSTEM_ALIMONITOR_MEM_ENABLE, false);
    }
    
    public static boolean isSystemAlimonitorNetEnabled() {
    	return systemAlimonitorNetEnabled || getConfigValue(SYSTEM_ALIMONITOR_NET_ENABLE, false);
    }
    
    public static void setSystemAlimonitorCpuEnabled(boolean systemAlimonitorCpuEnabled) {
        KMonitorConfig.systemAlimonitorCpuEnabled = systemAlimonitorCpuEnabled;
    }
    
    public static void setSystemAlimonitorDiskEnabled(boolean systemAlimonitorDiskEnabled) {
        KMonitorConfig.systemAlimonitorDiskEnabled = systemAlimonitorDiskEnabled;
    }
    
    public static void setSystemAlimonitorNetEnabled(boolean systemAlimonitorNetEnabled) {
        KMonitorConfig.systemAlimonitorNetEnabled = systemAlimonitorNetEnabled;
    }

    public static void setSystemAlimonitorLoadEnabled(boolean systemAlimonitorLoadEnabled) {
        KMonitorConfig.systemAlimonitorLoadEnabled = systemAlimonitorLoadEnabled;
    }

    public static void setSystemAlimonitorMemEnabled(boolean systemAlimonitorMemEnabled) {
        KMonitorConfig.systemAlimonitorMemEnabled = systemAlimonitorMemEnabled;
    }

    public static String getSystemAlimonitorTsarScript() {
        // A non-null value from the setter wins; otherwise the file key is used, or the empty
        // string when the key is absent.
        return systemAlimonitorTsarScript != null ? systemAlimonitorTsarScript : getConfigValue(SYSTEM_ALIMONITOR_TSAR_SCRIPT, "");
    }

    public static void setSystemAlimonitorTsarScript(String systemAlimonitorTsarScript) {
        KMonitorConfig.systemAlimonitorTsarScript = systemAlimonitorTsarScript;
    }

    /**
     * The getter treats zero as unset, so passing 0 restores the file or default value.
     */
    public static void setSystemMetricsReportPeriod(int n) {
        systemMetricsPeriod = n;
    }
    
    public static long getSystemMetricsReportPeriod() {
        // For example, after setSystemMetricsReportPeriod(30) this returns 30; with no setter call
        // and no key in the file it returns 15.
        long period = systemMetricsPeriod != 0 ? systemMetricsPeriod : getConfigValue(SYSTEM_METRICS_REPORT_PERIOD, DEFAULT_SYSTEM_METRICS_REPORT_PERIOD);
        LOG.info("system metrics report period: " + period + "s");
        return period;
    }
    
}
