/*
 * Base for the client's queued HTTP reports: a subclass supplies the path and form parameters. run
 * executes on the executor that submit hands the task to, and retries the request with doubling
 * pauses until a response reports success. Each attempt resolves the path to a full URL through
 * ConfigHolder and dispatches to HttpUtils.post or get by httpMethod. Every response, even null,
 * goes to processResponse first.
 */
package com.talrinor.sgm.client.http;

import com.talrinor.sgm.agent.ConfigHolder;
import com.talrinor.sgm.client.util.LogUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HttpTask implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(HttpTask.class);

    /**
     * Attempts per task unless a constructor gives another count; zero or less means run makes no
     * attempt.
     */
    private static final int DEFAULT_MAX_RETRY = 5;
    protected int maxRetry;
    protected HttpMethod httpMethod;

    public HttpTask(HttpMethod httpMethod) {
        this(httpMethod, DEFAULT_MAX_RETRY);
    }

    public HttpTask(HttpMethod httpMethod, int maxRetry) {
        this.maxRetry = maxRetry;
        this.httpMethod = httpMethod;
    }

    @Override
    public void run() {
        // Parameters are built once, and every attempt reuses the same map.
        final Map<String, String[]> params = getParameters();
        for (int i = 0; i < maxRetry; i++) {
            try {
                //只有当配置的获配置中心的url有效的话才真正的发送带HTTP请求，否则sleep
                if (ConfigHolder.getInstance().isAvailable()) {
                    final String uri = getUrl();
                    final String url = ConfigHolder.getInstance().url(uri);
                    // HttpUtils returns null instead of throwing on connection or I/O errors, and
                    // the check below counts that as a failed attempt.
                    HttpResponse response = this.httpMethod == HttpMethod.POST ?
                            HttpUtils.post(url, params) : HttpUtils.get(url, params);
                    processResponse(response);
                    if (response != null && response.isSuccess()) {
                        LogUtil.debug(logger, "send http request to server {} {} times success. {}", uri, (i + 1), toString());
                        return;
                    } else {
                        LogUtil.info(logger, "send http request to server {} {} times failed, response code: {}. {}",
                                uri, (i + 1), response == null ? "null" : response.getStatusCode(), toString());
                    }
                }

                // Pause of 2^i seconds: 1, 2, 4, 8 and 16 for the default five attempts, 31
                // seconds in all when every attempt fails. The same pause follows an attempt
                // skipped because the configuration is not available.
                Thread.sleep((1 << i) * 1000);
            } catch (final InterruptedException e) {
                // An interrupt, such as a shutdown, ends the retries and stays on the thread.
                Thread.currentThread().interrupt();
                return;
            } catch (final Throwable e) {
                logger.warn(e.getMessage(), e);
            }
        }
    }

    /**
     * Hook for subclasses. It is called before the success check, so overrides must accept a null
     * response.
     */
    protected void processResponse(HttpResponse response) {
        //do nothing
    }

    protected abstract Map<String, String[]> getParameters();

    protected abstract String getUrl();

    public void submit() {
        HttpUtils.submit(this);
    }
}
