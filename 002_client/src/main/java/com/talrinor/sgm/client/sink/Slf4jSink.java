/*
 * Writes each record as an info line "#sgm-log: <type> <log>" through SLF4J; the key is ignored,
 * and start and stop do nothing.
 */
package com.talrinor.sgm.client.sink;

import com.talrinor.com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Slf4jSink implements Sink {

    private static final Logger LOGGER = LoggerFactory.getLogger(Slf4jSink.class.getCanonicalName());

    @Override
    public void send(Object key, String log, String type) {
        LOGGER.info("#sgm-log: {} {}", type, log);
    }

    @Override
    public void send(List<SinkData> logs) {
        // Each batch entry goes through the single-record method, with the entry's topic used as
        // the type.
        for (SinkData log : logs) {
            send(log.getKey(), log.getLog(), log.getTopic());
        }
    }

    @Override
    public void start(JSONObject sinkConf) {
        // Do nothing
    }

    @Override
    public void stop() {
        // Do nothing
    }

}
