/*
 * Turns each garbage collection notification into a JSON record of app, host, process, collector
 * name, action, cause, and start and end times. The fields are read on the notification thread,
 * and the send is handed to the shared command executor so that thread does not wait on the sink.
 * A failure while reading the fields is logged as a warning. Failures during the send itself are
 * swallowed.
 */
package com.talrinor.sgm.client.jvm;

import com.talrinor.com.alibaba.fastjson.JSONObject;
import com.talrinor.org.apache.commons.lang3.StringUtils;
import com.talrinor.org.apache.commons.lang3.math.NumberUtils;
import com.talrinor.org.apache.commons.lang3.time.DateFormatUtils;
import com.talrinor.sgm.client.JvmMonitor;
import com.talrinor.sgm.client.config.SgmClientContext;
import com.talrinor.sgm.client.sink.SinkMgt;
import com.talrinor.sgm.client.util.NetUtil;
import com.talrinor.sgm.client.util.SgmClientExecutor;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GarbageCollectorListener implements NotificationListener {

    private static final Logger logger = LoggerFactory.getLogger(GarbageCollectorListener.class.getCanonicalName());

    @Override
    public void handleNotification(Notification notification, Object handback) {

        try {
            CompositeDataSupport userData = (CompositeDataSupport) notification.getUserData();

            final String gcName = (String) userData.get("gcName");
            final String gcAction = (String) userData.get("gcAction");
            final String gcCause = (String) userData.get("gcCause");
            CompositeData gcInfo = (CompositeData) userData.get("gcInfo");

            // gcInfo times are milliseconds since JVM start, so adding JvmMonitor.JVM_START_TIME
            // makes them absolute; e.g. a start offset of 250 with JVM_START_TIME 1000000 gives
            // 1000250.
            final long startTime = JvmMonitor.JVM_START_TIME + (Long) gcInfo.get("startTime");
            final long endTime = JvmMonitor.JVM_START_TIME + (Long) gcInfo.get("endTime");

            final JSONObject data = new JSONObject();

            data.put("app", SgmClientContext.getContext().getAppName());
            data.put("host", StringUtils.defaultString(NetUtil.LOCAL_IP));

            // NumberUtils.toInt yields 0 when SYS_PROCESS is null or not numeric.
            data.put("process", NumberUtils.toInt(JvmMonitor.SYS_PROCESS));
            data.put("name", gcName);
            data.put("action", gcAction);
            data.put("cause", gcCause);
            data.put("start", startTime);
            data.put("end", endTime);

            SgmClientExecutor.COMMAND_EXECUTOR.submit(new Runnable() {
                @Override
                public void run() {
                    // The executor thread's context class loader is saved, switched to SinkMgt's
                    // loader for the send, and restored in finally, so the thread is left as it
                    // was.
                    ClassLoader cl = Thread.currentThread().getContextClassLoader();
                    try {
                        Thread.currentThread().setContextClassLoader(SinkMgt.class.getClassLoader());
                        SinkMgt.sendLog("sgm-gc", null, data.toJSONString());
                        if (logger.isDebugEnabled()) {
                            // The logged duration is end minus start, in milliseconds.
                            logger.debug("garbage collector notification. name: {}, start: {}, duration: {}, action: {}",
                                    gcName, DateFormatUtils.format(startTime, "yyyy-MM-dd HH:mm:ss.SSS"), endTime - startTime, gcAction);
                        }

                    } catch (Throwable e) {
                        // ignore failures while sending gc information
                    } finally {
                        Thread.currentThread().setContextClassLoader(cl);
                    }
                }
            });
        } catch (Throwable e) {
            logger.warn("unexpected error occur at collecting gc information: {}", e.getMessage());
            // Full stack traces are logged only at debug level.
            if (logger.isDebugEnabled()) {
                logger.error(e.getMessage(), e);
            }
        }
    }
}
