/*
 * Runs KafkaSink against a ZooKeeper server and one Kafka broker started in a temporary folder,
 * and requires records sent through SinkMgt to be readable per topic through consume. Then the
 * address property is pointed at a port nothing listens on, and captured stderr must show the
 * failed connection and the record written locally. Each address is set before the changeSink that
 * should use it, and the finally block restores CapturingSink before both servers stop.
 */
package com.talrinor.sgm.client.sink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrinor.sgm.client.CapturingSink;
import com.talrinor.sgm.client.ClientFixture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.consumer.ConsumerIterator;
import kafka.consumer.KafkaStream;
import kafka.javaapi.consumer.ConsumerConnector;
import kafka.server.KafkaConfig;
import kafka.server.KafkaServerStartable;

import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.Test;

/** KafkaSink against a ZooKeeper and a Kafka 0.8.2.2 broker on 127.0.0.1. */
public class KafkaSinkTest {

    /**
     * Binding port 0 lets the OS pick an unused port; the socket is closed before the number is
     * returned, so nothing listens on it afterwards.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Reads exactly count messages. The group id is per topic, so each call starts without stored
     * offsets. Smallest makes it read messages sent before it joined. After 20 s without a
     * message, it.next() throws instead of blocking.
     */
    private static List<String> consume(String zookeeper, String topic, int count) {
        Properties props = new Properties();
        props.put("zookeeper.connect", zookeeper);
        props.put("group.id", "test-" + topic);
        props.put("auto.offset.reset", "smallest");
        props.put("consumer.timeout.ms", "20000");
        ConsumerConnector connector = Consumer.createJavaConsumerConnector(new ConsumerConfig(props));
        try {
            KafkaStream<byte[], byte[]> stream = connector.createMessageStreams(Collections.singletonMap(topic, 1)).get(topic).get(0);
            List<String> messages = new ArrayList<String>();
            ConsumerIterator<byte[], byte[]> it = stream.iterator();
            while (messages.size() < count) {
                messages.add(new String(it.next().message()));
            }
            // The broker makes two partitions per topic, so arrival order is not fixed; sorting
            // makes first and second comparable.
            Collections.sort(messages);
            return messages;
        } finally {
            // Shut down even when the wait times out, so the consumer's threads and ZooKeeper
            // session end.
            connector.shutdown();
        }
    }

    @Test
    public void recordsReachTheBrokerAndADeadBrokerIsReported() throws Exception {
        ClientFixture.start();
        File dir = Files.createTempDirectory("sgm-kafka").toFile();
        ZooKeeperServer zk = new ZooKeeperServer(new File(dir, "zk"), new File(dir, "zk"), 2000);
        NIOServerCnxnFactory factory = new NIOServerCnxnFactory();
        factory.configure(new InetSocketAddress("127.0.0.1", 0), 10);
        factory.startup(zk);
        String zookeeper = "127.0.0.1:" + factory.getLocalPort();
        Properties props = new Properties();
        props.put("broker.id", "0");
        props.put("host.name", "127.0.0.1");
        props.put("port", String.valueOf(freePort()));
        props.put("log.dir", new File(dir, "kafka").getPath());
        props.put("zookeeper.connect", zookeeper);
        props.put("num.partitions", "2");
        KafkaServerStartable broker = new KafkaServerStartable(new KafkaConfig(props));
        broker.startup();
        try {
            // The sink created by changeSink takes the broker's address from this property.
            System.setProperty("sgm.sink.address", "127.0.0.1:" + props.get("port"));
            SinkMgt.changeSink(KafkaSink.class.getName(), null);
            SinkMgt.sendLog(Arrays.asList(new SinkData("sgm-log", 1, "first"), new SinkData("sgm-log", 2, "second"),
                    new SinkData("sgm-io", 3, "io")));
            SinkMgt.sendLog("sgm-jvm", null, "single");
            assertEquals(Arrays.asList("first", "second"), consume(zookeeper, "sgm-log", 2));
            assertEquals(Arrays.asList("io"), consume(zookeeper, "sgm-io", 1));
            assertEquals(Arrays.asList("single"), consume(zookeeper, "sgm-jvm", 1));

            // Switching to another sink class first makes the next change to KafkaSink a change of
            // class again, now with an unused port.
            SinkMgt.changeSink(CapturingSink.class.getName(), null);
            System.setProperty("sgm.sink.address", "127.0.0.1:" + freePort());
            PrintStream err = System.err;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Restored in finally, so stderr is back even if changeSink or sendLog throws;
            // autoflush puts the text into out before it is read.
            System.setErr(new PrintStream(out, true));
            try {
                SinkMgt.changeSink(KafkaSink.class.getName(), null);
                SinkMgt.sendLog("sgm-log", null, "lost");
            } finally {
                System.setErr(err);
            }
            assertTrue(out.toString(), out.toString().contains("not connect able in 5s"));
            // written locally instead
            assertTrue(out.toString(), out.toString().contains("#sgm-log: sgm-log lost"));
        } finally {
            // Leaves CapturingSink in place, so no KafkaSink outlives the broker stopped next; the
            // broker stops before the ZooKeeper it is registered in.
            SinkMgt.changeSink(CapturingSink.class.getName(), null);
            broker.shutdown();
            factory.shutdown();
        }
    }
}
