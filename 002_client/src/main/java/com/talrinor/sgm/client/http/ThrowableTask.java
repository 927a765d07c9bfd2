/*
 * Reports an error as an ExecutionTask named throwable, whose result joins the type, message and
 * stack trace with newlines.
 */
package com.talrinor.sgm.client.http;

import com.talrinor.org.apache.commons.lang3.StringUtils;
import com.talrinor.org.apache.commons.lang3.exception.ExceptionUtils;

public class ThrowableTask extends ExecutionTask {

    private ThrowableTask(String result) {
        super("throwable", result);
    }

    private ThrowableTask(Throwable t) {
        this(null, null, t);
    }

    public ThrowableTask(String type, Throwable t) {
        this(type, null, t);
    }

    /**
     * Type and message are trimmed, and null becomes empty. Example: type db and a null message
     * give db, an empty line, then the stack trace.
     */
    public ThrowableTask(String type, String msg, Throwable t) {
        this(
                new StringBuilder(StringUtils.trimToEmpty(type))
                        .append('\n')
                        .append(StringUtils.trimToEmpty(msg))
                        .append('\n')
                        .append(ExceptionUtils.getStackTrace(t))
                        .toString()
        );
    }

}
