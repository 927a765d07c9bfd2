/*
 * Resolves the client version once at class load, loads properties files from the class path, and
 * finds a request's client address. The static block reads the package's implementation version
 * into REAL_VERSION. It then normalizes that value into VERSION. getProperties reads the first
 * resource matching a path and fails when none exists. getAllProperties merges every match and
 * only logs failures. getRemoteAddr checks forwarding headers before the socket address.
 */
package com.talrinor.sgm.client.util;

import com.talrinor.org.apache.commons.lang3.StringUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SgmClientUtils {

    /**
     * Raw implementation version from the package metadata, kept as read, so it may be null.
     */
    public static final String REAL_VERSION;

    /**
     * Normalized, trimmed version that the static block derives from REAL_VERSION.
     */
    public static final String VERSION;

    private final static Logger LOGGER = LoggerFactory.getLogger(SgmClientUtils.class);

    //the real version number cannot contains 'SNAPSHOT' or length longer than 10
    private static final String SNAPSHOT_REAL_VERSION = "2.4.7";

    static {
        String version;

        Package pkg =  SgmClientUtils.class.getPackage();

        version = pkg != null ? pkg.getImplementationVersion(): null;
        REAL_VERSION = version;
        // Falls back to SNAPSHOT_REAL_VERSION when the value is blank, contains "SNAPSHOT", or
        // exceeds 10 characters; for example "1.2.3.RELEASE" (13 characters) is replaced.
        if ((version != null && (version.contains("SNAPSHOT") || version.length() > 10)) || StringUtils.isBlank(version)) {
            version = SNAPSHOT_REAL_VERSION;
        }
        LogUtil.info(LOGGER, "sgm client version: {}", version);

        VERSION = StringUtils.trimToEmpty(version);
    }

    /**
     * Uses this class's loader, which returns only the first resource found for the path.
     */
    public static Properties getProperties(String path) throws Exception {
        LogUtil.info(LOGGER, "load property file : {} ", path);
        ClassLoader loader = SgmClientUtils.class.getClassLoader();
        URL url = loader.getResource(path);
        return getProperties(url);
    }

    /**
     * A null URL or null stream ends in FileNotFoundException. If the stream opens, it is closed
     * in finally whether loading succeeds or fails. A load error is logged and rethrown.
     */
    private static Properties getProperties(URL url) throws Exception {
        InputStream inputStream = url == null ? null : url.openStream();
        if (inputStream != null) {
            try {
                Properties p = new Properties();
                p.load(inputStream);
                return p;
            } catch (Exception e) {
                LogUtil.error(LOGGER, "load property error : {}", url);
                throw e;
            } finally {
                IOUtils.closeQuietly(inputStream);
            }
        } else {
            LogUtil.warn(LOGGER, "property is not exist, PATH: {} ", url);
            throw new FileNotFoundException(String.valueOf(url));
        }
    }

    /**
     * Attempt to load the property file at path from all class path resources and merge them
     */
    public static Properties getAllProperties(String path) {
        // Never throws: a failing resource is logged and skipped, and no matches yields an empty
        // Properties. Because putAll overwrites, a key in a later resource replaces the same key
        // from an earlier one.
        Properties p = new Properties();
        LogUtil.info(LOGGER, "load property file : {} ", path);
        try {
            ClassLoader classLoader = SgmClientUtils.class.getClassLoader();
            Enumeration<URL> urls = classLoader.getResources(path);
            while (urls.hasMoreElements()) {
                try {
                    p.putAll(getProperties(urls.nextElement()));
                } catch (Exception e) {
                    LogUtil.error(LOGGER, e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            LogUtil.error(LOGGER, e.getMessage(), e);
        }

        return p;
    }

    /**
     * Repeats the static block's normalization on a freshly read package version.
     */
    private static String getVersion() {
        String version = getRealVersion();
        if ((version != null && (version.contains("SNAPSHOT") || version.length() > 10)) || StringUtils.isBlank(version)) {
            version = SNAPSHOT_REAL_VERSION;
        }
        LogUtil.info(LOGGER, "sgm client version: {}", version);
        return StringUtils.trimToEmpty(version);
    }

    private static String getRealVersion() {
        Package pkg = SgmClientUtils.class.getPackage();
        return pkg != null ? pkg.getImplementationVersion(): null;
    }

    public static String getRemoteAddr(HttpServletRequest request) {
        try {
            String ip = StringUtils.trim(request.getHeader("X-Forwarded-For"));
            if(StringUtils.isBlank(ip)){
                ip = StringUtils.trim(request.getHeader("X-Real-IP"));
            }
            if(StringUtils.isBlank(ip)){
                ip = request.getRemoteAddr();
            }
            return ip.split(",")[0];
        } catch (Exception e) {
            return request.getRemoteAddr();
        }
    }

}
