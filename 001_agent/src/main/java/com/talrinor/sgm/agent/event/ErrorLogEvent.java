package com.talrinor.sgm.agent.event;

import com.talrinor.sgm.agent.util.StringUtils;

/**
 * 错误日志事件
 */
public class ErrorLogEvent implements Event {
    String type;
    String msg;
    Throwable throwable;

    public ErrorLogEvent(String type, String msg, Throwable throwable) {
        this.type = type;
        this.msg = msg;
        this.throwable = throwable;
    }

    @Override
    public boolean isValid() {
        return StringUtils.isNotBlank(msg) || throwable != null;
    }

    public String getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
