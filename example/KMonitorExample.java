import com.taobao.kmonitor.ImmutableMetricTags;
import com.taobao.kmonitor.KMonitor;
import com.taobao.kmonitor.KMonitorFactory;
import com.taobao.kmonitor.MetricType;
import com.taobao.kmonitor.PriorityType;
import com.taobao.kmonitor.StatisticsType;

import java.util.Collections;

/**
 * Reports a gauge with statistics, a QPS and a raw metric to the Flume agent of kmonitor.properties,
 * for long enough that the timer (which starts 10 s after start) samples them.
 */
public class KMonitorExample {
    
    public static void main(String[] args) throws Exception {
        KMonitorFactory.start();
        KMonitor monitor = KMonitorFactory.getKMonitor("example");
        monitor.register("latency", MetricType.GAUGE, StatisticsType.MIN | StatisticsType.MAX
                | StatisticsType.PERCENTILE_99 | StatisticsType.SUM, PriorityType.PRECISE);
        monitor.register("requests", MetricType.QPS, PriorityType.PRECISE);
        monitor.register("orders", MetricType.RAW, PriorityType.PRECISE);
        
        ImmutableMetricTags get = new ImmutableMetricTags(Collections.singletonMap("api", "get"));
        ImmutableMetricTags put = new ImmutableMetricTags(Collections.singletonMap("api", "put"));
        for (int second = 0; second < 16; second++) {
            monitor.report("latency", get, 10 + second);
            monitor.report("latency", put, 30 + second);
            monitor.report("requests", get, 20);
            monitor.report("orders", 100 + second);
            Thread.sleep(1000);
        }
        KMonitorFactory.stop();
        System.out.println("done: the agent writes what it received to example/received/");
    }
}
