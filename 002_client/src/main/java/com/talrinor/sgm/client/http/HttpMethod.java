package com.talrinor.sgm.client.http;

/**
 * name() is used as the request method in HttpUtils.create, so constant names must equal the HTTP
 * verbs.
 */
public enum HttpMethod {
    /**
     * get 请求
     */
    GET,

    /**
     * post 请求
     */
    POST;
}
