/*
 * Base for HttpTask subclasses that send their parameters as a form-encoded POST body, with five
 * attempts by default or the given count.
 */
package com.talrinor.sgm.client.http;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HttpPostTask extends HttpTask {

    private static final Logger logger = LoggerFactory.getLogger(HttpPostTask.class);

    public HttpPostTask() {
        super(HttpMethod.POST);
    }

    public HttpPostTask(int maxRetry) {
        super(HttpMethod.POST, maxRetry);
    }

}
