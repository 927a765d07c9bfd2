/*
 * Tells whether a class name starts with one of a fixed list of package prefixes, covering
 * logging, JDBC driver and JDK packages. Matching is plain string prefix comparison, so "java."
 * matches "java.util.List" but not "javax.sql.DataSource".
 */
package com.talrinor.sgm.client.util;

import com.talrinor.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class EndPointUtil {

    private static final List<String> END_POINT_PACKAGES = new ArrayList<String>();

    static {
        END_POINT_PACKAGES.add("ch.qos");
        END_POINT_PACKAGES.add("org.apache.log");
        END_POINT_PACKAGES.add("com.mysql");
        END_POINT_PACKAGES.add("oracle");
        END_POINT_PACKAGES.add("org.slf4j");
        END_POINT_PACKAGES.add("org.apache.commons.logging");
        END_POINT_PACKAGES.add("java.");
        END_POINT_PACKAGES.add("com.lmax");
    }

    public static boolean contains(String className) {
        for (String pack : END_POINT_PACKAGES) {
            // StringUtils.startsWith returns false for a null class name, so null is never
            // reported as contained.
            if (StringUtils.startsWith(className, pack)) {
                return true;
            }
        }
        return false;
    }
}
