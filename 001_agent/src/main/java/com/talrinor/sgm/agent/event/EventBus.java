/*
 * Routes events to the listeners registered for their exact runtime class, either at once on the
 * caller's thread or after a delay on the single scheduler thread. Registration and removal are
 * serialized by the class lock, while publishing reads without locking. Null or invalid events are
 * dropped, and a listener that throws is skipped without stopping the rest.
 */
package com.talrinor.sgm.agent.event;

import com.talrinor.sgm.agent.config.Monitors;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 用于各个模块之间交互
 */
public class EventBus {
    /**
     * Listeners are keyed by the exact event class, so a listener registered for a superclass or
     * interface receives nothing. Publish reads it without the lock, so map and lists are
     * concurrent.
     */
    private final static Map<Class, List<EventListener>> bus = new ConcurrentHashMap<Class, List<EventListener>>();
    /**
     * A single daemon thread runs every delayed publish, one at a time, and never keeps the JVM
     * from exiting.
     */
    private final static ScheduledExecutorService executor = Executors.newScheduledThreadPool(1, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "sgm-event-bus");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Checking and creating under the lock makes two concurrent registrations for a new type share
     * one list; a listener added twice is called twice.
     */
    public synchronized static <T extends Event> void register(Class<T> type, EventListener<T> listener) {
        List<EventListener> list = bus.get(type);

        if (list == null) {
            list = new CopyOnWriteArrayList<EventListener>();
            bus.put(type, list);
        }
        list.add(listener);
    }

    /**
     * Removes one matching entry, found by equals; a list left empty stays in the map.
     */
    public synchronized static <T extends Event> void unregister(Class<T> type, EventListener<T> listener) {
        List<EventListener> list = bus.get(type);

        if (list != null) {
            list.remove(listener);
        }
    }

    /**
     * 直接推送事件
     */
    public static <T extends Event> void publish(final T obj) {
        if (obj == null || !obj.isValid()) {
            return;
        }

        Class type = obj.getClass();
        List<EventListener> list = bus.get(type);
        if (list != null) {
            // Iterating a copy-on-write list walks a snapshot, so a listener registered during
            // delivery receives only later events.
            for (EventListener listener : list) {
                try {
                    listener.process(obj);
                } catch (Throwable ignore) {
                }
            }
        }
    }

    /**
     * 延时推送事件
     */
    public static <T extends Event> void publish(final T obj, int delay) {
        // The delay is in seconds, and validity is checked when the task runs rather than when it
        // is scheduled; a delay of zero or less runs as soon as the thread is free.
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                publish(obj);
            }
        }, delay, TimeUnit.SECONDS);
    }

    /**
     * The core size equals maxSize here, and delivery happens after delay seconds.
     */
    public static void publishCapacityStorage(String name, int maxSize, int delay) {
        CapacityStorageEvent e = new CapacityStorageEvent(name, maxSize);
        publish(e, delay);
    }

    /**
     * Delivers synchronously with a fresh Method whose serverSide and enable are true and whose
     * other settings are null.
     */
    public static void publishMonitoring(String className, String methodName) {
        MonitoringEvent e = new MonitoringEvent(className, methodName);
        publish(e);
    }

    public static void publishMonitoring(String className, String methodName, Monitors.Method monitorMethod) {
        MonitoringEvent e = new MonitoringEvent(className, methodName, monitorMethod);
        publish(e);
    }
}
