/*
 * Contract for log destinations: send single or batched records between a start that takes a JSON
 * config and a stop.
 */
package com.talrinor.sgm.client.sink;

import com.talrinor.com.alibaba.fastjson.JSONObject;

import java.util.List;

public interface Sink {

    void send(Object key, String log, String type);

    void send(List<SinkData> log);

    void start(JSONObject sinkConf);

    void stop();

}
