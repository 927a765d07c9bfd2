/*
 * Builds the process-wide client context once, when the class loads. It resolves the monitoring
 * server address and the application name, pushes both into the agent's ConfigHolder, and starts a
 * ConfigFetcher that calls back postAppConfigFetch. Each fetched AppConfig is stored here, and its
 * agent part is forwarded to ConfigHolder. Other code reads identity values (full and simple app
 * name, local IP, path, process) and runtime switches through getContext. The switches are
 * volatile, so a change made on one thread is seen by others, such as the Disruptor handler that
 * checks isKafkaLogEnable.
 */
package com.talrinor.sgm.client.config;

import com.talrinor.org.apache.commons.lang3.StringUtils;
import com.talrinor.sgm.agent.ConfigHolder;
import com.talrinor.sgm.client.JvmMonitor;
import com.talrinor.sgm.client.app.AppDetectorChain;
import com.talrinor.sgm.client.util.LogUtil;
import com.talrinor.sgm.client.util.NetUtil;
import com.talrinor.sgm.client.util.SecurityUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SgmClientContext implements ConfigFetcher.AppConfigFetchListener {
    /**
     * Resolved once, from a system property, then sgm.properties, then the built-in default, in
     * that order.
     */
    public final static String serverAddress;
    private static final Logger LOGGER = LoggerFactory.getLogger(SgmClientContext.class.getCanonicalName());
    private final static SgmClientContext context;

    private final String appName;
    private final String simpleAppName;
    private final String ip = NetUtil.LOCAL_IP;
    private final String path = JvmMonitor.PATH;
    private final String process = JvmMonitor.SYS_PROCESS;
    /**
     * Null until the first postAppConfigFetch call.
     */
    private volatile AppConfig appConfig;
    /**
     * Defaults: Kafka sending on, file logging off, RPC client on.
     */
    private volatile boolean kafkaLogEnable = true;
    private volatile boolean fileLogEnable = false;
    private volatile boolean rpcClientEnable = true;

    static {
        // Any failure is logged and rethrown, so class initialization fails and the context stays
        // unusable for the rest of the JVM's life.
        try {
            //配置配置中心地址，配置agent部分
            final ConfigHolder configHolder = ConfigHolder.getInstance();
            serverAddress = SgmProperties.getServerAddressInProperties();
            configHolder.setServerAddress(serverAddress);

            String app = SgmProperties.getAppNameInProperties();
            // A blank or missing configured name falls back to detection.
            if (StringUtils.isBlank(app)) {
                AppDetectorChain chain = new AppDetectorChain();
                app = chain.obtainAppName();
            }

            // 拼装完整的app.
            String fullAppName = app;
            if (StringUtils.isNotBlank(app)) {
                // Example: user "ops" and app "orders" give appName "ops@orders", while
                // simpleAppName stays "orders".
                if (SecurityUtil.SECURITY_ENABLE && StringUtils.isNotBlank(SecurityUtil.SECURITY_USER)) {
                    fullAppName = SecurityUtil.SECURITY_USER + '@' + app;
                }
            } else {
                // A missing name is not fatal here: the context is still built, with a blank name.
                LogUtil.error(LOGGER, "can not find app name in anyway!");
            }
            context = new SgmClientContext(fullAppName, app);
            // 配置agent部分
            configHolder.setAppName(fullAppName);

            LogUtil.info(LOGGER, "sgm client: app name {}", app);
            LogUtil.info(LOGGER, "sgm client: server address {}", serverAddress);

            // The fetcher is keyed by the simple name, not the prefixed one. It is started only
            // after the listener is added, so its callbacks reach this context.
            final ConfigFetcher fetcher = new ConfigFetcher(app, serverAddress);
            fetcher.addListener(context);
            fetcher.start();

        } catch (Throwable e) {
            LOGGER.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    public SgmClientContext(String appName) {
        this(appName, appName);
    }

    public SgmClientContext(String appName, String simpleAppName) {
        this.appName = appName;
        this.simpleAppName = simpleAppName;
    }

    public static SgmClientContext getContext() {
        return context;
    }

    @Override
    public void postAppConfigFetch(AppConfig config) {
        // Stored before the agent is updated, so getAppConfig can already return the new config
        // while the agent still runs on the old one.
        appConfig = config;
        ConfigHolder.getInstance().changeAgentConfig(config.agentConfig());
    }

    public String getAppName() {
        return appName;
    }

    public String getSimpleAppName() {
        return simpleAppName;
    }

    public String getIp() {
        return ip;
    }

    public String getPath() {
        return path;
    }

    public String getProcess() {
        return process;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public boolean isKafkaLogEnable() {
        return kafkaLogEnable;
    }

    public void setKafkaLogEnable(boolean kafkaLogEnable) {
        this.kafkaLogEnable = kafkaLogEnable;
    }

    public boolean isFileLogEnable() {
        return fileLogEnable;
    }

    public void setFileLogEnable(boolean fileLogEnable) {
        this.fileLogEnable = fileLogEnable;
    }

    public boolean isRpcClientEnable() {
        return rpcClientEnable;
    }

    public void setRpcClientEnable(boolean rpcClientEnable) {
        this.rpcClientEnable = rpcClientEnable;
    }

}
