/*
 * Event that carries a fastjson configuration object. isValid checks only that the object is
 * non-null, not what it contains.
 */
package com.talrinor.sgm.client.event;

import com.talrinor.com.alibaba.fastjson.JSONObject;
import com.talrinor.sgm.agent.event.Event;

public class CollectorEvent implements Event {
    JSONObject conf;

    public CollectorEvent(JSONObject conf) {
        this.conf = conf;
    }

    public boolean isValid() {
        return conf != null;
    }

    public JSONObject getConf() {
        return conf;
    }

}
