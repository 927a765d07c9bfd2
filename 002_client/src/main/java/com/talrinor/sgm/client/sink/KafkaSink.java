/*
 * Sends log records to Kafka through the old producer API, and falls back to an SLF4J sink
 * whenever no producer exists. start builds the producer from properties only when an app name is
 * set and the first broker answers within five seconds; otherwise producer stays null. While it is
 * null, both send methods route records to the local sink. Each record's type or topic becomes its
 * Kafka topic. stop closes the producer if one was built.
 */
package com.talrinor.sgm.client.sink;

import com.talrinor.com.alibaba.fastjson.JSONObject;
import com.talrinor.org.apache.commons.lang3.StringUtils;
import com.talrinor.sgm.client.config.SgmClientContext;
import com.talrinor.sgm.client.config.SgmProperties;
import com.talrinor.sgm.client.http.ThrowableTask;
import com.talrinor.sgm.client.util.LogUtil;
import com.talrinor.sgm.client.util.NetUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import kafka.javaapi.producer.Producer;
import kafka.producer.KeyedMessage;
import kafka.producer.ProducerConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaSink implements Sink {

    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaSink.class.getCanonicalName());

    /**
     * Null until start gets as far as building it; both send overloads check this to choose
     * between Kafka and the local fallback.
     */
    private Producer<Object, String> producer;
    /**
     * Writes the logs while start could make no producer.
     */
    private final Sink local = new Slf4jSink();

    @Override
    public void send(Object key, String log, String type) {
        // Before start, or after a start that returned early, records are written to the log
        // instead of being dropped.
        if (producer == null) {
            local.send(key, log, type);
            return;
        }
        // The type argument becomes the Kafka topic, so callers choose the topic for each record.
        producer.send(new KeyedMessage<Object, String>(type, key, log));
    }

    @Override
    public void send(List<SinkData> logs) {
        if (producer == null) {
            local.send(logs);
            return;
        }
        // One message is built per SinkData so the whole batch reaches the producer in a single
        // send call.
        List<KeyedMessage<Object, String>> list = new LinkedList<KeyedMessage<Object, String>>();
        for (SinkData log : logs) {
            list.add(new KeyedMessage<Object, String>(log.getTopic(), log.getKey(), log.getLog()));
        }
        producer.send(list);
    }

    @Override
    public void start(JSONObject sinkConf) {
        try {
            LogUtil.info(LOGGER, "kafka sink is ready to start");
            // Without an app name the sink stays in log-only mode, because returning here leaves
            // producer null.
            if (StringUtils.isBlank(SgmClientContext.getContext().getAppName())) {
                LogUtil.warn(LOGGER, "config not available, can not find APP_NAME, write log instead of send msg!");
                return;
            }

            String brokers = SgmProperties.getSinkAddressInProperties();
            LogUtil.info(LOGGER, "sgm sink type: {}", KafkaSink.class.getCanonicalName());
            LogUtil.info(LOGGER, "sgm sink address: {}", brokers);

            // Only the first entry of the comma-separated broker list is probed: for
            // "a:9092,b:9092", only a:9092 is tested, with a 5000 ms limit.
            boolean isConnectAble = NetUtil.isConnectAble(brokers.split(",")[0], 5000);
            if (!isConnectAble) {
                LogUtil.warn(LOGGER, "{} not connect able in 5s , " + "write log instead of send msg!", brokers);
                return;
            }

            Properties props = new Properties();
            props.put("metadata.broker.list", brokers);
            // Keys go through ObjectEncoder, which turns every key into an empty byte array.
            props.put("key.serializer.class", "com.talrinor.sgm.client.sink.ObjectEncoder");
            props.put("serializer.class", "kafka.serializer.StringEncoder");
            props.put("partitioner.class", AveragePartition.class.getCanonicalName());
            // Each tuning value can be overridden by the sgm.kafka.* property of the same name,
            // and the second argument is the default, for example an async producer with gzip.
            props.put("producer.type", SgmProperties.getValueInProperties("sgm.kafka.producer.type", "async"));
            props.put("compression.codec", SgmProperties.getValueInProperties("sgm.kafka.compression.codec", "gzip"));
            props.put("queue.enqueue.timeout.ms",
                    SgmProperties.getValueInProperties("sgm.kafka.queue.enqueue.timeout.ms", "0"));
            props.put("request.timeout.ms", SgmProperties.getValueInProperties("sgm.kafka.request.timeout.ms", "3000"));
            props.put("queue.buffering.max.ms",
                    SgmProperties.getValueInProperties("sgm.kafka.queue.buffering.max.ms", "1000"));
            props.put("queue.buffering.max.messages",
                    SgmProperties.getValueInProperties("sgm.kafka.queue.buffering.max.messages", "10000"));
            props.put("batch.num.messages",
                    SgmProperties.getValueInProperties("sgm.kafka.batch.num.messages", "1000"));
            producer = new Producer<Object, String>(new ProducerConfig(props));
            LogUtil.info(LOGGER, "kafka sink has been started");
        } catch (Throwable e) {
            LogUtil.error(LOGGER, e.getMessage(), e);
            new ThrowableTask("kafka", e).submit();
        }
    }

    @Override
    public void stop() {
        try {
            // The guard is needed because start may have returned without building a producer.
            if (producer != null) {
                producer.close();
            }
            LogUtil.info(LOGGER, "kafka sink has been stopped");
        } catch (Throwable e) {
            LogUtil.error(LOGGER, e.getMessage(), e);
        }
    }

}
