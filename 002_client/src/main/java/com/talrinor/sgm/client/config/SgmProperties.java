/*
 * Central lookup for client settings. At class load, it reads /sgm.properties from the classpath
 * root once; a missing file or a read error just leaves the table empty. Each getter then resolves
 * a key from a JVM system property first, the file next and a built-in default last, so -D options
 * override the file.
 */
package com.talrinor.sgm.client.config;

import com.talrinor.org.apache.commons.lang3.math.NumberUtils;
import com.talrinor.sgm.client.util.LogUtil;

import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SgmProperties {
    private static final Logger LOGGER = LoggerFactory.getLogger(SgmProperties.class);

    public final static String DEFAULT_PROPERTIES_PATH = "/sgm.properties";
    // app name property key
    public final static String PROP_APP_NAME = "sgm.app.name";
    // server address property key
    public final static String PROP_SERVER_ADDRESS = "sgm.server.address";
    // 日志发送地址
    public final static String PROP_SINK_ADDRESS = "sgm.sink.address";
    // 日志发送种类
    public final static String PROP_SINK_TYPE = "sgm.sink.type";
    // sgm server address
    public final static String DEFAULT_SERVER_ADDRESS = "http://monitor-config.example";
    // kafka日志发送List
    public final static String DEFAULT_KAFKA_SINK_ADDRESS = "broker1.example:9092,broker2.example:9092,broker3.example:9092";
    // sink type class.
    public final static String DEFAULT_SINK_TYPE = "com.talrinor.sgm.client.sink.KafkaSink";
    // fetch interval key
    public final static String PROP_CONFIG_FETCH_INTERVAL = "sgm.config.fetch.interval";
    // default fetch interval
    public final static int DEFAULT_CONFIG_FETCH_INTERVAL = 60;


    /**
     * Filled only by the static block below and read afterwards; it is never reloaded.
     */
    private final static Properties properties = new Properties();

    static {
        InputStream is = null;
        try {
            // load properties
            is = SgmProperties.class.getResourceAsStream(DEFAULT_PROPERTIES_PATH);
            if (is != null) {
                properties.load(is);
            } else {
                // Not an error: every getter still works through system properties and defaults.
                LogUtil.info(LOGGER, "can not find sgm.properties in class path.");
            }
        } catch (Exception e) {
            LogUtil.error(LOGGER, e.getMessage(), e);
        } finally {
            // Closed in finally, so the stream is released even when load throws.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    LogUtil.error(LOGGER, e.getMessage(), e);
                }
            }
        }
    }

    public static String getAppNameInProperties() {
        // There is no default, so this returns null when neither source has a name;
        // SgmClientContext then detects one.
        String app = System.getProperty(PROP_APP_NAME, properties.getProperty(PROP_APP_NAME));
        return app;
    }

    public static String getServerAddressInProperties() {
        // A system property set to an empty string still wins over the file, because only an
        // absent property falls through.
        return System.getProperty(PROP_SERVER_ADDRESS, properties.getProperty(PROP_SERVER_ADDRESS, DEFAULT_SERVER_ADDRESS));
    }

    public static String getSinkAddressInProperties() {
        return System.getProperty(PROP_SINK_ADDRESS, properties.getProperty(PROP_SINK_ADDRESS, DEFAULT_KAFKA_SINK_ADDRESS));
    }

    public static String getSinkTypeInProperties() {
        return System.getProperty(PROP_SINK_TYPE, properties.getProperty(PROP_SINK_TYPE, DEFAULT_SINK_TYPE));
    }

    public static int getFetchIntervalInProperties() {
        // NumberUtils.toInt returns the default for null or unparsable text: unset or "abc" yields
        // 60, and "30" yields 30.
        return NumberUtils.toInt(System.getProperty(PROP_CONFIG_FETCH_INTERVAL, properties.getProperty(PROP_CONFIG_FETCH_INTERVAL)), DEFAULT_CONFIG_FETCH_INTERVAL);
    }

    /**
     * Returns null when the key is in neither source.
     */
    public static String getValueInProperties(String key) {
        return System.getProperty(key, properties.getProperty(key));
    }

    public static String getValueInProperties(String key, String defaultValue) {
        return System.getProperty(key, properties.getProperty(key, defaultValue));
    }
}
