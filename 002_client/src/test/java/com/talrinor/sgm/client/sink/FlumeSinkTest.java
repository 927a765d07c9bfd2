/*
 * Starts an Avro NettyServer speaking Flume's source protocol with zlib compression on a local
 * port, points a FlumeSink at it by publishing CollectorEvents on the EventBus, and checks what
 * arrives. The collector flattens each event's headers and UTF-8 body into a map in received,
 * which bodies turns into topic:key:body lines. The tests check delivery and signing headers, that
 * sending to a dead port leaves the sink without a client until a later event rebuilds it, and
 * that a client that failed to connect at creation is rebuilt when the same host is published
 * again.
 */
package com.talrinor.sgm.client.sink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talrinor.com.alibaba.fastjson.JSON;
import com.talrinor.sgm.agent.event.EventBus;
import com.talrinor.sgm.client.ClientFixture;
import com.talrinor.sgm.client.event.CollectorEvent;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.apache.avro.ipc.NettyServer;
import org.apache.avro.ipc.specific.SpecificResponder;
import org.apache.flume.source.avro.AvroFlumeEvent;
import org.apache.flume.source.avro.AvroSourceProtocol;
import org.apache.flume.source.avro.Status;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.compression.ZlibDecoder;
import org.jboss.netty.handler.codec.compression.ZlibEncoder;
import org.junit.Test;

/** FlumeSink against an Avro collector (Flume's AvroSourceProtocol, deflate) on 127.0.0.1. */
public class FlumeSinkTest {

    /**
     * Copy-on-write because Netty worker threads append while the test thread reads.
     */
    private final List<Map<String, String>> received = new CopyOnWriteArrayList<Map<String, String>>();

    private final AvroSourceProtocol collector = new AvroSourceProtocol() {
        public Status append(AvroFlumeEvent event) {
            // Single events go through the batch path, so both are recorded the same way.
            return appendBatch(Arrays.asList(event));
        }

        public Status appendBatch(List<AvroFlumeEvent> events) {
            for (AvroFlumeEvent event : events) {
                // A TreeMap keeps header keys sorted; Avro hands them over as CharSequence, hence
                // toString.
                Map<String, String> headers = new TreeMap<String, String>();
                for (Map.Entry<CharSequence, CharSequence> e : event.getHeaders().entrySet()) {
                    headers.put(e.getKey().toString(), e.getValue().toString());
                }
                headers.put("body", StandardCharsets.UTF_8.decode(event.getBody()).toString());
                received.add(headers);
            }
            return Status.OK;
        }
    };

    private static CollectorEvent collectorAt(int port) {
        // hosts lists host:port targets; the conf entry is passed through to the sink's client.
        return new CollectorEvent(JSON.parseObject("{\"hosts\":[\"127.0.0.1:" + port + "\"],\"conf\":{\"sgm.maxConnection\":\"1\"}}"));
    }

    private NettyServer startCollector(int port) {
        NettyServer server = new NettyServer(new SpecificResponder(AvroSourceProtocol.class, collector),
                new InetSocketAddress("127.0.0.1", port),
                new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()), () -> {
                    ChannelPipeline pipeline = Channels.pipeline();
                    // addFirst twice puts the inflater before the deflater, so incoming bytes are
                    // decompressed and outgoing replies compressed.
                    pipeline.addFirst("deflater", new ZlibEncoder(6));
                    pipeline.addFirst("inflater", new ZlibDecoder());
                    return pipeline;
                }, null);
        server.start();
        return server;
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private List<String> bodies() {
        List<String> bodies = new ArrayList<String>();
        for (Map<String, String> event : received) {
            bodies.add(event.get("topic") + ":" + event.get("key") + ":" + event.get("body"));
        }
        return bodies;
    }

    @Test
    public void recordsReachTheCollectorSignedAndADeadCollectorClosesTheClient() throws Exception {
        ClientFixture.start();
        // Port 0 lets the OS pick; server.getPort reports the bound port.
        NettyServer server = startCollector(0);
        int deadPort = freePort();
        FlumeSink sink = new FlumeSink();
        // Starts with no conf; the target arrives later through the CollectorEvent.
        sink.start(null);
        try {
            EventBus.publish(collectorAt(server.getPort()));
            // The record with an empty topic is not delivered, as the expected list shows, and key
            // 7 arrives as the header text 7.
            sink.send(Arrays.asList(new SinkData("sgm-log", 7, "v3;a"), new SinkData("", 8, "no topic")));
            sink.send(null, "gc", "sgm-gc");
            // Checked right after send, so delivery has to be complete when send returns.
            assertEquals(Arrays.asList("sgm-log:7:v3;a", "sgm-gc:null:gc"), bodies());
            Map<String, String> first = received.get(0);
            assertEquals("test-app", first.get("Auth-App"));
            assertEquals("ops", first.get("Auth-Consumer-Key"));
            // The expected signature is the MD5 of body, timestamp, nonce and salt, without the
            // consumer key in front.
            assertEquals(ClientFixture.md5("v3;a" + first.get("Auth-Timestamp") + first.get("Auth-Nonce") + ClientFixture.SALT),
                    first.get("Auth-Signature"));

            EventBus.publish(collectorAt(deadPort));
            // Sending to the dead port fails and drops the client, so lost never reaches bodies.
            sink.send(null, "lost", "sgm-log");
            assertNull(sink.client);
            // Republishing the live collector builds a new client, and again is delivered.
            EventBus.publish(collectorAt(server.getPort()));
            sink.send(null, "again", "sgm-log");
            assertEquals(Arrays.asList("sgm-log:7:v3;a", "sgm-gc:null:gc", "sgm-log:null:again"), bodies());
        } finally {
            sink.stop();
            server.close();
        }
    }

    @Test
    public void aClientThatCouldNotStartIsBuiltOnTheNextEventForTheSameHost() throws Exception {
        ClientFixture.start();
        int port = freePort();
        CollectorEvent event = new CollectorEvent(JSON.parseObject("{\"hosts\":[\"127.0.0.1:" + port
                + "\"],\"conf\":{\"client.type\":\"default\"}}"));
        FlumeSink sink = new FlumeSink();
        sink.start(null);
        NettyServer server = null;
        try {
            // the collector is not up yet, so the client connecting at creation fails
            EventBus.publish(event);
            assertNull(sink.client);
            // Same port as the failed attempt, so the second event names an unchanged host list,
            // yet a client must be built because none exists.
            server = startCollector(port);
            EventBus.publish(event);
            sink.send(null, "up", "sgm-log");
            assertEquals(Arrays.asList("sgm-log:null:up"), bodies());
        } finally {
            sink.stop();
            // server stays null if startCollector never ran.
            if (server != null) {
                server.close();
            }
        }
    }
}
