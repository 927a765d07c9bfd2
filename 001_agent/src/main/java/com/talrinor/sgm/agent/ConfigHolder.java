package com.talrinor.sgm.agent;

import com.talrinor.sgm.agent.config.AgentConfig;
import com.talrinor.sgm.agent.util.StringUtils;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide holder of the app name, the console address and the current agent config, shared by
 * the agent and the client.
 */
public class ConfigHolder {

    private static final ConfigHolder INSTANCE = new ConfigHolder();

    /**
     * Read once, like sgm.client.start and sgm.superclass.scan.
     */
    private final boolean autoMonitoring = Boolean.parseBoolean(System.getProperty("sgm.auto.monitoring", "true"));
    private final List<AppConfigListener> listeners = new CopyOnWriteArrayList<AppConfigListener>();
    private volatile String appName;
    private volatile String serverAddress;
    private volatile AgentConfig config;

    public static ConfigHolder getInstance() {
        return INSTANCE;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    /**
     * 配置中心地址有效时才可用
     */
    public boolean isAvailable() {
        return StringUtils.isNotBlank(serverAddress);
    }

    public String url(String uri) {
        return serverAddress + uri;
    }

    public AgentConfig getConfig() {
        return config;
    }

    /**
     * The new config is stored before the listeners run, so a class they redefine is enhanced with
     * it.
     */
    public synchronized void changeAgentConfig(AgentConfig newConfig) {
        AgentConfig lastConfig = config;
        config = newConfig;
        Collection<String> changedClass = AgentConfig.differentClass(lastConfig, newConfig);
        for (AppConfigListener listener : listeners) {
            listener.appConfigChanged(lastConfig, newConfig, changedClass);
        }
    }

    public void addListener(AppConfigListener listener) {
        listeners.add(listener);
    }

    public boolean isAutoMonitoring() {
        return autoMonitoring;
    }

    public interface AppConfigListener {
        void appConfigChanged(AgentConfig lastConfig, AgentConfig newConfig, Collection<String> changedClass);
    }
}
