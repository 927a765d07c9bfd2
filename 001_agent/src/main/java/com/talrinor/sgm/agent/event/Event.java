/*
 * Contract for anything sent on the bus; invalid events are dropped before delivery.
 */
package com.talrinor.sgm.agent.event;

/**
 * 事件接口
 */
public interface Event {
    boolean isValid();
}
