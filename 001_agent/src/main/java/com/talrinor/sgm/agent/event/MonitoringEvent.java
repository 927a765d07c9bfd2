/*
 * Names a class and method to be monitored, together with the method's monitoring settings, and
 * travels through the event bus. The two-argument form supplies a fresh Method with default
 * settings. Validity depends only on the class name.
 */
package com.talrinor.sgm.agent.event;

import com.talrinor.sgm.agent.config.Monitors;
import com.talrinor.sgm.agent.util.StringUtils;

/**
 * 监控事件
 */
public class MonitoringEvent implements Event {

    String className;
    String methodName;
    Monitors.Method monitorMethod;

    public MonitoringEvent(String className, String methodName) {
        this(className, methodName, new Monitors.Method());
    }

    public MonitoringEvent(String className, String methodName, Monitors.Method monitorMethod) {
        this.className = className;
        this.methodName = methodName;
        this.monitorMethod = monitorMethod;
    }

    /**
     * 类名为空或为动态代理类时无效
     */
    @Override
    public boolean isValid() {
        // Matches by prefix and substring: com.sun.proxy.$Proxy12, $Proxy3, a name containing
        // _proxy_ or Foo$$EnhancerByCGLIB$$ab12 is rejected, while demo.Foo passes. The method
        // name and settings are not checked, so either may be null.
        if (StringUtils.isBlank(className)) {
            return false;
        }

        if (className.startsWith("com.sun.proxy.$Proxy")) {
            return false;
        }

        if (className.startsWith("$Proxy")) {
            return false;
        }

        if (className.contains("_proxy_")) {
            return false;
        }

        if (className.contains("EnhancerByCGLIB")) {
            return false;
        }

        return true;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Changes the very field isValid reads, so an event's validity can change after it is built.
     */
    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Monitors.Method getMonitorMethod() {
        return monitorMethod;
    }

    public void setMonitorMethod(Monitors.Method monitorMethod) {
        this.monitorMethod = monitorMethod;
    }

    @Override
    public String toString() {
        return "MonitoringEvent{" +
                "className='" + className + '\'' +
                ", methodName='" + methodName + '\'' +
                ", monitorMethod=" + monitorMethod +
                '}';
    }
}
