/*
 * Creates the empty LogEvent objects the Disruptor preallocates, one per ring slot.
 */
package com.talrinor.sgm.client.disruptor;

import com.lmax.disruptor.EventFactory;

public class LogEventFactory implements EventFactory<LogEvent> {
    @Override
    public LogEvent newInstance() {
        return new LogEvent();
    }
}
