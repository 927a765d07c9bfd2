package com.talrinor.sgm.client.app;

import com.talrinor.org.apache.commons.lang3.StringUtils;

import java.io.File;

/**
 * Finds the app name when neither sgm.app.name nor sgm.properties gives one: the main jar's name
 * or the main class's simple name, then the working directory's name.
 */
public class AppDetectorChain {

    public String obtainAppName() {
        String main = StringUtils.substringBefore(StringUtils.trimToEmpty(System.getProperty("sun.java.command")), " ");
        if (main.endsWith(".jar")) {
            return StringUtils.removeEnd(new File(main).getName(), ".jar");
        }
        if (StringUtils.isNotBlank(main)) {
            return main.substring(main.lastIndexOf('.') + 1);
        }
        String dir = new File(System.getProperty("user.dir", "")).getAbsoluteFile().getName();
        return StringUtils.isBlank(dir) ? null : dir;
    }
}
