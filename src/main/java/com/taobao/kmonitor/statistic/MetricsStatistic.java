/*
 * Builds one self-monitoring record per call and appends it to the caller's list. For each monitor
 * from KMonitorFactory it adds one value per dimension name, holding that dimension's count, plus
 * one total over all monitors. The record is stamped with the current time and the global tags.
 */
package com.taobao.kmonitor.statistic;

import com.taobao.kmonitor.KMonitorFactory;
import com.taobao.kmonitor.common.SystemUtils;
import com.taobao.kmonitor.common.ToolUtils;
import com.taobao.kmonitor.core.MetricsInfo;
import com.taobao.kmonitor.core.MetricsRecord;
import com.taobao.kmonitor.core.MetricsValue;
import com.taobao.kmonitor.impl.KMonitorImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * sdk 实例的客户端统计
 * 
 */
public class MetricsStatistic {
	
	private static final String METRICS_STATISTIC = "kmstatistic";
	
	private static final String METRICS_TOTAL_DIMENSIONS = "total";
	
	private static final String METRICS_DIMENSION = "dimension";
	
	private volatile MetricsInfo info;
	
	public MetricsStatistic() {
		// Created once and reused as the info of every record this instance builds.
		this.info = new MetricsInfo(METRICS_STATISTIC, METRICS_STATISTIC);
	}

	public void record(List<MetricsRecord> records) {
		List<MetricsValue> values = new ArrayList<MetricsValue>();
		int total = 0;
		for(KMonitorImpl kMonitor : KMonitorFactory.getKmonitors()) {
			Map<String, Integer> dimensions = kMonitor.getDimensions();
			for(String name : dimensions.keySet()) {
				String newName = ToolUtils.buildMetricName(METRICS_STATISTIC, KMonitorFactory.getServiceName(), 
						kMonitor.getkMonitorName(), name, METRICS_DIMENSION);
				int number = dimensions.get(name);
				MetricsValue value = new MetricsValue(newName, number);
				values.add(value);
				// Example: monitors with {a=3} and {b=4, c=1} give three values and a total of 8;
				// with no monitors, only a total of 0 is added.
				total += number;
			}
		}
		MetricsValue totalValue = new MetricsValue(ToolUtils.buildMetricName(METRICS_STATISTIC, KMonitorFactory.getServiceName(), 
				METRICS_TOTAL_DIMENSIONS, METRICS_DIMENSION), total);
		values.add(totalValue);
		MetricsRecord record = new MetricsRecord(this.info, SystemUtils.now(), 
				KMonitorFactory.getGlobalTags().getTags(), values);
		records.add(record);
	}
}
