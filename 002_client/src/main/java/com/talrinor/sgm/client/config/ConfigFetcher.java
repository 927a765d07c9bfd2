package com.talrinor.sgm.client.config;

import com.talrinor.com.alibaba.fastjson.JSON;
import com.talrinor.com.alibaba.fastjson.JSONObject;
import com.talrinor.sgm.agent.event.EventBus;
import com.talrinor.sgm.client.JvmMonitor;
import com.talrinor.sgm.client.event.CollectorEvent;
import com.talrinor.sgm.client.http.HttpGetTask;
import com.talrinor.sgm.client.http.HttpResponse;
import com.talrinor.sgm.client.sink.SinkMgt;
import com.talrinor.sgm.client.util.LogUtil;
import com.talrinor.sgm.client.util.SgmClientExecutor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the app's configuration from the console at once and then every
 * sgm.config.fetch.interval seconds, and hands each one on.
 */
public class ConfigFetcher {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigFetcher.class.getCanonicalName());

    private final String app;
    private final String serverAddress;
    private final List<AppConfigFetchListener> listeners = new CopyOnWriteArrayList<AppConfigFetchListener>();

    public ConfigFetcher(String app, String serverAddress) {
        this.app = app;
        this.serverAddress = serverAddress;
    }

    public void addListener(AppConfigFetchListener listener) {
        listeners.add(listener);
    }

    public void start() {
        SgmClientExecutor.CONFIG_EXECUTOR.scheduleWithFixedDelay(new FetchTask(), 0,
                SgmProperties.getFetchIntervalInProperties(), TimeUnit.SECONDS);
    }

    private class FetchTask extends HttpGetTask {

        @Override
        protected Map<String, String[]> getParameters() {
            Map<String, String[]> params = new HashMap<String, String[]>();
            params.put("app", new String[]{app});
            return params;
        }

        @Override
        protected String getUrl() {
            return "/agent/config";
        }

        @Override
        protected void processResponse(HttpResponse response) {
            if (response == null || !response.isSuccess()) {
                return;
            }
            try {
                AppConfig config = JSON.parseObject(response.getContent(), AppConfig.class);
                LogUtil.debug(LOGGER, "fetch config of app {} from {}: {}", app, serverAddress, response.getContent());
                JvmMonitor.setShells(config.getShells());
                JSONObject sink = config.getSink();
                SinkMgt.changeSink(sink == null ? null : sink.getString("type"), sink);
                EventBus.publish(new CollectorEvent(sink));
                for (AppConfigFetchListener listener : listeners) {
                    listener.postAppConfigFetch(config);
                }
            } catch (Throwable e) {
                LogUtil.error(LOGGER, "process config of app " + app + " failed: " + e.getMessage(), e);
            }
        }
    }

    public interface AppConfigFetchListener {
        void postAppConfigFetch(AppConfig config);
    }
}
