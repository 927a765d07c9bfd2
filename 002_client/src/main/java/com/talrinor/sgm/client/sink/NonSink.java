/*
 * Implements Sink with methods that all do nothing, so records sent here are discarded and start
 * and stop have no effect.
 */
package com.talrinor.sgm.client.sink;

import com.talrinor.com.alibaba.fastjson.JSONObject;

import java.util.List;

public class NonSink implements Sink {

    @Override
    public void send(Object key, String log, String type) {
        // Do nothing
    }

    @Override
    public void send(List<SinkData> log) {
        // Do nothing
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
