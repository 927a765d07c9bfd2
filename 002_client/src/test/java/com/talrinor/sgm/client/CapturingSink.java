/*
 * Test sink that appends each record to a shared static list as its type, a bar and the log,
 * dropping the key; batches go through the single-record method.
 */
package com.talrinor.sgm.client;

import com.talrinor.com.alibaba.fastjson.JSONObject;
import com.talrinor.sgm.client.sink.Sink;
import com.talrinor.sgm.client.sink.SinkData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A sink the tests read back: each record as "topic|log". */
public class CapturingSink implements Sink {
    /**
     * Copy-on-write so client threads can add while tests read; never cleared, so records pile up
     * across tests in one JVM.
     */
    public static final List<String> RECORDS = new CopyOnWriteArrayList<String>();

    public void send(Object key, String log, String type) {
        RECORDS.add(type + "|" + log);
    }

    public void send(List<SinkData> logs) {
        for (SinkData log : logs) {
            send(log.getKey(), log.getLog(), log.getTopic());
        }
    }

    public void start(JSONObject sinkConf) {
    }

    public void stop() {
    }
}
