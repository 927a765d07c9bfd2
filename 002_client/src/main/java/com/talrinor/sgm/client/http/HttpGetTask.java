package com.talrinor.sgm.client.http;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default of 5 attempts matches HttpTask's DEFAULT_MAX_RETRY.
 */
public abstract class HttpGetTask extends HttpTask {

    private static final Logger logger = LoggerFactory.getLogger(HttpGetTask.class);

    public HttpGetTask() {
        this(5);
    }

    public HttpGetTask(int maxRetry) {
        super(HttpMethod.GET, maxRetry);
    }
}
