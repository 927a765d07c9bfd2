/*
 * Forwards each storage capacity event's name and max size to HttpUtils, which queues a POST to
 * the capacity storage endpoint. A null name sends nothing.
 */
package com.talrinor.sgm.client.event;

import com.talrinor.sgm.agent.event.CapacityStorageEvent;
import com.talrinor.sgm.agent.event.EventListener;
import com.talrinor.sgm.client.http.HttpUtils;

public class CapacityListener implements EventListener<CapacityStorageEvent> {

    @Override
    public void process(final CapacityStorageEvent obj) {
        HttpUtils.sendCapacityStorageWithName(obj.getName(), obj.getMaxSize());
    }

}
