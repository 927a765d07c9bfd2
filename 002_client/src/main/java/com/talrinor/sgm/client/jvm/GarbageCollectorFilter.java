/*
 * Passes garbage collection notifications on to the listener only when their gcAction text
 * contains "major" in any case, unless MINOR_GC is set.
 */
package com.talrinor.sgm.client.jvm;

import com.talrinor.org.apache.commons.lang3.StringUtils;

import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.openmbean.CompositeDataSupport;

public class GarbageCollectorFilter implements NotificationFilter {

    /**
     * Process-wide switch: when true, every notification passes, including ones such as "end of
     * minor GC".
     */
    public static volatile boolean MINOR_GC = false;

    @Override
    public boolean isNotificationEnabled(Notification notification) {
        CompositeDataSupport userData = (CompositeDataSupport) notification.getUserData();
        String gcAction = (String) userData.get("gcAction");
        return MINOR_GC || StringUtils.containsIgnoreCase(gcAction, "major");
    }

}
