/*
 * Callback the bus invokes for each valid event of type T.
 */
package com.talrinor.sgm.agent.event;

/**
 * 事件监听器
 */
public interface EventListener<T extends Event> {
    void process(T event);
}
