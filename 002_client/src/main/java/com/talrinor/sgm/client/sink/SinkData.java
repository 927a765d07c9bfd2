/*
 * Carries one record to a sink: the topic it goes under, a key of any type, and the log text.
 */
package com.talrinor.sgm.client.sink;

public class SinkData {
    private final String topic;
    private final Object key;
    private final String log;

    public SinkData(String topic, Object key, String log) {
        this.topic = topic;
        this.key = key;
        this.log = log;
    }

    public String getTopic() {
        return topic;
    }

    public Object getKey() {
        return key;
    }

    public String getLog() {
        return log;
    }
}
