/*
 * Moves formatted invocation logs off the caller's thread. The static block wires a multi-producer
 * Disruptor, whose slots are LogEvents, to one LogEventHandler, and starts it before any publish
 * can run. Producers hand a LogEvent.Log in through tryPublishEvent or publishEvent. The handler
 * formats each log, collects the results and passes each collection to SinkMgt.sendLog when a
 * Disruptor batch ends. release drains and stops the pipeline.
 */
package com.talrinor.sgm.client.disruptor;

import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.EventTranslator;
import com.lmax.disruptor.IgnoreExceptionHandler;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;
import com.talrinor.org.apache.commons.lang3.RandomUtils;
import com.talrinor.sgm.client.config.SgmClientContext;
import com.talrinor.sgm.client.sink.SinkData;
import com.talrinor.sgm.client.sink.SinkMgt;
import com.talrinor.sgm.client.util.AgentThreadFactory;
import com.talrinor.sgm.client.util.LogUtil;
import com.talrinor.sgm.client.util.NetUtil;
import com.talrinor.sgm.client.util.SystemPropertyConfig;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisruptorMgt {
    private static final Logger LOGGER = LoggerFactory.getLogger(DisruptorMgt.class.getCanonicalName());

    private static final ExecutorService EXECUTOR_SERVICE = Executors.newFixedThreadPool(SystemPropertyConfig.THREAD_NUMBER,
            new AgentThreadFactory("sgm-disruptor-"));
    /**
     * BUFFER_SIZE must be a power of two, because the Disruptor constructor rejects other sizes.
     * The blocking wait strategy parks the handler thread while the ring is empty.
     */
    public static final Disruptor<LogEvent> DISRUPTOR = new Disruptor<LogEvent>(new LogEventFactory(), SystemPropertyConfig.BUFFER_SIZE, EXECUTOR_SERVICE, ProducerType.MULTI, new BlockingWaitStrategy());
    private static RingBuffer<LogEvent> RING_BUFFER;

    static {
        // Registered before start. An exception escaping onEvent is dropped, and processing moves
        // on to the next event.
        DISRUPTOR.handleExceptionsWith(new IgnoreExceptionHandler());
        DISRUPTOR.handleEventsWith(new LogEventHandler());
        RING_BUFFER = DISRUPTOR.start();
    }

    public static boolean tryPublishEvent(final LogEvent.Log log) {
        EventTranslator<LogEvent> et = new EventTranslator<LogEvent>() {
            @Override
            public void translateTo(LogEvent event, long sequence) {
                event.log = log;
            }
        };
        // Returns false without waiting when the ring is full, so the log is lost instead of
        // stalling the caller.
        return RING_BUFFER.tryPublishEvent(et);
    }

    public static void publishEvent(final LogEvent.Log log) {
        EventTranslator<LogEvent> et = new EventTranslator<LogEvent>() {
            @Override
            public void translateTo(LogEvent event, long sequence) {
                event.log = log;
            }
        };
        // Waits for a free slot when the ring is full, so a slow sink can stall the calling
        // thread.
        RING_BUFFER.publishEvent(et);
    }

    public static void release() {
        // Waits until published events are processed and halts the handler, and only then shuts
        // down the pool.
        DISRUPTOR.shutdown();
        EXECUTOR_SERVICE.shutdown();
    }

    private static int getKey(LogEvent.Log log) {
        try {
            String serviceName = log.invocation.getClassName();
            String methodName = log.invocation.getMethodName();
            String ip = NetUtil.LOCAL_IP;
            // The same class, method and host always give the same key. Because XOR ignores order,
            // swapping the class name and the method name also gives the same key.
            return serviceName.hashCode() ^ methodName.hashCode() ^ ip.hashCode();
        } catch (Throwable e) {
            // Any failure, such as a null name, gives a random key in [0, Integer.MAX_VALUE).
            return RandomUtils.nextInt(0, Integer.MAX_VALUE);
        }
    }

    public static class LogEventHandler implements EventHandler<LogEvent> {
        /**
         * Touched only by the single handler thread, so it needs no locking; it holds formatted
         * logs until the batch ends.
         */
        List<SinkData> list = new LinkedList<SinkData>();

        @Override
        public void onEvent(LogEvent event, long sequence, boolean endOfBatch) throws Exception {
            try {
                LogEvent.Log log = event.log;
                // Logs that arrive while Kafka sending is off are dropped here, not queued.
                if (log != null && SgmClientContext.getContext().isKafkaLogEnable()) {
                    String topic = log.isEndpoint() ? "sgm-io" : "sgm-log";
                    // The key is null unless DISRUPTOR_KEY is set.
                    Object key = SystemPropertyConfig.DISRUPTOR_KEY ? getKey(log) : null;
                    String msg = log.toString();
                    //GC优化
                    event.log = null;
                    list.add(new SinkData(topic, key, msg));
                }
            } catch (Throwable e) {
                LogUtil.error(LOGGER, "send log error:" + e.getLocalizedMessage(), e);
            } finally {
                // Flushed at every batch end, also when its last event added nothing.
                if (endOfBatch && !list.isEmpty()) {
                    List<SinkData> sendList = list;
                    // The list is swapped before sending, so sendLog owns the old one. If the send
                    // throws, that batch is lost rather than resent.
                    list = new LinkedList<SinkData>();
                    SinkMgt.sendLog(sendList);
                }
            }
        }
    }
}
