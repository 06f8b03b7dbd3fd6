/*
 * Exercises the Flume path against an in-process FlumeSource on a free local port: a sink built
 * from configuration sends events for one sampled record, the started factory delivers a raw value
 * within its first ticks, AgentClient reconnects after a failed send, and AgentIp reads the agent
 * address from a host-info file. startSource adds the flume sink to KMonitorConfig once before any
 * test, and stopSource stops the factory first and then the source.
 */
package com.taobao.kmonitor;

import static com.taobao.kmonitor.TestSupport.body;
import static com.taobao.kmonitor.TestSupport.sample;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.taobao.kmonitor.TestSupport.FlumeSource;
import com.taobao.kmonitor.core.MetricsConfig;
import com.taobao.kmonitor.core.MetricsRecord;
import com.taobao.kmonitor.core.MetricsSink;
import com.taobao.kmonitor.impl.KMonitorConfig;
import com.taobao.kmonitor.net.AgentClient;
import com.taobao.kmonitor.net.AgentIp;
import com.taobao.kmonitor.sink.flume.FlumeSink;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.flume.Event;
import org.apache.flume.event.EventBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FlumeSink sends each value as a Flume event to a ThriftSource on a local port.
 */
public class FlumeSinkTest {
    
    /**
     * Shared by every test in the class; started once before them and stopped after all of them.
     */
    private static FlumeSource source;
    
    @BeforeClass
    public static void startSource() throws Exception {
        int port = TestSupport.freePort();
        source = new FlumeSource(port);
        Map<String, String> sink = new HashMap<String, String>();
        // class selects the implementation through MetricsConfig.getSink, and address points it at
        // the local source.
        sink.put("class", FlumeSink.class.getName());
        sink.put("address", "localhost:" + port);
        sink.put("assigned", "true");
        // Has to be in place before the second test's KMonitorFactory.start, which builds its
        // sinks from the configuration at that moment.
        KMonitorConfig.addSink("flume", sink);
    }
    
    @AfterClass
    public static void stopSource() {
        KMonitorFactory.stop();
        source.stop();
    }
    
    @Test
    public void sinkSendsOneEventPerValue() throws Exception {
        // Builds a sink outside the factory from the kmonitor.sink.flume subset:
        // getInstanceConfigs("sink") groups keys by their first part, and getSink("") reads the
        // bare class key and calls init with that subset.
        MetricsSink sink = MetricsConfig.create("kmonitor", KMonitorConfig.configuration()).getInstanceConfigs("sink")
                .get("flume").getSink("");
        KMonitor monitor = KMonitorFactory.getKMonitor("flume");
        // MAX adds a second value, so this report yields two events: the base value and the .max
        // one.
        monitor.register("latency", MetricType.GAUGE, StatisticsType.MAX, PriorityType.PRECISE);
        monitor.report("latency", new ImmutableMetricTags(Collections.singletonMap("api", "get")), 5);
        // Samples at tick 1 and takes the first record, without waiting for the factory timer.
        MetricsRecord record = sample(monitor, 1).get(0);
        sink.putMetrics(record);
        
        // The trailing space ends the name field of the body, so the plain name cannot also match
        // the event for test_service.latency.max.
        for (String name : Arrays.asList("test_service.latency ", "test_service.latency.max ")) {
            Event event = source.await(name, 10000);
            assertNotNull(name, event);
            // The body splits into at most four fields: name, record timestamp, value, and the
            // space-separated tags kept whole as the rest.
            String[] fields = body(event).split(" ", 4);
            assertEquals(String.valueOf(record.timestamp()), fields[1]);
            assertEquals("5.0", fields[2]);
            // Padding with spaces checks api=get as a whole tag, so a tag like xapi=get or
            // api=getter cannot satisfy it.
            assertTrue(fields[3], (" " + fields[3] + " ").contains(" api=get "));
            assertTrue(fields[3], fields[3].contains("kmon_service_name=test_service"));
            // Service and tenant names from the test properties also travel as event headers.
            assertEquals("test_service", event.getHeaders().get("service"));
            assertEquals("test_tenant", event.getHeaders().get("tenant"));
        }
        sink.close();
    }
    
    @Test
    public void reportedValuesReachTheAgentAfterTheFirstTicks() throws Exception {
        // Starts the shared factory, which stopSource stops after the class.
        KMonitorFactory.start();
        KMonitor monitor = KMonitorFactory.getKMonitor("whole");
        monitor.register("orders", MetricType.RAW, PriorityType.PRECISE);
        monitor.report("orders", 42);
        // 25 s covers the first ticks, given the timer's first run comes about 10 s after start.
        Event event = source.await("test_service.orders ", 25000);
        assertNotNull(event);
        // A RAW value of 42 is sent as the double text 42.0.
        assertEquals("42.0", body(event).split(" ")[2]);
    }
    
    @Test
    public void clientReconnectsOnTheSendAfterAFailedOne() throws Exception {
        // A free port with no listener yet, so the first send cannot arrive.
        int port = TestSupport.freePort();
        AgentClient client = new AgentClient("localhost:" + port);
        client.start();
        // No source listens at this point; append must not throw here for the test to reach the
        // next send.
        client.append(EventBuilder.withBody("down".getBytes(StandardCharsets.UTF_8)));
        // The source opens on the same port only after the failed send, so the next event arrives
        // only if the client connects again.
        FlumeSource restarted = new FlumeSource(port);
        try {
            client.append(EventBuilder.withBody("up".getBytes(StandardCharsets.UTF_8)));
            assertNotNull(restarted.await("up", 10000));
        } finally {
            client.close();
            restarted.stop();
        }
    }
    
    @Test
    public void agentIpIsTheLastIpv4LineOfTheFile() throws Exception {
        File hostinfo = File.createTempFile("hostinfo", null);
        hostinfo.deleteOnExit();
        Files.write(hostinfo.toPath(), Arrays.asList("agent-host", "127.0.0.2", "127.0.0.1", "300.1.2.3"));
        assertEquals("127.0.0.1", AgentIp.getIp(hostinfo.getPath()));
        // A file that does not exist gives an empty string rather than an exception.
        assertEquals("", AgentIp.getIp(hostinfo.getPath() + ".missing"));
    }
}
