/*
 * Turns each error-log event into a ThrowableTask that posts its type, message and stack trace as
 * one text to the execution result endpoint.
 */
package com.talrinor.sgm.client.event;

import com.talrinor.sgm.agent.event.ErrorLogEvent;
import com.talrinor.sgm.agent.event.EventListener;
import com.talrinor.sgm.client.http.ThrowableTask;

public class ErrorLogListener implements EventListener<ErrorLogEvent> {

    @Override
    public void process(ErrorLogEvent obj) {
        new ThrowableTask(obj.getType(), obj.getMsg(), obj.getThrowable()).submit();
    }

}
