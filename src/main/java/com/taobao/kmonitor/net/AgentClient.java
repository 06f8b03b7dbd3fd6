/*
 * Ships Flume events to a Flume agent's Thrift source, using framed transport and the compact
 * protocol. Callers convert events and hand them to a small thread pool. Each pooled task takes
 * one shared lock, reconnects the single ClientWrapper if it is down, then sends; a Thrift failure
 * closes the wrapper so the next task reconnects. start must be called before appends are
 * accepted. close stops intake, drains the pool for a bounded time and closes the connection.
 * Failed sends are logged and their events dropped, with no retry.
 */
package com.taobao.kmonitor.net;

import com.taobao.kmonitor.common.ToolUtils;
import com.taobao.kmonitor.tool.ToolUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.flume.Event;
import org.apache.flume.thrift.Status;
import org.apache.flume.thrift.ThriftFlumeEvent;
import org.apache.flume.thrift.ThriftSourceProtocol;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.transport.TFastFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * flumeNG agent client
 *
 */
public class AgentClient {
    private static final Logger log = LoggerFactory.getLogger(AgentClient.class);
    /**
     * Also the core pool size whatever the worker argument is; worker can only raise the maximum.
     */
    private static final int DEFAULT_POOL_SIZE = 2;
    private static final int DEFAULT_TASK_QUEUE_SIZE = 99999;
    private HostInfo hostInfo;
    /**
     * Replaced only by reConnect, which runs inside pooled tasks while they hold lock.
     */
    private ClientWrapper client;
    private static final int DEFAULT_TIMEOUT = 3000;
    /**
     * Gates both append methods and reconnects; cleared first in close, before the pool is shut
     * down.
     */
    private volatile boolean running;
    /**
     * Serializes every send and reconnect on the shared client, so pool threads beyond one never
     * send in parallel.
     */
    private Lock lock;
    private ExecutorService pool;

    public AgentClient(String address) {
        this(address, DEFAULT_POOL_SIZE, DEFAULT_TASK_QUEUE_SIZE);
    }

    public AgentClient(String address, int worker, int queueSize) {
        hostInfo = new HostInfo(address);
        lock = new ReentrantLock();
        client = new ClientWrapper(hostInfo);
        running = false;
        // Threads above the core size are created only once the bounded queue is full, and they
        // end as soon as they are idle (keep-alive 0). A queueSize below 1 is raised to 1. When
        // both the queue and the maximum threads are full, submit throws
        // RejectedExecutionException under the default policy.
        pool = new ThreadPoolExecutor(DEFAULT_POOL_SIZE,
                Math.max(DEFAULT_POOL_SIZE, worker), 0,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(
                        Math.max(1, queueSize)), ToolUtil
                        .buildNameThreadFactory("agent-client"));
    }

    private void checkSocket() {
        // After close() queued tasks send only on a connection that is still open.
        if (running && !client.isStart()) {
            reConnect();
        }
    }

    /**
     * A fresh wrapper and socket are built rather than reopening the old one. If that connect
     * fails, started stays false and the send that follows throws through checkStarted.
     */
    private void reConnect() {
        client = new ClientWrapper(hostInfo);
        client.start();
    }

    public void append(final Event event) {
        if (event != null && running) {
            // Conversion runs on the caller's thread before the task is queued; a null event, or
            // any event given while not running, is dropped silently.
            final ThriftFlumeEvent e = new ThriftFlumeEvent(event.getHeaders(),
                    ByteBuffer.wrap(event.getBody()));
            pool.submit(new Runnable() {
                @Override
                public void run() {
                    lock.lock();
                    try {
                        checkSocket();
                        Status status = client.append(e);
                        if (status != Status.OK) {
                            log.warn("client send event failed");
                        }
                    } catch (TException e1) {
                        // Closing marks the wrapper not started, which makes the next task's
                        // checkSocket reconnect.
                        client.close();
                        log.warn("client send event error: {} {}", e1.getMessage(), ToolUtils.throwableToString(e1));
                    } finally {
                        lock.unlock();
                    }
                }
            });
        }
    }

    public void appendBatch(final List<Event> events) {
        if (events != null && running) {
            // The whole list goes out as one batch call, and an empty list queues no task; a null
            // element throws here on the caller's thread.
            final List<ThriftFlumeEvent> es = new ArrayList<ThriftFlumeEvent>();
            for (Event e : events) {
                es.add(new ThriftFlumeEvent(e.getHeaders(), ByteBuffer
                        .wrap(e.getBody())));
            }
            if (!es.isEmpty()) {
                pool.submit(new Runnable() {
                    @Override
                    public void run() {
                        lock.lock();
                        try {
                            checkSocket();
                            Status status = client.appendBatch(es);
                            if (status != Status.OK) {
                                log.warn("client send event failed");
                            }
                        } catch (TException e) {
                            client.close();
                            log.warn("client send event error: {} {}", e.getMessage(), ToolUtils.throwableToString(e));
                        } finally {
                            lock.unlock();
                        }
                    }
                });
            }
        }
    }

    public boolean isRunning() {
        return this.running;
    }

    public void start() {
        // running is set even if the connect failed, because the first queued task then retries
        // through checkSocket.
        client.start();
        this.running = true;
    }

    /**
     * Tasks already queued still run after shutdown, for up to the timeout, before the connection is
     * closed. Appends made after running turns false are dropped.
     */
    public void close() {
        this.running = false;
        pool.shutdown();
        try {
            pool.awaitTermination(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt status; the connection is still closed below.
            Thread.currentThread().interrupt();
        }
        client.close();
    }

    private class HostInfo {
        public String host;
        public int port;

        public HostInfo(String address) {
            init(address);
        }

        private void init(String address) {
            // Only the first whitespace-separated address is used, split as host:port. For
            // example, "agenthost:4141 backup:4141" gives host agenthost and port 4141. A missing
            // port throws ArrayIndexOutOfBoundsException, and a non-numeric one throws
            // NumberFormatException.
            String oneAddr = address.split("\\s+")[0];
            String[] hostPort = oneAddr.split(":");
            host = hostPort[0];
            port = Integer.valueOf(hostPort[1]);
        }
    }

    public static class ClientWrapper {
        private TSocket socket;
        private ThriftSourceProtocol.Client client;
        private TTransport transport;
        /**
         * Set only after the transport opened and the Thrift client was built; both send methods
         * refuse to touch client until it is true.
         */
        private volatile boolean started;

        public ClientWrapper(HostInfo hostInfo) {
            this(hostInfo.host, hostInfo.port);
        }

        public ClientWrapper(String host, int port) {
            this.socket = new TSocket(host, port, DEFAULT_TIMEOUT);
            this.started = false;
        }

        public Status append(ThriftFlumeEvent event) throws TException {
            checkStarted();
            return client.append(event);
        }

        public Status appendBatch(List<ThriftFlumeEvent> events)
                throws TException {
            checkStarted();
            return client.appendBatch(events);
        }

        private void checkStarted() throws TTransportException {
            // After a failed connect there is no thrift client; the send fails like a lost one.
            if (!started) {
                throw new TTransportException(TTransportException.NOT_OPEN, "not connected to agent");
            }
        }

        public void start() {
            transport = new TFastFramedTransport(socket);
            // A new framed transport wraps the same socket on every call; opening is skipped when
            // the socket is already open, leaving started unchanged.
            if (!transport.isOpen()) {
                try {
                    transport.open();
                    client = new ThriftSourceProtocol.Client(
                            new TCompactProtocol(transport));
                    started = true;
                } catch (TTransportException e) {
                    log.error("connect to agent failed! {}", ToolUtils.throwableToString(e));
                    // A failed connect is logged rather than thrown, leaving started false.
                    close();
                }
            }
        }

        public boolean isStart() {
            return started;
        }

        public void close() {
            // transport stays null until start has run once.
            if (transport != null) {
                transport.close();
            }
            this.started = false;
        }
    }
}
