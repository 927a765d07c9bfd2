/*
 * Posts a method's monitoring settings for the current app to /agent/monitoring, at most once per
 * class and method key. The static send method and the listener create tasks and queue them on the
 * shared HTTP executor. run claims the key in the static SEND_METHODS map with putIfAbsent, and
 * only the claiming task goes on to HttpTask's retrying POST. getParameters turns the optional
 * Monitors.Method into form fields and adds each text field only when it is set.
 */
package com.talrinor.sgm.client.http;

import com.talrinor.org.apache.commons.lang3.StringUtils;
import com.talrinor.sgm.agent.ConfigHolder;
import com.talrinor.sgm.agent.config.Monitors;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoMonitoringTask extends HttpPostTask {
    private static final Logger logger = LoggerFactory.getLogger(AutoMonitoringTask.class);

    /**
     * Shared placeholder value stored in SEND_METHODS; only the presence of a key matters.
     */
    private static final Object obj = new Object();
    /**
     * Keys are class.method strings of methods already claimed by a run. Entries are never removed
     * in this class, so a method is reported at most once.
     */
    private static final ConcurrentHashMap SEND_METHODS = new ConcurrentHashMap();
    Monitors.Method monitorMethod;
    private String className;
    private String methodName;

    public AutoMonitoringTask(String className, String methodName) {
        this.className = className;
        this.methodName = methodName;
    }

    public AutoMonitoringTask(String className, String methodName, Monitors.Method monitorMethod) {
        this(className, methodName);
        this.monitorMethod = monitorMethod;
    }


    /**
     * isSend is only an early check: two calls made before either task runs both pass it and both
     * queue tasks, and the putIfAbsent in run lets just one of them post. A null monitorMethod is
     * replaced with a default Monitors.Method, so getParameters takes the branch that reads the
     * method settings.
     */
    public static void send(final String className, final String methodName, Monitors.Method monitorMethod) {
        if (!isSend(className, methodName)) {

            if (monitorMethod == null) {
                monitorMethod = new Monitors.Method();
            }

            HttpUtils.submit(new AutoMonitoringTask(className, methodName, monitorMethod));
        }
    }

    public static boolean isSend(String className, String methodName) {
        return isSend(fullMethodKey(className, methodName));
    }


    private static boolean isSend(String fullMethodKey) {
        return SEND_METHODS.containsKey(fullMethodKey);
    }

    /**
     * Example: class com.a.Foo and method bar give the key com.a.Foo.bar.
     */
    private static String fullMethodKey(String className, String methodName) {
        return className + "." + methodName;
    }

    @Override
    protected Map<String, String[]> getParameters() {
        Map<String, String[]> params = new HashMap<String, String[]>();

        params.put("app", new String[]{ConfigHolder.getInstance().getAppName()});
        params.put("class", new String[]{className});
        params.put("method", new String[]{methodName});

        // Without a monitorMethod, only app, class, method and enable=true are sent.
        boolean enable = true;
        if (monitorMethod != null) {
            if (StringUtils.isNotBlank(monitorMethod.getCodePath())) {
                params.put("code_path", new String[]{monitorMethod.getCodePath()});
            }
            if (StringUtils.isNotBlank(monitorMethod.getDescPath())) {
                params.put("msg_path", new String[]{monitorMethod.getDescPath()});
            }
            if (StringUtils.isNotBlank(monitorMethod.getExtPath())) {
                params.put("exData", new String[]{monitorMethod.getExtPath()});
            }
            if (StringUtils.isNotBlank(monitorMethod.getSuccCode())) {
                params.put("success_code", new String[]{monitorMethod.getSuccCode()});
            }
            if (StringUtils.isNotBlank(monitorMethod.getFailCode())) {
                params.put("fail_code", new String[]{monitorMethod.getFailCode()});
            }
            if (StringUtils.isNotBlank(monitorMethod.getAlias())) {
                params.put("alias", new String[]{monitorMethod.getAlias()});
            }

            // A blank type is sent as config. server_side and enable are sent on every call in
            // this branch, even when false.
            params.put("method_type", new String[]{StringUtils.defaultIfBlank(
                    monitorMethod.getType(), "config")});

            params.put("server_side", new String[]{String.valueOf(monitorMethod.isServerSide())});

            enable = monitorMethod.isEnable();
        }

        params.put("enable", new String[]{String.valueOf(enable)});

        return params;
    }

    @Override
    public void run() {
        final String fullKey = fullMethodKey(className, methodName);
        // putIfAbsent returns null only for the first task to claim the key, so concurrent tasks
        // for the same method send one request. The key is claimed before super.run, so it stays
        // claimed even if every retry fails, and later tasks for that method do nothing.
        if (SEND_METHODS.putIfAbsent(fullKey, obj) == null) {
            super.run();
            logger.debug("send auto monitoring method. class: {}, method: {}, {}", className, methodName, monitorMethod);
        }
    }

    @Override
    protected String getUrl() {
        return "/agent/monitoring";
    }

    @Override
    public String toString() {
        return "AutoMonitoringTask{" +
                "className='" + className + '\'' +
                ", methodName='" + methodName + '\'' +
                "} " + super.toString();
    }
}
