/*
 * Turns each monitoring event into an AutoMonitoringTask on the HTTP executor. The task's own run
 * check posts each class and method's settings only once.
 */
package com.talrinor.sgm.client.event;

import com.talrinor.sgm.agent.event.EventListener;
import com.talrinor.sgm.agent.event.MonitoringEvent;
import com.talrinor.sgm.client.http.AutoMonitoringTask;
import com.talrinor.sgm.client.http.HttpUtils;

public class AutoMonitoringListener implements EventListener<MonitoringEvent> {

    @Override
    public void process(final MonitoringEvent obj) {
        HttpUtils.submit(new AutoMonitoringTask(obj.getClassName(), obj.getMethodName(), obj.getMonitorMethod()));
    }
}
