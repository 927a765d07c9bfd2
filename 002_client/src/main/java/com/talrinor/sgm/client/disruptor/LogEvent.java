/*
 * Formats one monitored method call into a single semicolon-delimited "v3" text record. LogEvent
 * is the reusable ring slot that DisruptorMgt fills. Its Log holds the invocation plus the paths,
 * codes and timeout that decide how the call's result is read. toString does the work on the
 * handler thread: it pulls the return code, message and extra data via RtnCodeUtil and derives a
 * success flag and a bit mask. It then appends identity, timing, tracing, RPC or in-JVM, process
 * and extra columns, each ending with the separator.
 */
package com.talrinor.sgm.client.disruptor;

import com.talrinor.org.apache.commons.lang3.StringUtils;
import com.talrinor.sgm.agent.InvocationContext;
import com.talrinor.sgm.client.JvmMonitor;
import com.talrinor.sgm.client.config.MethodConfig;
import com.talrinor.sgm.client.config.SgmClientContext;
import com.talrinor.sgm.client.util.ExtFieldUtil;
import com.talrinor.sgm.client.util.NetUtil;
import com.talrinor.sgm.client.util.ReflectUtil;
import com.talrinor.sgm.client.util.RtnCodeUtil;

public class LogEvent {

    public static final String LOG_SEPARATOR = ";";

    /**
     * Set by the publisher, and cleared by the handler after formatting.
     */
    public Log log;

    public static class Log {

        public static final String CODE_SUCCESS = "0";
        public static final String CODE_FAIL = "1";

        /**
         * Bits combined in the flag column: a call that ran past its timeout, threw, and had no
         * parent gives 1|2|4 = 7.
         */
        public static final int FLAG_TIMEOUT = 1;
        public static final int FLAG_EXCEPTION = 1 << 1;
        public static final int FLAG_APP_ENTRY = 1 << 2;

        String codePath;
        /**
         * The code that counts as success, passed to RtnCodeUtil.isSuccess.
         */
        String standardCode;
        String msgPath;
        String exDataPath;
        /**
         * Compared against the invocation's execMillis; a call is flagged only when it is strictly
         * greater.
         */
        long timeout;
        InvocationContext.Invocation invocation;
        MethodConfig methodConfig;

        public Log(String codePath, String standardCode, String msgPath, String exDataPath, long timeout, InvocationContext.Invocation invocation, MethodConfig methodConfig) {
            this.codePath = codePath;
            this.standardCode = standardCode;
            this.msgPath = msgPath;
            this.invocation = invocation;
            this.exDataPath = exDataPath;
            this.timeout = timeout;
            this.methodConfig = methodConfig;
        }

        public long getTimestamp() {
            return invocation.getTimestamp();
        }

        @Override
        public String toString() {
            try {
                String appName = SgmClientContext.getContext().getAppName();
                String serviceName = invocation.getClassName();
                String methodName = invocation.getMethodName();
                // Registers a key for this service and method. The finally block removes it even
                // when formatting throws, so it never carries over to the next record.
                String cacheValuePath = RtnCodeUtil.setCacheKey(serviceName, methodName);
                Object that = invocation.getThat();
                Object[] args = invocation.getArgs();
                Object rtn = invocation.getRtn();
                // Text results are converted before the code, message and extra-data lookups below
                // read them. Only an empty returned path skips this; null or a non-empty path
                // allow it.
                if (rtn != null && rtn instanceof CharSequence && (cacheValuePath == null || !"".equals(cacheValuePath))) {
                    rtn = ReflectUtil.convertStringToObject(rtn);
                }
                Throwable t = invocation.getException();
                String retCode = RtnCodeUtil.getRtnCode(rtn, codePath, t);
                // Needs retCode first, and a thrown exception overrides any code.
                boolean success = isSuccess(rtn, retCode, t);
                String retMsg = RtnCodeUtil.getRtnDesc(rtn, msgPath, t);
                String[] exDatas = RtnCodeUtil.getExData(args, rtn, that, exDataPath);

                StringBuilder sb = new StringBuilder(384);
                // Fifteen columns come first, from the version tag through the invocation id. Each
                // value is followed by the separator, including the last one in the record.
                sb.append("v3").append(LOG_SEPARATOR);
                sb.append(StringUtils.defaultString(appName)).append(LOG_SEPARATOR);
                sb.append(StringUtils.defaultString(serviceName)).append(LOG_SEPARATOR);
                sb.append(StringUtils.defaultString(methodName)).append(LOG_SEPARATOR);
                sb.append(StringUtils.defaultString(NetUtil.LOCAL_IP)).append(LOG_SEPARATOR);
                sb.append(StringUtils.defaultString(invocation.getThreadName())).append(LOG_SEPARATOR);
                sb.append(success ? CODE_SUCCESS : CODE_FAIL).append(LOG_SEPARATOR);
                sb.append(StringUtils.defaultString(retCode)).append(LOG_SEPARATOR);
                sb.append(StringUtils.defaultString(retMsg)).append(LOG_SEPARATOR);
                sb.append(invocation.getTimestamp()).append(LOG_SEPARATOR);
                int flagAttr = 0;
                // Strictly greater: execMillis 500 with timeout 500 sets no bit, while 501 does.
                if (invocation.getExecMillis() > timeout) flagAttr |= FLAG_TIMEOUT;
                if (t != null) flagAttr |= FLAG_EXCEPTION;
                // A call without a parent gets the entry bit.
                if (invocation.getParent() == null) flagAttr |= FLAG_APP_ENTRY;
                sb.append(flagAttr).append(LOG_SEPARATOR);
                sb.append(invocation.getExecTime()).append(LOG_SEPARATOR);
                sb.append(invocation.getRootId()).append(LOG_SEPARATOR);
                sb.append(invocation.getParentId()).append(LOG_SEPARATOR);
                sb.append(invocation.getId()).append(LOG_SEPARATOR);
                // Both branches emit six columns, so the child, parent and process columns that
                // follow land at the same position either way.
                if (invocation.getRpc() != null) {
                    InvocationContext.RpcAttribute rpc = invocation.getRpc();
                    sb.append(StringUtils.defaultString(rpc.getType())).append(LOG_SEPARATOR);
                    sb.append(StringUtils.defaultString(String.valueOf(rpc.getLocalPort()))).append(LOG_SEPARATOR);
                    sb.append(StringUtils.defaultString(rpc.getRemoteApp())).append(LOG_SEPARATOR);
                    sb.append(StringUtils.defaultString(rpc.getRemoteAddress())).append(LOG_SEPARATOR);
                    sb.append(StringUtils.defaultString(String.valueOf(rpc.getRemotePort()))).append(LOG_SEPARATOR);
                    sb.append(StringUtils.defaultString(rpc.getProtocol())).append(LOG_SEPARATOR);
                } else {
                    //添加injvm补充内容
                    sb.append(";").append(";").append(";").append(";").append(";");
                    // Only an end-point config puts its trimmed alias in the sixth column;
                    // otherwise, or with no config, the column says injvm.
                    if (methodConfig != null && methodConfig.isEndPoint()) {
                        sb.append(StringUtils.trimToEmpty(methodConfig.getMethodAlias()));
                    } else {
                        sb.append("injvm");
                    }
                    sb.append(LOG_SEPARATOR);
                }
                sb.append(invocation.childString()).append(LOG_SEPARATOR);
                sb.append(invocation.parentString()).append(LOG_SEPARATOR);
                sb.append(StringUtils.trimToEmpty(JvmMonitor.SYS_PROCESS)).append(LOG_SEPARATOR);
                //两个空字段
                sb.append(LOG_SEPARATOR).append(LOG_SEPARATOR);
                // The number of extra-data columns follows exDataPath, so the record length varies
                // from here on; null adds none.
                if (exDatas != null) {
                    for (String o : exDatas) {
                        sb.append(StringUtils.defaultString(o)).append(LOG_SEPARATOR);
                    }
                }
                //引入一个剩余的数据
                StringBuilder extFields = ExtFieldUtil.get(invocation.getId());
                // Appended only when ExtFieldUtil has fields for this invocation id.
                if (extFields != null) {
                    sb.append(extFields).append(LOG_SEPARATOR);
                }
                return sb.toString();
            } finally {
                RtnCodeUtil.removeCacheKey();
            }
        }

        private boolean isSuccess(Object rtn, String retCode, Throwable t) {
            if (t != null) return false; //有异常，直接返回失败
            return RtnCodeUtil.isSuccess(rtn, retCode, standardCode);
        }

        public boolean isEndpoint() {
            // Negative ids mark end-point calls, and DisruptorMgt routes those to the sgm-io
            // topic.
            return invocation.getId() < 0;
        }
    }
}
