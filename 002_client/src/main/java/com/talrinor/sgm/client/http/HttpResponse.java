/*
 * Holds an HTTP reply's status code, header map and body text; isSuccess accepts any 2xx status,
 * so 204 passes while 301 and 404 do not.
 */
package com.talrinor.sgm.client.http;

import java.util.List;
import java.util.Map;

public class HttpResponse {
    private final int statusCode;
    private final Map<String, List<String>> headers;
    private final String content;

    public HttpResponse(int statusCode, Map<String, List<String>> headers, String content) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.content = content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getContent() {
        return content;
    }

    public boolean isSuccess() {
        return statusCode >= 200 && statusCode < 300;
    }

}
