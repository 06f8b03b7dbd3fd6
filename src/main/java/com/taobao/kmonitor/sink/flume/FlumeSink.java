/*
 * Sends metric records to an agent through an AgentClient. init reads the topic, worker count,
 * queue capacity and address from the configuration, or uses the defaults and KMonitorConfig when
 * the configuration is null. It then builds and starts the client, and it must run before
 * putMetrics or close, which both use that client. putMetrics turns each value of a record into
 * one UTF-8 text line, adds a service header and a tenant header when one is set, and hands the
 * record's lines to the client as one batch.
 */
package com.taobao.kmonitor.sink.flume;

import com.taobao.kmonitor.common.TagsUtils;
import com.taobao.kmonitor.core.MetricsRecord;
import com.taobao.kmonitor.core.MetricsSink;
import com.taobao.kmonitor.core.MetricsValue;
import com.taobao.kmonitor.impl.KMonitorConfig;
import com.taobao.kmonitor.net.AgentClient;
import com.taobao.kmonitor.net.AgentIp;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.SubsetConfiguration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.flume.Event;
import org.apache.flume.event.EventBuilder;

/**
 * hadoop metric将指标发向什么地方的接口
 *
 */
public class FlumeSink implements MetricsSink {

    private final static Log LOG = LogFactory.getLog(FlumeSink.class);

    /**
     * 数据传输的地址,指向本地的agent
     */
    public static final String FLUME_ADDRESS = "address";
    public static final String DEFAULT_FLUME_ADDRESS = "localhost:4141";
    /**
     * agent拿到数据要发往的flume sink topic
     */
    public static final String FLUME_TOPIC = "topic";
    public static final String DEFAULT_FLUME_TOPIC = "metrics-topic";
    private static final String UTF8_ENCODING = "UTF-8";
    private static final Charset UTF8_CHARSET = Charset.forName(UTF8_ENCODING);
    /**
     * 地址是否已经指定，如果是false,地址是localhost:port,否则为真实的ip:port或者vip
     */
    private static final String FLUME_ASSIGNED = "assigned";
    /**
     * 与agent通信的线程数量
     */
    private static final String FLUME_WORKER_SIZE = "worker";
    /**
     * 通信的队列消息容量
     */
    private static final String FLUME_QUEUE_CAPACITY = "queue.capacity";
    private static final int DEFAULT_FLUME_WORKER_SIZE = 2;
    private static final int DEFAULT_FLUME_QUEUE_CAPACITY = 99999;

    private static final String DEFAULT_FLUME_ASSIGNED = "false";
    private static final String DEFAULT_HOST_PORT_SEPARATOR = ":";
    /**
     * 1800000 ms is 30 minutes; checkDelay only logs records older than this against the local
     * clock and never drops them.
     */
    private static final long MAX_DELAY = 1800000;

    private AgentClient client;
    private String topic;

    /**
     * Builds the agent host:port. When assigned is not "true", the configured host is replaced by
     * AgentIp.getIp() if that is non-empty, and the configured port is kept, so the address must
     * then contain a colon. Boolean.valueOf treats any other text as false. For example, the
     * default localhost:4141 with agent IP X gives X:4141, and with an empty IP it stays
     * localhost:4141. When assigned is true, the address is used as given.
     */
    private String agentAddress(SubsetConfiguration conf) {
        String address = conf.getString(FLUME_ADDRESS, DEFAULT_FLUME_ADDRESS);
        boolean assigned = Boolean.valueOf(conf.getString(FLUME_ASSIGNED, DEFAULT_FLUME_ASSIGNED));
        if (!assigned) {
            String[] hostPort = address.split(DEFAULT_HOST_PORT_SEPARATOR);
            String agentIp = AgentIp.getIp();
            String host = agentIp.isEmpty() ? hostPort[0] : agentIp;
            String port = hostPort[1];
            address = host + DEFAULT_HOST_PORT_SEPARATOR + port;
        }
        LOG.info("sink to agent address:" + address);
        return address;
    }

    /**
     * Dumps one value at debug level; putMetrics calls it only when debug logging is on, so the
     * string is built only then.
     */
    private static <T> void showMetric(String name, String tag, long time, T value) {
        LOG.debug("send message detail:");
        StringBuilder sb = new StringBuilder();
        sb.append("name:").append(name).append("\n");
        sb.append("tags:").append(tag).append("\n");
        sb.append("timestamp:").append(time).append("\n");
        sb.append("value:").append(value).append("\n");
        LOG.debug(sb.toString());
    }

    @Override
    public void init(SubsetConfiguration conf) {
        // A null conf gives every setting its default, and the address then comes from
        // KMonitorConfig instead of agentAddress.
        this.topic = conf != null ? conf.getString( FLUME_TOPIC, DEFAULT_FLUME_TOPIC ) : DEFAULT_FLUME_TOPIC;
        int worker = conf != null ? conf.getInt( FLUME_WORKER_SIZE, DEFAULT_FLUME_WORKER_SIZE ) : DEFAULT_FLUME_WORKER_SIZE;
        int queueCapacity = conf != null ? conf.getInt( FLUME_QUEUE_CAPACITY, DEFAULT_FLUME_QUEUE_CAPACITY ) : DEFAULT_FLUME_QUEUE_CAPACITY;
        String address = conf == null ? KMonitorConfig.getSinkAddress() : this.agentAddress(conf);
        this.client = new AgentClient(address, worker, queueCapacity);
        this.client.start();
        LOG.info("flume topic is : " + topic);
    }

    @Override
    public void putMetrics(MetricsRecord record) {
        final List<Event> flumeEvents = new ArrayList<>();
        // Tags are rendered once per record and shared by all of its values.
        String tagsString = TagsUtils.convertMetricsTagToString(record.tags());
        this.checkDelay(record.timestamp());

        for (MetricsValue metric : record.metrics()) {
            StringBuilder metricBuilder = new StringBuilder();
            // Each line is name, timestamp, value and tags separated by spaces; for example, name
            // qps, timestamp 1000, value 5 and tags T give "qps 1000 5 T".
            metricBuilder.append(metric.name()).append(" ");
            metricBuilder.append(record.timestamp()).append(" ");
            metricBuilder.append(metric.value()).append(" ");
            metricBuilder.append(tagsString);

            final Event flumeEvent = EventBuilder.withBody(metricBuilder.toString().getBytes(UTF8_CHARSET));
            flumeEvent.getHeaders().put("service", record.getService());
            // The tenant header is added only when a tenant name is configured.
            if (KMonitorConfig.getKMonitorTenantName() != null) {
                flumeEvent.getHeaders().put("tenant", KMonitorConfig.getKMonitorTenantName());
            }
            flumeEvents.add(flumeEvent);
            if (LOG.isDebugEnabled()) {
                showMetric(metric.name(), tagsString, record.timestamp(), metric.value());
            }
        }

        // A record with no values sends nothing.
        if (!flumeEvents.isEmpty()) {
            this.client.appendBatch(flumeEvents);
            LOG.debug("send message to agent success");
        }
    }

    private void checkDelay(long timestamp) {
        // A timestamp ahead of the local clock gives a negative gap and is never reported.
        if (System.currentTimeMillis() - timestamp > MAX_DELAY){
            LOG.error("client send metric delay at least 30 min!");
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
        // Requires init to have created the client.
        this.client.close();
    }
}
