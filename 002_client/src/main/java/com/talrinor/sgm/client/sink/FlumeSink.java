/*
 * Sends log records to Flume collectors over a Flume RpcClient whose hosts and settings arrive in
 * CollectorEvent messages. start registers the sink on the EventBus. Each event rebuilds the
 * client configuration, and a new client is built from a shuffled, size-capped host subset when
 * there is no client or none of its connections remain. Both send methods drop records while no
 * active client exists, and a delivery failure closes the client until a later event brings hosts.
 * send, process and fillSecurity synchronize on the sink, which guards the swapping of client and
 * connection.
 */
package com.talrinor.sgm.client.sink;

import com.talrinor.com.alibaba.fastjson.JSONObject;
import com.talrinor.org.apache.commons.lang3.StringUtils;
import com.talrinor.org.apache.commons.lang3.math.NumberUtils;
import com.talrinor.sgm.agent.event.EventBus;
import com.talrinor.sgm.agent.event.EventListener;
import com.talrinor.sgm.client.config.SgmClientContext;
import com.talrinor.sgm.client.event.CollectorEvent;
import com.talrinor.sgm.client.http.ThrowableTask;
import com.talrinor.sgm.client.util.Charsets;
import com.talrinor.sgm.client.util.LogUtil;
import com.talrinor.sgm.client.util.SecurityUtil;
import com.talrinor.sgm.client.util.digest.DigestUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.flume.Event;
import org.apache.flume.EventDeliveryException;
import org.apache.flume.api.FailoverRpcClient;
import org.apache.flume.api.RpcClient;
import org.apache.flume.api.RpcClientFactory;
import org.apache.flume.event.SimpleEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlumeSink implements Sink, EventListener<CollectorEvent> {
    private static final Logger logger = LoggerFactory.getLogger(FlumeSink.class);

    /**
     * Current client; null before the first usable CollectorEvent, after a failed creation and
     * after close.
     */
    RpcClient client;
    /**
     * Latest host list from a CollectorEvent; shuffle reorders it in place.
     */
    List collectorHost;
    Properties clientConf;
    /**
     * Hosts the current client was built with, a subset of collectorHost; compared with each new
     * host list to decide on a rebuild.
     */
    String[] connection;

    /**
     * Key read from clientConf for the most hosts per client; an absent or non-numeric value falls
     * back to 3.
     */
    private static final String MAX_CONNECTION = "sgm.maxConnection";
    private static final int DEFAULT_MAX_CONNECTION = 3;
    private static final String DEFAULT_CONFIG_CLIENT_TYPE = FailoverRpcClient.class.getCanonicalName();
    private static final String DEFAULT_CONFIG_COMPRESSION_TYPE = "deflate";
    private static final String DEFAULT_MAX_IO_WORKERS = "4";
    private static final int DEFAULT_PORT = 51799;

    public synchronized void send(Object key, String log, String type) {
        // Records with a blank type or log are dropped silently, as are all records while no
        // active client exists.
        if (client != null && client.isActive() && StringUtils.isNotBlank(type) && StringUtils.isNotBlank(log)) {
            Event event = new SimpleEvent();

            event.getHeaders().put("topic", type);
            if (key != null) {
                event.getHeaders().put("key", key.toString());
            }
            event.setBody(log.getBytes(Charset.forName("UTF-8")));
            fillSecurity(event);
            try {
                List<Event> list = new ArrayList<Event>();
                list.add(event);
                client.appendBatch(list);
            } catch (EventDeliveryException e) {
                // A delivery failure means no host accepted the event. The client is closed and
                // nulled, so later sends are dropped until process installs a new one.
                close();
                LogUtil.warn(logger, "close rpc client because all of hosts can not connected, waiting for next response from sgm-console to reactive flume sink");
            } catch (Throwable e) {
                if (logger.isDebugEnabled()) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    public synchronized void send(List<SinkData> logs) {
        if (client != null && client.isActive() && logs != null && !logs.isEmpty()) {
            List<Event> events = new LinkedList<Event>();
            int size = 0;
            for (SinkData log : logs) {
                // Entries with a blank topic are skipped; size counts only the events actually
                // added.
                if (StringUtils.isNotBlank(log.getTopic())) {
                    Event event = new SimpleEvent();
                    event.getHeaders().put("topic", log.getTopic());
                    if (log.getKey() != null) {
                        event.getHeaders().put("key", log.getKey().toString());
                    }
                    event.setBody(log.getLog().getBytes(Charset.forName("UTF-8")));
                    fillSecurity(event);
                    events.add(event);
                    size++;
                }
            }
            try {
                client.appendBatch(events);
                if (logger.isDebugEnabled()) {
                    LogUtil.debug(logger, "send {} event in a batch to flume collector", size);
                }
            } catch (EventDeliveryException e) {
                close();
                LogUtil.warn(logger, "close rpc client because all of hosts can not connected, waiting for next response from sgm-console to reactive flume sink");
            } catch (Throwable e) {
                // other send failures are ignored
            }
        }
    }

    /**
     * The configuration is replaced on every event, but a new client is considered only when the
     * event carries a hosts array; without one, the current client keeps running with its old
     * settings.
     */
    public synchronized void process(CollectorEvent event) {
        try {
            JSONObject j = event.getConf();
            clientConf = generateConf(j.getJSONObject("conf"));
            List host = j.getJSONArray("hosts");

            if (host != null) {
                collectorHost = host;
                activeAndClose();
            }
        } catch (Exception e) {
            LogUtil.error(logger, e.getMessage(), e);
        }
    }

    /**
     * When security is enabled with a user and a salt, adds the app, consumer key, a timestamp in
     * seconds and a dash-free random nonce as headers, then signs them.
     */
    public synchronized void fillSecurity(Event event) {
        if (SecurityUtil.SECURITY_ENABLE &&
                StringUtils.isNotBlank(SecurityUtil.SECURITY_USER) &&
                StringUtils.isNotBlank(SecurityUtil.SECURITY_SALT)) {
            Map<String, String> headers = event.getHeaders();
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            String nonce = StringUtils.replace(UUID.randomUUID().toString(), "-", "");
            headers.put("Auth-App", SgmClientContext.getContext().getSimpleAppName());
            headers.put("Auth-Consumer-Key", SecurityUtil.SECURITY_USER);
            headers.put("Auth-Timestamp", timestamp);
            headers.put("Auth-Nonce", nonce);
            //生成 Auth-Signature
            byte[] body = event.getBody();
            String log = new String(body, Charsets.UTF_8);
            // The signature is the MD5 hex of body, timestamp, nonce and salt joined in that
            // order; e.g. body x, timestamp 100, nonce n1 and salt s give md5Hex("x100n1s").
            String origin = log + timestamp + nonce + SecurityUtil.SECURITY_SALT;
            headers.put("Auth-Signature", DigestUtils.md5Hex(origin));
        }
    }

    /**
     * Copies the received settings, then fills in failover client type, deflate compression and 4
     * I/O workers only where those keys are missing.
     */
    private Properties generateConf(JSONObject jsonConf) {
        Properties conf = new Properties();
        if (jsonConf != null) {
            conf.putAll(jsonConf);
        }
        if (!conf.containsKey("client.type")) {
            conf.setProperty("client.type", DEFAULT_CONFIG_CLIENT_TYPE);
        }
        if (!conf.containsKey("compression-type")) {
            conf.setProperty("compression-type", DEFAULT_CONFIG_COMPRESSION_TYPE);
        }
        if (!conf.containsKey("maxIoWorkers")) {
            conf.setProperty("maxIoWorkers", DEFAULT_MAX_IO_WORKERS);
        }
        return conf;
    }

    private void activeAndClose() {
        // An empty host list closes the current client, so sends stop until hosts arrive again.
        if (collectorHost.isEmpty()) {
            LogUtil.warn(logger, "there is no alive flume collector.");
            close();
            return;
        }
        // The client is rebuilt when there is none, as after a failed creation, or when none of
        // the current connections appear in the new host list. The new client is installed before
        // the old one is closed.
        if (client == null || allNotIn(connection, collectorHost)) {
            RpcClient lastClient = client;
            active();
            close(lastClient);
        }
    }

    private void active() {
        LogUtil.info(logger, "ready to shuffle flume collector rpc client with collector {}", collectorHost);
        // Shuffling before truncation picks a random subset; e.g. five hosts with no maxConnection
        // setting yield three of them in random order.
        connection = shuffle(collectorHost, NumberUtils.toInt(clientConf.getProperty(MAX_CONNECTION), DEFAULT_MAX_CONNECTION));
        LogUtil.info(logger, "ready to active flume collector rpc client with connection {}", StringUtils.join(connection, ","));
        // A failed creation leaves client null, so the next CollectorEvent with hosts tries again.
        client = createClient(connection);
    }

    /**
     * Clearing connection as well makes allNotIn report no prior assignment on the next host list.
     */
    private void close() {
        close(client);

        // clear
        client = null;
        connection = null;
    }

    /**
     * Each address gets a generated name, written into clientConf as the names list plus one
     * address entry per name, for RpcClientFactory to read; e.g. [c1, c2:4545] gives hosts "host_0
     * host_1", hosts.host_0 c1:51799 and hosts.host_1 c2:4545.
     */
    private RpcClient createClient(String[] host) {
        if (host == null || host.length == 0) {
            LogUtil.warn(logger, "can not create flume collector rpc client because of no assigned connection exist.");
            return null;
        }
        try {
            String[] hostName = new String[host.length];
            String[] hostAddress = new String[host.length];
            for (int i = 0; i < host.length; i++) {
                hostName[i] = "host_" + i;
                hostAddress[i] = fillPort(host[i]);
                clientConf.put("hosts." + hostName[i], hostAddress[i]);
            }
            clientConf.put("hosts", StringUtils.join(hostName, " "));
            RpcClient client = RpcClientFactory.getInstance(clientConf);
            LogUtil.info(logger, "create flume collector rpc client with hosts {}", StringUtils.join(hostAddress, " "));
            LogUtil.info(logger, "create flume collector rpc client with configuration {}", clientConf);
            return client;
        } catch (Exception e) {
            LogUtil.error(logger, e.getMessage(), e);
            return null;
        }
    }

    private String fillPort(String ip) {
        // An address containing a colon is taken as already carrying a port.
        if (StringUtils.contains(ip, ':')) {
            return ip;
        }
        return ip + ":" + DEFAULT_PORT;
    }

    private static boolean allNotIn(String[] h1, List<String> h2) {
        // True when nothing was assigned before or no assigned host remains in the list; a single
        // surviving host keeps the current client.
        if (h1 == null || h1.length == 0) {
            LogUtil.info(logger, "flume connection has not been assigned before.");
            return true;
        }
        for (String h : h1) {
            if (h2.contains(h)) {
                return false;
            }
        }
        LogUtil.info(logger, "all of assigned connection are not in flume collector.");
        return true;
    }

    private static String[] shuffle(List<String> list, int maxLength) {
        // Reorders the caller's list in place, then takes the first min(maxLength, size) entries.
        Collections.shuffle(list);
        int length = Math.min(maxLength, list.size());
        String[] h = new String[length];
        for (int i = 0; i < length; i++) {
            h[i] = list.get(i);
        }
        return h;
    }

    private static void close(RpcClient client) {
        // Null or already inactive clients are left alone.
        if (client != null && client.isActive()) {
            client.close();
            LogUtil.info(logger, "flume collector rpc client has been closed");
        }
    }

    @Override
    public void start(JSONObject sinkConf) {
        try {
            LogUtil.info(logger, "flume sink is ready to start");
            // The sink does nothing until a CollectorEvent arrives on the bus; a registration
            // failure is logged and reported through a ThrowableTask.
            EventBus.register(CollectorEvent.class, this);
            LogUtil.info(logger, "flume sink has been started");
        } catch (Throwable e) {
            LogUtil.error(logger, e.getMessage(), e);
            new ThrowableTask("flume", e).submit();
        }
    }

    @Override
    public void stop() {
        try {
            // Unregisters before closing, so later CollectorEvents are no longer delivered to this
            // sink.
            EventBus.unregister(CollectorEvent.class, this);
            close();
            LogUtil.info(logger, "flume sink has been stopped");
        } catch (Throwable e) {
            LogUtil.error(logger, e.getMessage(), e);
        }
    }

}
