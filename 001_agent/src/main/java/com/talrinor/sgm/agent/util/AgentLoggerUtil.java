package com.talrinor.sgm.agent.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentLoggerUtil {

    private static final String INFO_PREFIX = "[AGENT INFO]";

    private static final String ERROR_PREFIX = "[AGENT ERROR]";

    public static void info(Logger logger, String msg) {
        logger.log(Level.INFO, INFO_PREFIX + msg);
    }

    public static void warn(Logger logger, String msg) {
        logger.log(Level.WARNING, ERROR_PREFIX + msg);
    }

    public static void warn(Logger logger, String msg, Throwable e) {
        logger.log(Level.WARNING, ERROR_PREFIX + msg, e);
    }
}
