/*
 * Test helpers: sample a monitor the way the metrics timer does, flatten records into
 * name-to-value maps, pick a free local port, and run an in-process Flume thrift source on that
 * port that stores events in a memory channel. Tests start a FlumeSource, point the sink at its
 * port, poll it with await, and must call stop when done.
 */
package com.taobao.kmonitor;

import com.taobao.kmonitor.core.MetricsCollector;
import com.taobao.kmonitor.core.MetricsPriority;
import com.taobao.kmonitor.core.MetricsRecord;
import com.taobao.kmonitor.core.MetricsTag;
import com.taobao.kmonitor.core.MetricsValue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.flume.Channel;
import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.Transaction;
import org.apache.flume.channel.ChannelProcessor;
import org.apache.flume.channel.MemoryChannel;
import org.apache.flume.channel.ReplicatingChannelSelector;
import org.apache.flume.conf.Configurables;
import org.apache.flume.source.ThriftSource;

/**
 * Sampling as MetricsSystem's timer does it, and a Flume ThriftSource on a local port.
 */
public class TestSupport {
    
    /** The records that a tick samples from one monitor. */
    public static List<MetricsRecord> sample(KMonitor monitor, int tick) {
        MetricsCollector collector = new MetricsCollector();
        // The tick is turned into a priority as the timer does, and the collector gathers whatever
        // records the monitor writes.
        monitor.getMetrics(MetricsPriority.tickToPriority(tick), collector, true);
        return collector.getRecords();
    }
    
    /** The values of the records, by metric name; the last one wins. */
    public static Map<String, Object> values(List<MetricsRecord> records) {
        // Values with the same metric name across records overwrite each other in record order.
        Map<String, Object> values = new HashMap<String, Object>();
        for (MetricsRecord record : records) {
            for (MetricsValue value : record.metrics()) {
                values.put(value.name(), value.value());
            }
        }
        return values;
    }
    
    /**
     * The tag values of one record by tag name; a repeated name keeps its last value.
     */
    public static Map<String, String> tags(MetricsRecord record) {
        Map<String, String> tags = new HashMap<String, String>();
        for (MetricsTag tag : record.tags()) {
            tags.put(tag.name(), tag.value());
        }
        return tags;
    }
    
    public static int freePort() throws IOException {
        // Port 0 lets the system choose a free port; the socket is closed before returning, so the
        // port is free but not reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
    
    /** A Flume agent's thrift source (compact protocol) on localhost:port, into a memory channel. */
    public static class FlumeSource {
        
        private final ThriftSource source = new ThriftSource();
        
        private final MemoryChannel channel = new MemoryChannel();
        
        public FlumeSource(int port) {
            // An empty context gives the memory channel its default settings.
            Configurables.configure(channel, new Context());
            // A replicating selector over a single channel sends every event to that channel.
            ReplicatingChannelSelector selector = new ReplicatingChannelSelector();
            selector.setChannels(Collections.<Channel>singletonList(channel));
            source.setChannelProcessor(new ChannelProcessor(selector));
            Context context = new Context();
            context.put(ThriftSource.CONFIG_BIND, "localhost");
            context.put(ThriftSource.CONFIG_PORT, String.valueOf(port));
            // The sender must use the compact protocol too or the source can't decode its events.
            context.put(ThriftSource.CONFIG_PROTOCOL, ThriftSource.COMPACT_PROTOCOL);
            Configurables.configure(source, context);
            // The channel starts before the source so that received events have somewhere to go.
            channel.start();
            source.start();
        }
        
        /** The first event whose body starts with the prefix, within the timeout; null if none. */
        public Event await(String bodyPrefix, long timeoutMillis) throws InterruptedException {
            long deadline = System.currentTimeMillis() + timeoutMillis;
            while (System.currentTimeMillis() < deadline) {
                // Each poll takes at most one event in its own transaction; an event that doesn't
                // match the prefix is taken and dropped.
                Transaction transaction = channel.getTransaction();
                transaction.begin();
                Event event = channel.take();
                transaction.commit();
                transaction.close();
                if (event == null) {
                    // An empty channel waits 100 ms before polling again.
                    Thread.sleep(100);
                } else if (body(event).startsWith(bodyPrefix)) {
                    return event;
                }
            }
            return null;
        }
        
        public void stop() {
            // The source stops first so nothing is written into a stopped channel.
            source.stop();
            channel.stop();
        }
    }
    
    public static String body(Event event) {
        // Bodies are decoded as UTF-8 text.
        return new String(event.getBody(), StandardCharsets.UTF_8);
    }
}
