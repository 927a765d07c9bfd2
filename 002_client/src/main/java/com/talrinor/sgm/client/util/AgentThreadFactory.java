package com.talrinor.sgm.client.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Daemon threads named prefix + number, so the agent never keeps an application alive.
 */
public class AgentThreadFactory implements ThreadFactory {

    private final AtomicInteger number = new AtomicInteger(1);
    private final String prefix;

    public AgentThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, prefix + number.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    }
}
