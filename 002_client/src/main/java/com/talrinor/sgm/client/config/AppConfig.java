package com.talrinor.sgm.client.config;

import com.talrinor.com.alibaba.fastjson.JSONObject;
import com.talrinor.org.apache.commons.lang3.StringUtils;
import com.talrinor.sgm.agent.config.AgentConfig;

import java.util.List;
import java.util.Map;

/**
 * The console's configuration for one app, parsed from its JSON by fastjson.
 */
public class AppConfig {
    private String appName;
    private JvmConfig jvm = new JvmConfig();
    /**
     * class name -> its traced methods
     */
    private Map<String, List<MethodConfig>> methods;
    private List<ShellConfig> shells;
    /**
     * type (a Sink class name), hosts and conf
     */
    private JSONObject sink;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public JvmConfig getJvm() {
        return jvm;
    }

    public void setJvm(JvmConfig jvm) {
        this.jvm = jvm;
    }

    public Map<String, List<MethodConfig>> getMethods() {
        return methods;
    }

    public void setMethods(Map<String, List<MethodConfig>> methods) {
        this.methods = methods;
    }

    public List<ShellConfig> getShells() {
        return shells;
    }

    public void setShells(List<ShellConfig> shells) {
        this.shells = shells;
    }

    public JSONObject getSink() {
        return sink;
    }

    public void setSink(JSONObject sink) {
        this.sink = sink;
    }

    /**
     * The full "name(args)" entry wins; a name-only entry covers every overload.
     */
    public MethodConfig getMethodConfig(String className, String methodDesc) {
        List<MethodConfig> list = methods == null ? null : methods.get(className);
        if (list == null) {
            return null;
        }
        String name = StringUtils.substringBefore(methodDesc, "(");
        MethodConfig byName = null;
        for (MethodConfig config : list) {
            if (StringUtils.equals(config.getMethodName(), methodDesc)) {
                return config;
            }
            if (StringUtils.equals(config.getMethodName(), name)) {
                byName = config;
            }
        }
        return byName;
    }

    /**
     * 需要字节码增强的方法
     */
    public AgentConfig agentConfig() {
        AgentConfig agentConfig = new AgentConfig();
        if (methods != null) {
            for (Map.Entry<String, List<MethodConfig>> e : methods.entrySet()) {
                for (MethodConfig config : e.getValue()) {
                    if (config.isEnhanced()) {
                        agentConfig.add(e.getKey(), config.getMethodName());
                    }
                }
            }
        }
        return agentConfig;
    }
}
