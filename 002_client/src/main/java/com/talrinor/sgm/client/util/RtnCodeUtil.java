package com.talrinor.sgm.client.util;

import com.talrinor.org.apache.commons.lang3.ArrayUtils;
import com.talrinor.org.apache.commons.lang3.StringUtils;
import com.talrinor.org.apache.commons.lang3.reflect.FieldUtils;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description of return code
 */
public class RtnCodeUtil {

    private final static Logger LOGGER = LoggerFactory.getLogger(RtnCodeUtil.class);

    private static final String CODE_SQL_EXCEPTION = "SQLException";

    public static volatile int CODE_MAX_LENGTH = 32;

    public static volatile int DESC_MAX_LENGTH = 256;

    public static volatile int EXDATA_MAX_LENGTH = 4096;

    /**
     * Maps the per-thread key from setCacheKey to the default code path found for that key; the
     * value is an empty string when no default path matched.
     */
    private static final ConcurrentHashMap<Integer, String> cacheDefaultCodePath = new ConcurrentHashMap<Integer, String>();

    private static final ConcurrentHashMap<Integer, String> cacheDefaultDescPath = new ConcurrentHashMap<Integer, String>();

    /**
     * Holds the current thread's cache key between setCacheKey and removeCacheKey; while it is
     * unset, default paths are searched on every call and nothing is cached.
     */
    private static final ThreadLocal<Integer> cacheKey = new ThreadLocal<Integer>();

    /**
     * Each entry goes through match, so it is tried as a case-insensitive literal and also as a
     * regular expression over the whole code.
     */
    public static volatile String[] defaultSuccessCode = {
            "0+", // match 0 or 00
            "(succ|SUCC).*", // match successful | success | SUCCESS
            "true",
            "false",
            "200",
            "ok",

    };
    public static volatile String[] defaultCodePath = {
            "responseCode", "retCode", "errorCode", "resultCode", "remoteCode", "returnCode", "code", "CODE", "rtnCode", "resCode",
    };

    public static volatile String[] defaultDescPath =  {
            "responseDesc", "responseMsg", "retDesc", "retMsg", "errorDesc", "errorMsg", "responseMessage", "errorMessage",
            "resultMessage", "retMessage",
            "msg", "MSG", "desc", "DESC", "resultDesc", "resMsg",
            "message", "description", "info", "INFO",
    };

    /**
     * auto return a suitable return code according to throwable<br>
     */
    public static String getRtnCode(Object rtn, String codePath, Throwable t) {
        if (t == null) {
            return getRtnCode(rtn, codePath);
        }
        // Only the direct cause is checked; a SQLException nested deeper yields the throwable's
        // simple class name.
        if (t instanceof SQLException || t.getCause() instanceof SQLException) {
            return CODE_SQL_EXCEPTION;
        } else {
            return t.getClass().getSimpleName();
        }
    }

    /**
     * Get the return code, prefer to read the return field by the path codePath.<br> <br> If codePath is blank, the
     * field is looked up from defaultCodePath <br> Returns null if the read fails <br>
     * If the object rtn itself is a simple type, the object itself is used <br>
     *
     * @param rtn      Response
     * @param codePath The path reading the return code
     * @return The return code, or an empty string if it is longer than CODE_MAX_LENGTH
     */
    static String getRtnCode(Object rtn, String codePath) {
        try {
            if (rtn == null) {
                return null;
            }

            Object val;
            Class rtnClass = rtn.getClass();
            if (ReflectUtil.primitive(rtnClass)) {
                val = rtn;
            } else if (ReflectUtil.charSequence(rtnClass) && StringUtils.isBlank(codePath)) {
                val = rtn.toString();
            } else {
                if (StringUtils.isBlank(codePath)) {
                    // A blank path becomes the first default path present on this type, or an
                    // empty string when none is.
                    codePath = cacheDefaultRtnCode(rtn, rtnClass);
                }
                val = ReflectUtil.getValue(rtn, codePath);
            }

            // Because the default "" is passed, an over-long code becomes empty instead of being
            // cut. Length is counted after semicolons are removed.
            return val == null ? null : escape(val.toString(), CODE_MAX_LENGTH, "");
        } catch (Throwable e) {
            LogUtil.warn(LOGGER, "get return code {} on path {} error: {}", rtn, codePath, e.getLocalizedMessage());
            return null;
        }
    }

    public static String getRtnDesc(Object rtn, String msgPath, Throwable t) {
        if (t == null) {
            return getRtnDesc(rtn, msgPath);
        }
        // Gives "state:errorCode:message", cut to DESC_MAX_LENGTH.
        if (t instanceof SQLException) {
            return escape(sqlExceptionToMsg((SQLException) t), DESC_MAX_LENGTH);
        } else if (t.getCause() instanceof SQLException) {
            return escape(sqlExceptionToMsg((SQLException) t.getCause()), DESC_MAX_LENGTH);
        } else {
            return escape(t.getLocalizedMessage(), DESC_MAX_LENGTH);
        }
    }

    /**
     * Get the return description, prefer to read the return field by the path descPath.<br> <br> If the read fails,
     * it returns NULL <br> If the object rtn itself is a simple type, it returns an empty string. <br>
     *
     * @param rtn      Response
     * @param descPath The path reading the return description
     * @return The return description string If the length is too long, it will be truncated.
     */
    static String getRtnDesc(Object rtn, String descPath) {
        try {
            if (rtn == null) {
                return null;
            }

            Object val;
            Class rtnClass = rtn.getClass();
            if (ReflectUtil.primitive(rtnClass) || ReflectUtil.charSequence(rtnClass)) {
                return "";
            } else {
                if (StringUtils.isBlank(descPath)) {
                    descPath = cacheDefaultRtnDesc(rtn, rtnClass);
                }
                val = ReflectUtil.getValue(rtn, descPath);
            }

            return val == null ? null : escape(val.toString(), DESC_MAX_LENGTH);
        } catch (Throwable e) {
            LogUtil.warn(LOGGER, "get return description {} on path {} error: {}", rtn, descPath, e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * @return The values read on each comma separated path; a value that is too long will be truncated.<br> <br>
     */
    public static String[] getExData(Object[] req, Object ret, Object that, String exDataPath) {
        if (StringUtils.isEmpty(exDataPath)) {
            return null;
        }
        // Example: "name, @/retCode, 1/user/id" gives three slots. A slot stays null when its
        // entry is empty, reads null or fails.
        String[] paths = exDataPath.split(",");
        String[] rets = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            String path = StringUtils.trim(paths[i]);
            Object obj = null;
            if (StringUtils.isNotEmpty(path)) {
                try {
                    // The part before the first slash picks the root: none means the first
                    // argument, "@" the return value, digits the argument at that index (the last
                    // one past the end), "#" the target object. Any other prefix reads the whole
                    // path from the first argument.
                    int preIndex = path.indexOf("/");
                    String realPath = preIndex == -1 ? path : path.substring(preIndex + 1);
                    String prefix = preIndex == -1 ? path : path.substring(0, preIndex);
                    if (preIndex == -1) {
                        // default first argument
                        obj = ArrayUtils.isEmpty(req) ? null : req[0];
                    } else if ("@".equals(prefix)) {
                        // @/exData_1
                        obj = ret;
                    } else if (Character.isDigit(prefix.charAt(0))) {
                        // 0/msgs[0]/fromCode  ,  1/fromCode
                        obj = ArrayUtils.isEmpty(req) ? null : req[Math.min(Integer.parseInt(prefix), req.length - 1)];
                    } else if ("#".equals(prefix)) {
                        // #/exData_1
                        obj = that;
                    } else {
                        // default first argument
                        obj = ArrayUtils.isEmpty(req) ? null : req[0];
                        realPath = path;
                    }

                    Object tmp = ReflectUtil.getValue(obj, realPath);
                    if (tmp != null) {
                        rets[i] = escape(tmp.toString(), EXDATA_MAX_LENGTH);
                    }
                } catch (Throwable e) {
                    LogUtil.warn(LOGGER, "get ext data {} on path {} error: {}", obj, path, e.getLocalizedMessage());
                }
            }
        }
        return rets;
    }

    public static boolean isSuccess(Object rtn, String rtnCode, String standardCode) {
        // return code is null means success
        if (rtn == null || StringUtils.isBlank(rtnCode)) {
            return true;
        }

        // simple return type & standard code is blank means success
        // (because we cannot read return code from simple return type)
        if ((ReflectUtil.primitive(rtn.getClass())
                || ReflectUtil.charSequence(rtn.getClass())) && StringUtils.isBlank(standardCode)) {
            return true;
        }

        // standard code is blank means default success
        if (StringUtils.isBlank(standardCode)) {
            // Example: "00" matches "0+" and "success" matches "(succ|SUCC).*". "false" is also in
            // the list, so it counts as success.
            return isMatchDefaultSuccessCode(rtnCode);
        }

        // standard code start with '#' names the failure code
        // (success when the return code does not match it)
        if ('#' == standardCode.charAt(0)) {
            // Example: with "#-1", the code "-1" fails and any other code succeeds.
            return !match(rtnCode, StringUtils.removeStart(standardCode, "#"));
        }

        // A leading "@" is optional, so "@0000" and "0000" both require the code to match "0000".
        return match(rtnCode, StringUtils.removeStart(standardCode, "@"));
    }

    public static void setDefaultCodePath(String[] codePath) {
        // The array and cache change only on a real difference; the clear keeps paths found under
        // the old list from being reused.
        if (codePath != null && !Arrays.deepEquals(RtnCodeUtil.defaultCodePath, codePath)) {
            RtnCodeUtil.defaultCodePath = codePath;
            cacheDefaultCodePath.clear();
        }
    }

    public static void setDefaultDescPath(String[] descPath) {
        if (descPath != null && !Arrays.deepEquals(RtnCodeUtil.defaultDescPath, descPath)) {
            RtnCodeUtil.defaultDescPath = descPath;
            cacheDefaultDescPath.clear();
        }
    }

    private static String sqlExceptionToMsg(SQLException sqlEx) {
        return String.format("%s:%s:%s", getSQLStateInSQLException(sqlEx), getErrorCodeInSQLException(sqlEx), sqlEx.getLocalizedMessage());
    }

    /**
     * Get SQL Exception error code
     */
    public static int getErrorCodeInSQLException(SQLException sqlEx) {
        if (sqlEx == null) {
            return 0;
        }
        SQLException current = sqlEx;
        // Walks the cause chain while the error code is 0. Example: a wrapper with code 0 caused
        // by one with 1062 gives 1062.
        while (current.getErrorCode() == 0 && current.getCause() instanceof SQLException) {
            current = (SQLException) current.getCause();
        }
        return current.getErrorCode();
    }

    /**
     * Get SQL Exception state code
     */
    public static String getSQLStateInSQLException(SQLException sqlEx) {
        if (sqlEx == null) {
            return "";
        }
        String sqlState = sqlEx.getSQLState();
        // Falls back to the next exception's state only one level deep, so the result can still be
        // null.
        if (sqlState == null) {
            SQLException nestedEx = sqlEx.getNextException();
            if (nestedEx != null) {
                sqlState = nestedEx.getSQLState();
            }
        }
        return sqlState;
    }

    private static String escape(String src, int length, String def) {
        // Blank input is returned as is, so null stays null.
        if (StringUtils.isBlank(src)) {
            return src;
        }

        // semicolons are removed from the value
        String result = StringUtils.remove(src, ';');

        if (result.length() > length) {
            // With a null default the value is cut to length. Example: "a;bcd" with length 3 gives
            // "abc".
            return def != null ? def : result.substring(0, length);
        }
        return result;
    }

    private static String escape(String src, int length) {
        return escape(src, length, null);
    }

    static boolean isMatchDefaultSuccessCode(String rtnCode) {
        for (String success : defaultSuccessCode) {
            boolean result = match(rtnCode, success);
            if (result) {
                return true;
            }
        }
        return false;
    }

    static boolean match(String src, String dest) {
        if (src == null || dest == null) {
            // A null on either side counts as a match.
            return true;
        }
        // Equality is checked first, so a code containing regex metacharacters still matches an
        // identical standard code.
        return src.equalsIgnoreCase(dest) || src.matches(dest);
    }

    public static String setCacheKey(String className, String method) {
        // Distinct class and method pairs can produce the same key and then share one cached path.
        // Returns the cached code path, or null if none has been resolved yet.
        Integer key = className.hashCode() ^ method.hashCode();
        cacheKey.set(key);
        return cacheDefaultCodePath.get(key);
    }

    private static Integer getCacheKey() {
        return cacheKey.get();
    }

    /**
     * Clearing the key keeps a later call on the same thread from using another method's cache
     * entry.
     */
    public static void removeCacheKey() {
        cacheKey.remove();
    }

    private static String cacheDefaultRtnCode(Object rtn, Class rtnClass) {
        return cacheDefaultCode(rtn, rtnClass, cacheDefaultCodePath, defaultCodePath);
    }

    private static String cacheDefaultRtnDesc(Object rtn, Class rtnClass) {
        return cacheDefaultCode(rtn, rtnClass, cacheDefaultDescPath, defaultDescPath);
    }

    private static String cacheDefaultCode(Object rtn, Class rtnClass, Map<Integer, String> cache, String[] defaultPath) {
        Integer cacheKey = getCacheKey();
        // A cached empty string is returned too, so a type with no matching default is not
        // searched again.
        if (cacheKey != null && cache.containsKey(cacheKey)) {
            return cache.get(cacheKey);
        }

        String cacheFiled = null;
        for (String dpSlash : defaultPath) {
            if (StringUtils.isBlank(dpSlash)) {
                continue;
            }

            // For maps each slash-separated segment must be a key at its level. Example:
            // "result/code" needs map "result" to hold "code".
            if (Map.class.isAssignableFrom(rtnClass)) {
                Object midRtn = rtn;
                boolean containAll = true;
                for (String dp : StringUtils.split(dpSlash, "/")) {
                    if (midRtn instanceof Map) {
                        containAll = ((Map) midRtn).containsKey(dp);
                    } else {
                        containAll = false;
                    }

                    if (!containAll) {
                        break;
                    }
                    midRtn = ((Map) midRtn).get(dp);
                }

                if (containAll) {
                    cacheFiled = dpSlash;
                    break;
                }
                continue;
            }

            Class midClass = rtnClass;
            Field field = null;
            for (String dp : StringUtils.split(dpSlash, "/")) {
                // For other types each segment must be a field, non-public included, of the
                // previous field's declared type. Runtime values are not inspected.
                field = FieldUtils.getField(midClass, dp, true);
                if (field == null) {
                    break;
                }
                midClass = field.getType();
            }
            if (field != null) {
                cacheFiled = dpSlash;
                break;
            }
        }

        // A miss is stored as "" rather than null, since ConcurrentHashMap rejects null values.
        cacheFiled = StringUtils.trimToEmpty(cacheFiled);
        if (cacheKey != null) {
            cache.put(cacheKey, cacheFiled);
        }
        return cacheFiled;
    }

}
