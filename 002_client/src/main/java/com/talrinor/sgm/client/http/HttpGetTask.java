/*
 * Base for HttpTask subclasses that send their parameters as a GET query string, with five
 * attempts by default or the given count.
 */
package com.talrinor.sgm.client.http;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HttpGetTask extends HttpTask {

    private static final Logger logger = LoggerFactory.getLogger(HttpGetTask.class);

    public HttpGetTask() {
        super(HttpMethod.GET);
    }

    public HttpGetTask(int maxRetry) {
        super(HttpMethod.GET, maxRetry);
    }
}
