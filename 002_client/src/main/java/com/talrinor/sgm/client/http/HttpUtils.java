/*
 * Static HTTP client for the agent's reports. Helpers build form parameter maps for capacity
 * reports, wrap them in anonymous HttpTask instances and queue them on
 * SgmClientExecutor.HTTP_EXECUTOR, and those tasks call get or post. Both request methods follow
 * the same order. create opens a connection with the shared timeouts and client identity headers,
 * and fillSecurity adds signing headers when security is enabled. POST then writes the
 * form-encoded body, and getHttpResponse reads the status, headers and a possibly gzipped body
 * into an HttpResponse. Failures inside get and post are logged and become a null result, which
 * HttpTask retries as a failed attempt.
 */
package com.talrinor.sgm.client.http;

import com.talrinor.org.apache.commons.lang3.StringUtils;
import com.talrinor.sgm.agent.ConfigHolder;
import com.talrinor.sgm.client.config.SgmClientContext;
import com.talrinor.sgm.client.util.SecurityUtil;
import com.talrinor.sgm.client.util.SgmClientExecutor;
import com.talrinor.sgm.client.util.SgmClientUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtils {

    /**
     * Used for URL encoding, for the request body bytes and for decoding every response body.
     */
    public static final String DEFAULT_CHARSET = "UTF-8";
    private static final Logger logger = LoggerFactory.getLogger(HttpUtils.class);
    /**
     * Marker and separator that getCharset uses to cut the charset out of a Content-Type value.
     */
    private static final String CHARSET = "charset=";
    private static final char SPLITTER = ';';
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String CONTENT_ENCODING = "Content-Encoding";
    private static final String ACCEPT_ENCODING = "Accept-Encoding";

    private static final String URL_CAPACITY_STORAGE = "/agent/capacity/storage";
    private static final String URL_CAPACITY_THREADPOOL = "/agent/capacity/threadpool";

    private static int HTTP_CONNECT_TIMEOUT = 5000; // 0 means infinite
    /**
     * Read timeout in milliseconds, 5 seconds by default; setReadTimeout changes it for
     * connections created afterwards.
     */
    private static int HTTP_READ_TIMEOUT = 5000;

    public static final void sendCapacityStorage(Class clazz, int maxSize) {
        sendCapacityStorage(clazz, maxSize, null);
    }

    /**
     * getCanonicalName returns null for local and anonymous classes, and the String overload then
     * sends nothing.
     */
    public static final void sendCapacityStorage(Class clazz, int maxSize, String url) {
        if (clazz != null) {
            sendCapacityStorage(clazz.getCanonicalName(), maxSize, url);
        }
    }

    public static final void sendCapacityStorage(String clazz, int maxSize) {
        sendCapacityStorage(clazz, maxSize, null);
    }

    /**
     * Queues a POST of app, class and maxSize, plus url only when one is given, to
     * /agent/capacity/storage. A null class name sends nothing.
     */
    public static final void sendCapacityStorage(String clazz, int maxSize, String url) {
        if (clazz != null) {
            Map<String, String[]> params = new HashMap<String, String[]>();
            params.put("app", new String[]{ConfigHolder.getInstance().getAppName()});
            params.put("class", new String[]{clazz});
            params.put("maxSize", new String[]{String.valueOf(maxSize)});
            if (url != null) {
                params.put("url", new String[]{url});
            }

            HttpUtils.submit(HttpMethod.POST, URL_CAPACITY_STORAGE, params);
        }
    }

    /**
     * Same endpoint as sendCapacityStorage, but it identifies the store by a name field instead of
     * a class.
     */
    public static final void sendCapacityStorageWithName(String name, int maxSize) {
        if (name != null) {
            Map<String, String[]> params = new HashMap<String, String[]>();
            params.put("app", new String[]{ConfigHolder.getInstance().getAppName()});
            params.put("name", new String[]{name});
            params.put("maxSize", new String[]{String.valueOf(maxSize)});

            HttpUtils.submit(HttpMethod.POST, URL_CAPACITY_STORAGE, params);
        }
    }

    /**
     * No null check here: parameterToString sends a null argument as an empty value.
     */
    public static final void sendCapacityThreadPool(String clazz, String method,
                                                    String poolName, int corePoolSize, int maximumPoolSize) {
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put("app", new String[]{ConfigHolder.getInstance().getAppName()});
        params.put("class", new String[]{clazz});
        params.put("method", new String[]{method});
        params.put("poolName", new String[]{poolName});
        params.put("corePoolSize", new String[]{String.valueOf(corePoolSize)});
        params.put("maximumPoolSize", new String[]{String.valueOf(maximumPoolSize)});

        HttpUtils.submit(HttpMethod.POST, URL_CAPACITY_THREADPOOL, params);
    }

    /**
     * A null parameter map ends up as a GET with no query string or a POST with an empty body.
     */
    public static void submit(HttpMethod httpMethod, String uri) {
        submit(httpMethod, uri, null);
    }

    public static void submit(HttpMethod httpMethod, String uri, final Map<String, String[]> params) {
        // The anonymous task keeps the default retry count and the no-op processResponse, so the
        // response of these reports is not used.
        HttpUtils.submit(new HttpTask(httpMethod) {
            @Override
            protected Map<String, String[]> getParameters() {
                return params;
            }

            @Override
            protected String getUrl() {
                return uri;
            }
        });
    }

    /**
     * Every submit overload and HttpTask.submit end here, so all queued requests go through
     * HTTP_EXECUTOR.
     */
    public static void submit(HttpTask task) {
        SgmClientExecutor.HTTP_EXECUTOR.submit(task);
    }

    public static HttpResponse get(String url, Map<String, String[]> params) {
        HttpURLConnection connection = null;
        try {
            // Parameters travel in the query string; for example, {app: [demo]} turns url into
            // url?app=demo.
            if (params != null && !params.isEmpty()) {
                url += "?" + parameterToString(params);
            }

            connection = create(url, HttpMethod.GET);
            // fillSecurity signs the full parameter map, not the query string.
            fillSecurity(connection, params);

            return getHttpResponse(connection);
        } catch (Throwable e) {
            logger.info("http get error: url: {}, cause: {}", url, e.getMessage());
            if (logger.isDebugEnabled()) {
                logger.error(e.getMessage(), e);
            }
            return null;
        } finally {
            if (connection != null) {
                try {
                    // disconnect runs whether the call succeeded or failed, after getHttpResponse
                    // has already read the body.
                    connection.disconnect();
                } catch (Throwable e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    public static HttpResponse post(String url, final Map<String, String[]> params) {
        HttpURLConnection connection = null;
        try {
            // create and fillSecurity must set their headers before writeBody opens the output
            // stream, because HttpURLConnection rejects request property changes once connected.
            connection = create(url, HttpMethod.POST);
            fillSecurity(connection, params);
            writeBody(connection, params);

            return getHttpResponse(connection);
        } catch (Throwable e) {
            logger.info("http post error: url: {}, cause: {}", url, e.getMessage());
            if (logger.isDebugEnabled()) {
                logger.error(e.getMessage(), e);
            }
            return null;
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Throwable e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    private static void fillSecurity(HttpURLConnection conn, Map<String, String[]> params) {
        if (SecurityUtil.SECURITY_ENABLE) {
            // The timestamp is in whole seconds, and the nonce is a random UUID with its four
            // dashes removed, leaving 32 hexadecimal characters.
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            String nonce = StringUtils.replace(UUID.randomUUID().toString(), "-", "");
            conn.setRequestProperty("Auth-Consumer-Key", SecurityUtil.SECURITY_USER);
            conn.setRequestProperty("Auth-Timestamp", timestamp);
            conn.setRequestProperty("Auth-Nonce", nonce);

            // The signature covers the timestamp and nonce sent in the headers and the request's
            // parameter map, so the headers and the signature must use the same values.
            String sign = SecurityUtil.md5Sign(SecurityUtil.SECURITY_USER, SecurityUtil.SECURITY_SALT, timestamp, nonce, params);
            conn.setRequestProperty("Auth-Signature", sign);
        }
    }

    /**
     * Returns an empty string when encoding throws, for example on a null input, which URLEncoder
     * rejects with a NullPointerException that is caught here.
     */
    public static String encode(String s) {
        try {
            return URLEncoder.encode(s, DEFAULT_CHARSET);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return "";
    }

    private static void writeBody(HttpURLConnection connection, Map<String, String[]> params) throws IOException {
        // The body is the same key=value&... string that get puts in the query, written as UTF-8
        // bytes.
        String strParams = parameterToString(params);
        logger.debug("http {} request parameter: {}", HttpMethod.POST, strParams);

        OutputStream out = null;

        try {
            out = connection.getOutputStream();
            out.write(strParams.getBytes(DEFAULT_CHARSET));
        } finally {
            if (out != null) {
                // The stream is closed even if the write throws, and the IOException still
                // propagates to post, which returns null.
                out.close();
            }
        }
    }

    /**
     * Builds a form-urlencoded string; a null map gives an empty string.
     */
    private static String parameterToString(Map<String, String[]> parameters) throws IOException {
        if (parameters == null) {
            return "";
        }

        List<String> paramList = new LinkedList<String>();

        // Each array element becomes its own pair, entries with a null key are dropped, and null
        // values become empty. Example: {class: [a b], ids: [1, null]} gives class=a+b&ids=1&ids=,
        // with pair order following the map's iteration order.
        for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
            String key = entry.getKey();
            if (key == null) {
                continue;
            }

            String encodeKey = URLEncoder.encode(key, DEFAULT_CHARSET);

            for (String value : entry.getValue()) {

                paramList.add(encodeKey + "=" + URLEncoder.encode(StringUtils.defaultString(value),
                        DEFAULT_CHARSET));
            }
        }

        return StringUtils.join(paramList, "&");
    }

    private static HttpURLConnection create(String url, HttpMethod method) throws Exception {
        // Timeouts are read from the static fields on each call, so setConnectTimeout and
        // setReadTimeout affect only connections created after them.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
        connection.setReadTimeout(HTTP_READ_TIMEOUT);
        connection.setRequestMethod(method.name());
        if (method == HttpMethod.POST) {
            // doOutput must be set before getOutputStream can be used to write the POST body.
            connection.setDoOutput(true);
        }
        connection.setUseCaches(false);

        connection.setRequestProperty("Accept", "application/json");
        // Asks for gzip; getHttpResponse unwraps the body when the server answers with
        // Content-Encoding gzip.
        connection.addRequestProperty(ACCEPT_ENCODING, "gzip");

        SgmClientContext context = SgmClientContext.getContext();
        // Client identity headers are added only once a client context exists; otherwise requests
        // go without them.
        if (context != null) {
            connection.setRequestProperty("Sgm-Client-App", context.getAppName());
            connection.setRequestProperty("Sgm-Client-Ip", context.getIp());
            connection.setRequestProperty("Sgm-Client-Path", context.getPath());
            connection.setRequestProperty("Sgm-Client-Process", context.getProcess());
            logger.debug("http request app: {}", context.getAppName());
        }

        connection.setRequestProperty("Sgm-Client-Lang", "Java");

        // Version headers are skipped when their values are blank.
        if (StringUtils.isNotBlank(SgmClientUtils.VERSION)) {
            connection.setRequestProperty("Sgm-Client-Version", SgmClientUtils.VERSION);
        }

        if (StringUtils.isNotBlank(SgmClientUtils.REAL_VERSION)) {
            connection.setRequestProperty("Sgm-Client-Snapshot-Version", SgmClientUtils.REAL_VERSION);
        }
        logger.debug("http {} request, version: {}, url: {}", method, SgmClientUtils.VERSION, url);

        return connection;
    }

    private static HttpResponse getHttpResponse(HttpURLConnection connection) throws IOException {
        BufferedReader reader = null;
        try {
            connection.connect();

            int statusCode = connection.getResponseCode();
            InputStream in;

            // Status codes of 400 and above read the error stream, so error bodies still reach the
            // HttpResponse instead of getInputStream throwing an IOException.
            if (statusCode < 400) {
                in = connection.getInputStream();
            } else {
                in = connection.getErrorStream();
            }


            String contentEncoding = connection.getHeaderField(CONTENT_ENCODING);
            // The match is exact and case-sensitive, so only the value gzip triggers
            // decompression.
            if (StringUtils.equals(contentEncoding, "gzip")) {
                in = new GZIPInputStream(in);
            }

            // The body is always decoded as UTF-8, whatever charset the response declares.
            reader = new BufferedReader(new InputStreamReader(in, DEFAULT_CHARSET));
            StringBuilder responseBody = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks, so a multi-line body is joined into one line; for
                // example, a then b on two lines becomes ab.
                responseBody.append(line);
            }

            Map<String, List<String>> headers = connection.getHeaderFields();
            String content = responseBody.toString();
            logger.debug("http response: {}", content);

            return new HttpResponse(statusCode, headers, content);
        } finally {
            if (reader != null) {
                try {
                    // Closing the reader also closes the wrapped gzip and connection streams
                    // beneath it.
                    reader.close();
                } catch (Throwable t) {
                    logger.error(t.getMessage(), t);
                }
            }
        }
    }

    /**
     * Returns the charset named in the first Content-Type value that has one, else UTF-8. Example:
     * text/html; charset=ISO-8859-1; q=1 gives ISO-8859-1, and text/html;charset=utf-8 gives
     * utf-8.
     */
    private static String getCharset(Map<String, List<String>> headers) {
        List<String> list = headers.get(CONTENT_TYPE);
        String charset = null;
        if (list != null) {
            for (String cell : list) {
                int charsetIndex = cell.indexOf(CHARSET);
                if (charsetIndex >= 0) {
                    int indexBegin = charsetIndex + CHARSET.length();
                    if (indexBegin > 0) {
                        int indexEnd = cell.indexOf(SPLITTER, indexBegin);
                        if (indexEnd < 0) {
                            charset = cell.substring(indexBegin);
                            break;
                        } else {
                            charset = cell.substring(indexBegin, indexEnd);
                            break;
                        }
                    }
                }
            }
        }

        return charset == null ? DEFAULT_CHARSET : charset;
    }

    public static void setConnectTimeout(int httpConnectTimeout) {
        // Negative values become 0, because URLConnection.setConnectTimeout throws
        // IllegalArgumentException for a negative timeout.
        HTTP_CONNECT_TIMEOUT = httpConnectTimeout > 0 ? httpConnectTimeout : 0;
    }

    public static void setReadTimeout(int httpReadTimeout) {
        // Same clamping as setConnectTimeout, for the same reason with setReadTimeout.
        HTTP_READ_TIMEOUT = httpReadTimeout > 0 ? httpReadTimeout : 0;
    }

}
