package com.talrinor.sgm.client.http;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default of 5 attempts matches HttpTask's DEFAULT_MAX_RETRY.
 */
public abstract class HttpPostTask extends HttpTask {

    private static final Logger logger = LoggerFactory.getLogger(HttpPostTask.class);

    public HttpPostTask() {
        this(5);
    }

    public HttpPostTask(int maxRetry) {
        super(HttpMethod.POST, maxRetry);
    }

}
