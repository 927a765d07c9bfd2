/*
 * Holds the single process-wide Sink and routes every sendLog call to it. The first changeSink
 * creates the sink by reflection, using the configured sink type when no class name is given.
 * Later calls replace it only when a different, non-blank class name arrives. A replacement is
 * started before it is published, and the old sink is stopped after the swap. Send calls do
 * nothing until a sink exists, and they hide any exception the sink throws.
 */
package com.talrinor.sgm.client.sink;

import com.talrinor.com.alibaba.fastjson.JSONObject;
import com.talrinor.org.apache.commons.lang3.StringUtils;
import com.talrinor.sgm.client.config.SgmProperties;
import com.talrinor.sgm.client.util.LogUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SinkMgt {

    private static final Logger LOGGER = LoggerFactory.getLogger(SinkMgt.class.getCanonicalName());

    /**
     * volatile so that sendLog calls, which are not synchronized, see a sink published by the
     * synchronized createSink.
     */
    private static volatile Sink sink;

    public static void sendLog(String topic, Object key, String msg) {
        try {
            if (sink != null) {
                sink.send(key, msg, topic);
            }
        } catch (Throwable e) {
            // send failures are swallowed without logging
        }
    }

    public static void sendLog(List<SinkData> logs) {
        try {
            if (sink != null) {
                sink.send(logs);
            }
        } catch (Throwable e) {
            // send failures are swallowed without logging
        }
    }

    private static synchronized void createSink(String sinkClass, JSONObject sinkConf) {
        try {
            // The class needs a public no-arg constructor. A bad name or a failed cast ends in the
            // catch and leaves the current sink in place.
            Sink newSink = (Sink) Class.forName(sinkClass).newInstance();
            LogUtil.info(LOGGER, "create a new sink. class: {}", sinkClass);
            newSink.start(sinkConf);
            LogUtil.info(LOGGER, "start a new sink. class: {}", sinkClass);

            // The new sink is published before the old one is stopped, so sends arriving meanwhile
            // reach a started sink.
            Sink lastSink = sink;
            sink = newSink;
            if (lastSink != null) {
                lastSink.stop();
                LogUtil.info(LOGGER, "stop the old sink. class: {}", lastSink.getClass().getCanonicalName());
            }
        } catch (Throwable e) {
            LogUtil.info(LOGGER, "create and start a new sink failed. class: {}", sinkClass);
            LogUtil.warn(LOGGER, e.getMessage(), e);
        }
    }

    public static synchronized void changeSink(String sinkClass, JSONObject sinkConf) {
        if (sink == null) {
            if (StringUtils.isBlank(sinkClass)) {
                createSink(SgmProperties.getSinkTypeInProperties(), sinkConf);
            } else {
                createSink(sinkClass, sinkConf);
            }
        } else {
            // A blank class name, or the name of the current class, keeps the current sink, so
            // repeated calls with the same class do not restart it.
            if (StringUtils.isNotBlank(sinkClass)
                    && !StringUtils.equals(sink.getClass().getCanonicalName(), sinkClass)) {
                createSink(sinkClass, sinkConf);
            }
        }
    }

    /**
     * The field is left set after stop, so later sendLog calls still reach the stopped sink.
     */
    public static void release() {
        if (sink != null) {
            sink.stop();
        }
    }

}
