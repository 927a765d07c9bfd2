/*
 * Thin wrappers over an SLF4J Logger that put a level tag such as "[SGM INFO]" in front of each
 * format string and pass the arguments through unchanged.
 */
package com.talrinor.sgm.client.util;

import org.slf4j.Logger;

public class LogUtil {
    
    private static final String ERROR_PREFIX = "[SGM ERROR]";

    private static final String WARN_PREFIX = "[SGM WARN]";

    private static final String INFO_PREFIX = "[SGM INFO]";

    private static final String DEBUG_PREFIX = "[SGM DEBUG]";

    public static void debug(Logger logger, String format, Object... args) {
        logger.debug(DEBUG_PREFIX + format, args);
    }
    
    public static void info(Logger logger, String format, Object... args) {
        logger.info(INFO_PREFIX + format, args);
    }

    public static void warn(Logger logger, String format, Object... args) {
        logger.warn(WARN_PREFIX + format, args);
    }

    public static void error(Logger logger, String format, Object... args) {
        logger.error(ERROR_PREFIX + format, args);
    }
    
    /**
     * Overload resolution picks this method when the only extra argument is a Throwable, which is
     * handed to SLF4J as the exception to log.
     */
    public static void error(Logger logger, String msg, Throwable e) {
        logger.error(ERROR_PREFIX + msg, e);
    }

}
