/*
 * Gathers JVM and host metrics and returns them as one JSON string. The static block runs once at
 * class load: it records the process id and OS facts, builds the netstat and ps command lines
 * around that pid, and adds GC notification listeners. getData reads the JvmConfig flags from
 * SgmClientContext and puts each enabled section under its own key. Bean sections are made by
 * serializing MXBeans with fastjson through a filter and parsing the text back. Connection, load
 * and shell sections run shell commands only when the OS name contains "linux", and parse their
 * output line by line; maxConnections and shells are static and set through the static setters.
 */
package com.talrinor.sgm.client;

import com.sun.management.UnixOperatingSystemMXBean;
import com.talrinor.com.alibaba.fastjson.JSON;
import com.talrinor.com.alibaba.fastjson.JSONArray;
import com.talrinor.com.alibaba.fastjson.JSONObject;
import com.talrinor.com.alibaba.fastjson.serializer.JSONSerializer;
import com.talrinor.com.alibaba.fastjson.serializer.PropertyPreFilter;
import com.talrinor.com.alibaba.fastjson.serializer.SerializerFeature;
import com.talrinor.org.apache.commons.lang3.ArrayUtils;
import com.talrinor.org.apache.commons.lang3.StringUtils;
import com.talrinor.org.apache.commons.lang3.math.NumberUtils;
import com.talrinor.sgm.client.config.JvmConfig;
import com.talrinor.sgm.client.config.SgmClientContext;
import com.talrinor.sgm.client.config.ShellConfig;
import com.talrinor.sgm.client.jvm.GarbageCollectorFilter;
import com.talrinor.sgm.client.jvm.GarbageCollectorListener;
import com.talrinor.sgm.client.util.IOUtils;
import com.talrinor.sgm.client.util.LogUtil;
import com.talrinor.sgm.client.util.NetUtil;

import java.io.File;
import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryManagerMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.management.NotificationBroadcaster;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances hold no fields, so every instance reads the same static state and the same platform
 * beans.
 */
public class JvmMonitor {

    /**
     * Removes a trailing "/jre" from java.home, so "/opt/jdk/jre" becomes "/opt/jdk"; a path
     * without that ending is kept as is.
     */
    public static final String JAVA_HOME = StringUtils.removeEnd(System.getProperty("java.home"), "/jre");
    /**
     * Set once in the static block below and never refreshed, so they describe the process as it
     * was at class load.
     */
    public static final long JVM_START_TIME;
    public static final String PATH;
    public static final String SYS_PROCESS;
    public static final String SYS_USER;
    public static final String SPEC_VERSION;
    public static final String OS_NAME;
    public static final String OS_VERSION;
    public static final int PROCESSORS;
    private static final Logger LOGGER                      = LoggerFactory.getLogger(JvmMonitor.class.getCanonicalName());
    /**
     * Used by the static block only to read the runtime name that supplies SYS_PROCESS and
     * SYS_USER.
     */
    private static final RuntimeMXBean RUNTIME_MXBEAN;
    /**
     * The command strings below have the pid fixed into them when they are built, so each one
     * matches only this process's sockets or ps line.
     */
    private static final String COMMAND_CONNECTION_COUNT;
    private static final String COMMAND_CONNECTION;
    private static final String COMMAND_CONNECTIONS;
    private static final String COMMAND_CONNECTIONS_LISTEN;
    private static final String COMMAND_LOAD;
    /**
     * Returns false for properties named objectName and allThreadIds, so every serialization that
     * is given this filter leaves them out; all other properties are kept.
     */
    private static final PropertyPreFilter filter           = new PropertyPreFilter() {
                                                                @Override
                                                                public boolean apply(JSONSerializer serializer, Object object, String name) {
                                                                    if ("objectName".equals(name) || "allThreadIds".equals(name)) {
                                                                        return false;
                                                                    }
                                                                    return true;
                                                                }
                                                            };
    /**
     * Line-count limit used by getConnectionsData: above it only listening sockets are listed
     * instead of every connection. Being volatile, a value set by one thread is seen by later
     * reads on other threads.
     */
    private static volatile int  maxConnections             = 300;
    /**
     * Stays null until setShells is called; while it is null, getShellData returns an empty array.
     */
    private static List<ShellConfig> shells                 ;

    static {
        // Falls back to the absolute path of an empty File only when user.dir is not set.
        PATH = System.getProperty("user.dir", new File("").getAbsolutePath());
        JVM_START_TIME = ManagementFactory.getRuntimeMXBean().getStartTime();
        SPEC_VERSION = ManagementFactory.getRuntimeMXBean().getSpecVersion();
        OS_NAME = ManagementFactory.getOperatingSystemMXBean().getName();
        OS_VERSION = ManagementFactory.getOperatingSystemMXBean().getVersion();
        PROCESSORS = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
        RUNTIME_MXBEAN = ManagementFactory.getRuntimeMXBean();
        // The runtime name is split at "@" and is expected to contain one. For "4711@box",
        // SYS_PROCESS becomes "4711" and SYS_USER gets the text after the "@".
        final String[] name = RUNTIME_MXBEAN.getName().split("@");
        SYS_PROCESS = name[0];
        SYS_USER = name[1];
        // Matches the netstat PID/Program column ("12345/java") as a whole word, so a pid that ends
        // with this one does not match, takes the state column and counts each state. Lines come
        // out like "  12 ESTABLISHED", which connectionStatistic turns into {"established": 12}.
        COMMAND_CONNECTION = "netstat -apn -tu | grep -w " + SYS_PROCESS
                             + "/java | awk '{print $6}' | sort | uniq -c";
        // Counts the matching netstat lines; getConnectionsData compares the count with
        // maxConnections to pick one of the two listing commands below.
        COMMAND_CONNECTION_COUNT = "netstat -apn -tu | grep -w " + SYS_PROCESS + "/java | wc -l";
        // Prints six columns per socket (protocol, receive queue, send queue, local address,
        // foreign address, state), which is the exact shape parseConnections accepts.
        COMMAND_CONNECTIONS = "netstat -apn -tu | grep -w " + SYS_PROCESS
                              + "/java | awk '{print $1,$2,$3,$4,$5,$6}'";
        // Same six columns, but -l limits the netstat output to listening sockets.
        COMMAND_CONNECTIONS_LISTEN = "netstat -lpn -tu | grep -w " + SYS_PROCESS
                                     + "/java | awk '{print $1,$2,$3,$4,$5,$6}'";
        // Columns 3 and 4 of ps aux are %CPU and %MEM, taken from the one line whose PID column is
        // this process id.
        COMMAND_LOAD = "ps aux | awk '$2 == " + SYS_PROCESS + " {print $3,$4}'";
        /**
         * 注册GC listener
         */
        try {
            // Only collector beans that implement NotificationBroadcaster get a listener. Each one
            // gets its own GarbageCollectorListener and GarbageCollectorFilter, with a null
            // handback.
            for (final GarbageCollectorMXBean gcbean : ManagementFactory.getGarbageCollectorMXBeans()) {
                if (gcbean instanceof NotificationBroadcaster) {
                    final NotificationBroadcaster gc = (NotificationBroadcaster) gcbean;
                    gc.addNotificationListener(new GarbageCollectorListener(), new GarbageCollectorFilter(), null);
                    LOGGER.info("add garbage collector listener for {}", gcbean.getName());
                }
            }
        } catch (final Throwable e) {
            // Catching Throwable keeps a listener failure from failing class initialization. The
            // failure ends the loop, so collectors after the failing one get no listener.
            LOGGER.warn("unexpected error occur at add gc listener: {}", e.getMessage());
            if (LOGGER.isDebugEnabled()) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Case-insensitive substring test on the OS name read at class load. It gates every section
     * that runs a shell command.
     */
    private static boolean isLinux() {
        return StringUtils.containsIgnoreCase(OS_NAME, "linux");
    }

    public static void setMaxConnections(final int maxConnections) {
        JvmMonitor.maxConnections = maxConnections;
    }

    public static List<ShellConfig> getShells() {
        return shells;
    }

    public static void setShells(List<ShellConfig> shells) {
        JvmMonitor.shells = shells;
    }

    /**
     * Returns null when there is no context or app config. Otherwise the JSON holds only the
     * sections whose flag is on. The os through memoryPool sections are each wrapped, so a failure
     * there only drops that key. Connection, connections and load catch errors inside their own
     * getters, while info and shell are not wrapped, so an exception from them leaves getData.
     */
    public String getData() {
        if ((SgmClientContext.getContext() != null) && (SgmClientContext.getContext().getAppConfig() != null)) {
            final JvmConfig jvm = SgmClientContext.getContext().getAppConfig().getJvm();
            final JSONObject j = new JSONObject();
            if (jvm.isInfo()) {
                j.put("info", getInfo());
                LOGGER.debug("acquire jvm info data...");
            }
            if (jvm.isOs()) {
                try {
                    j.put("os", getOperatingSystemData());
                    LOGGER.debug("acquire operating system info data...");
                } catch (final Exception e) {
                    LOGGER.warn("can not acquire operating system info data...");
                }
            }
            if (jvm.isRuntime()) {
                try {
                    j.put("runtime", getRuntimeData());
                    LOGGER.debug("acquire jvm runtime data...");
                } catch (final Exception e) {
                    LOGGER.warn("can not acquire jvm runtime data...");
                }
            }
            if (jvm.isThread()) {
                try {
                    j.put("thread", getThreadData());
                    LOGGER.debug("acquire jvm thread data...");
                } catch (final Exception e) {
                    LOGGER.warn("can not acquire jvm thread data...");
                }
            }
            if (jvm.isGarbageCollector()) {
                try {
                    j.put("garbageCollector", getGarbageCollectorData());
                    LOGGER.debug("acquire jvm garbageCollector data...");
                } catch (final Exception e) {
                    LOGGER.warn("can not acquire jvm garbageCollector data...");
                }
            }
            if (jvm.isMemory()) {
                try {
                    j.put("memory", getMemoryMXBean());
                    LOGGER.debug("acquire jvm memory data...");
                } catch (final Exception e) {
                    LOGGER.warn("can not acquire jvm memory data...");
                }
            }
            if (jvm.isMemoryManager()) {
                try {
                    j.put("memoryManager", getMemoryManagerMXBeans());
                    LOGGER.debug("acquire jvm memoryManager data...");
                } catch (final Exception e) {
                    LOGGER.warn("can not acquire jvm memoryManager data...");
                }
            }
            if (jvm.isMemoryPool()) {
                try {
                    j.put("memoryPool", getMemoryPoolMXBeans());
                    LOGGER.debug("acquire jvm memoryPool data...");
                } catch (final Exception e) {
                    LOGGER.warn("can not acquire jvm memoryPool data...");
                }
            }
            if (jvm.isConnection()) {
                j.put("connection", getConnectionData());
                LOGGER.debug("acquire jvm connection data...");
            }
            if (jvm.isConnections()) {
                j.put("connections", getConnectionsData());
                LOGGER.debug("acquire jvm connections data...");
            }
            if (jvm.isLoad()) {
                j.put("load", getLoadData());
                LOGGER.debug("acquire jvm load data...");
            }
            if (jvm.isShell()){
                j.put("shell", getShellData());
                LOGGER.debug("acquire shell data...");
            }
            return j.toJSONString();
        }
        return null;
    }

    /**
     * The timestamp is in whole seconds, so 12345678 ms becomes 12345.
     */
    public JSONObject getInfo() {
        final JSONObject info = new JSONObject();
        info.put("app", SgmClientContext.getContext().getAppName());
        info.put("ip", NetUtil.LOCAL_IP);
        info.put("path", PATH);
        info.put("process", SYS_PROCESS);
        info.put("timestamp", System.currentTimeMillis() / 1000);
        return info;
    }

    public JSONObject getRuntimeData() {
        final RuntimeMXBean mxBean = ManagementFactory.getRuntimeMXBean();
        // IgnoreErrorGetter makes the serializer skip a getter that throws instead of failing the
        // whole section. The filter drops objectName before the text is parsed back into a
        // JSONObject.
        return JSON.parseObject(JSON.toJSONString(mxBean, filter, SerializerFeature.IgnoreErrorGetter));
    }

    public JSONObject getOperatingSystemData() {
        final OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
        // Unlike the runtime section, this serialization does not set IgnoreErrorGetter, so a
        // throwing getter fails the section and getData drops the os key.
        final JSONObject j = JSONObject.parseObject(JSON.toJSONString(osBean, filter));
        // The platform bean gives a negative value when no load average is available.
        j.put("systemLoadAverage", osBean.getSystemLoadAverage());
        // The extra memory, swap and CPU values exist only on the com.sun.management extension of
        // the bean. Other beans keep just the serialized properties and the load average.
        if (osBean instanceof com.sun.management.OperatingSystemMXBean) {
            final com.sun.management.OperatingSystemMXBean osMx = (com.sun.management.OperatingSystemMXBean) osBean;
            j.put("getCommittedVirtualMemorySize", osMx.getCommittedVirtualMemorySize());
            j.put("totalSwapSpaceSize", osMx.getTotalSwapSpaceSize());
            j.put("freeSwapSpaceSize", osMx.getFreeSwapSpaceSize());
            j.put("processCpuTime", osMx.getProcessCpuTime());
            j.put("freePhysicalMemorySize", osMx.getFreePhysicalMemorySize());
            j.put("totalPhysicalMemorySize", osMx.getTotalPhysicalMemorySize());
            // File descriptor counts are added only when the bean is the Unix variant.
            if (osMx instanceof UnixOperatingSystemMXBean) {
                final UnixOperatingSystemMXBean osUnix = (UnixOperatingSystemMXBean) osMx;
                j.put("maxFileDescriptorCount", osUnix.getMaxFileDescriptorCount());
                j.put("openFileDescriptorCount", osUnix.getOpenFileDescriptorCount());
            }
        }
        return j;
    }

    /**
     * Reports the bean's properties plus details for at most maxThread threads, ordered by CPU
     * time when the bean can measure it.
     */
    public JSONObject getThreadData() {
        final int maxThread = 16;
        final ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
        final JSONObject j = JSON.parseObject(JSONObject.toJSONString(mxBean, filter));
        long[] ids = mxBean.getAllThreadIds();
        // -1 (not measurable) for every thread unless the bean can tell CPU times.
        long[] cpuTime = new long[ids.length];
        Arrays.fill(cpuTime, -1L);
        if (mxBean instanceof com.sun.management.ThreadMXBean) {
            // The extended bean returns one CPU time per id, in nanoseconds, with -1 for a thread
            // that has ended or when CPU time measurement is off.
            cpuTime = ((com.sun.management.ThreadMXBean) mxBean).getThreadCpuTime(ids);
            // Pairs each id with its time so that sorting moves the two together.
            final long[][] combo = new long[ids.length][2];
            for (int i = 0; i < ids.length; i++) {
                combo[i][0] = ids[i];
                combo[i][1] = cpuTime[i];
            }
            // 按CPU时间降序排列
            Arrays.sort(combo, new Comparator<long[]>() {
                @Override
                public int compare(final long[] o1, final long[] o2) {
                    if (o1[1] == o2[1]) {
                        return 0;
                    } else if (o1[1] > o2[1]) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });
            // Writes the sorted pairs back, so that ids and cpuTime share one order again.
            for (int i = 0; i < ids.length; i++) {
                ids[i] = combo[i][0];
                cpuTime[i] = combo[i][1];
            }
        }
        // With 40 threads, only the first 16 in the current order are kept. Without the extended
        // bean, that is the order of getAllThreadIds, and every time is -1.
        if (ids.length > maxThread) {
            ids = ArrayUtils.subarray(ids, 0, maxThread);
            cpuTime = ArrayUtils.subarray(cpuTime, 0, maxThread);
        }
        // ThreadInfo results come back in the same order as the ids, so cpuTime[i] belongs to
        // threadJson index i. A thread that ended in between has a null entry.
        final ThreadInfo[] threadInfo = mxBean.getThreadInfo(ids);
        // Each ThreadInfo becomes a JSONObject, so cpuTime can be added to it as a plain key.
        final JSONArray threadJson = (JSONArray) JSONArray.toJSON(threadInfo);
        for (int i = 0; i < threadJson.size(); i++) {
            if (threadJson.get(i) != null) {
                ((JSONObject) threadJson.get(i)).put("cpuTime", cpuTime[i]);
            }
        }
        // The thread list sits next to the bean's own properties under threadInfo.
        j.put("threadInfo", threadJson);
        return j;
    }

    public JSONArray getGarbageCollectorData() {
        final List<GarbageCollectorMXBean> mxBean = ManagementFactory.getGarbageCollectorMXBeans();
        // Each collector bean in the list is serialized with the filter, so objectName is dropped
        // from every element.
        return JSONArray.parseArray(JSON.toJSONString(mxBean, filter));
    }

    public JSONObject getMemoryMXBean() {
        final MemoryMXBean mxBean = ManagementFactory.getMemoryMXBean();
        // The same serialize-and-parse route as the other bean sections, giving one object for
        // heap and non-heap usage.
        return JSON.parseObject(JSON.toJSONString(mxBean, filter));
    }

    public JSONArray getMemoryManagerMXBeans() {
        final List<MemoryManagerMXBean> mxBean = ManagementFactory.getMemoryManagerMXBeans();
        // One array element per memory manager, each without objectName.
        return JSONArray.parseArray(JSON.toJSONString(mxBean, filter));
    }

    /**
     * Pools are converted one by one through convert instead of serializing the whole list. A pool
     * that throws is logged and left out, while the other pools are still reported.
     */
    public JSONArray getMemoryPoolMXBeans() {
        final List<MemoryPoolMXBean> mxBeans = ManagementFactory.getMemoryPoolMXBeans();
        final JSONArray array = new JSONArray();
        for (final MemoryPoolMXBean mxBean : mxBeans) {
            try {
                array.add(convert(mxBean));
            } catch (final Throwable e) {
                LOGGER.warn("get jvm memory pool error: {}, {}", mxBean.getName(), e.getMessage());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.warn(e.getMessage(), e);
                }
            }
        }
        return array;
    }

    public JSONObject getConnectionData() {
        // The counts per connection state come from the COMMAND_CONNECTION output. Off Linux the
        // result is an empty object.
        return connectionStatistic(JvmMonitor.COMMAND_CONNECTION);
    }

    /**
     * 执行配置的shell命令并收集非空结果
     */
    public JSONArray getShellData() {
        // Each configured shell is given the pid. An entry is added only for a non-blank result,
        // and its cost is the run time of execute in nanoseconds.
        JSONArray ja = new JSONArray();
        if(isLinux() && shells != null) {
            for (ShellConfig shell : shells) {
                long startCmd = System.nanoTime();
                String result = shell.execute(SYS_PROCESS);
                if(StringUtils.isNotBlank(result)){
                    JSONObject jo = new JSONObject();
                    jo.put("name", shell.getName());
                    jo.put("result", result);
                    jo.put("cost", System.nanoTime() - startCmd);
                    ja.add(jo);
                }
            }
        }
        return ja;

    }

    /**
     * Text from the count command that does not parse as a number counts as 0, which selects the
     * full listing. With 500 lines and a limit of 300, only listening sockets are listed.
     */
    public JSONArray getConnectionsData() {
        final JSONArray array = new JSONArray();
        if (isLinux()) {
            try {
                final Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", JvmMonitor.COMMAND_CONNECTION_COUNT});
                final int count = NumberUtils.toInt(IOUtils.toString(process.getInputStream()), 0);
                if (count > maxConnections) {
                    parseConnections(JvmMonitor.COMMAND_CONNECTIONS_LISTEN, array);
                } else {
                    parseConnections(JvmMonitor.COMMAND_CONNECTIONS, array);
                }
            } catch (final Exception e) {
                // The array is still returned, holding whatever entries were added before the
                // failure.
                LogUtil.error(LOGGER, e.getMessage(), e);
            }
        }
        return array;
    }

    /**
     * Appends to the caller's array rather than building a new one. An IOException from starting
     * the command or reading its output goes back to the caller.
     */
    private void parseConnections(final String command, final JSONArray array) throws IOException {
        final Process connProcess = Runtime.getRuntime().exec(new String[]{"sh", "-c", command});
        final List<String> lines = IOUtils.readLines(connProcess.getInputStream());
        for (final String line : lines) {
            try {
                // StringUtils.split treats a run of spaces as one separator, so padded columns do
                // not produce empty fields.
                final String[] col = StringUtils.split(StringUtils.trim(line), " ");
                // Only lines with exactly six columns whose first column is tcp, udp, tcp6 or udp6 are kept,
                // so netstat header lines fall out here. Queue sizes that do not parse become -1.
                if ((col != null) && (col.length == 6)
                    && ((StringUtils.startsWithIgnoreCase(col[0], "tcp")) || (StringUtils.startsWithIgnoreCase(col[0], "udp")))) {
                    final JSONObject j = new JSONObject();
                    // For the line "tcp 0 12 L F LISTEN", the entry gets proto tcp, recv 0, send
                    // 12, local L, foreign F and state LISTEN.
                    j.put("proto", col[0]);
                    j.put("recv", NumberUtils.toInt(col[1], -1));
                    j.put("send", NumberUtils.toInt(col[2], -1));
                    j.put("local", col[3]);
                    j.put("foreign", col[4]);
                    j.put("state", col[5]);
                    array.add(j);
                }
            } catch (final Exception e) {
                LogUtil.error(LOGGER, e.getMessage(), e);
            }
        }
    }

    /**
     * Each output line "count state" becomes a key made of the lowercased state, holding the
     * count. If a state appears twice, the later line overwrites the earlier one.
     */
    private JSONObject connectionStatistic(final String command) {
        final JSONObject j = new JSONObject();
        if (isLinux()) {
            try {
                final Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", command});
                LogUtil.debug(LOGGER, "execute shell command: {}", command);
                List<String> lines = IOUtils.readLines(process.getInputStream());
                for (final String line : lines) {
                    try {
                        // Trimming removes the left padding that uniq -c adds, so "  12
                        // ESTABLISHED" splits into exactly two parts; lines of any other shape are
                        // skipped.
                        final String[] col = line.trim().split(" ");
                        if ((col != null) && (col.length == 2)) {
                            // A count that is not an integer throws here. Only that line is logged
                            // and skipped, and the remaining lines are still read.
                            j.put(col[1].trim().toLowerCase(), Integer.parseInt(col[0].trim()));
                        }
                    } catch (final Exception e) {
                        LogUtil.error(LOGGER, e.getMessage(), e);
                    }
                }
            } catch (final Exception e) {
                LogUtil.error(LOGGER, e.getMessage(), e);
            }
        }
        return j;
    }

    /**
     * The average comes from the OS bean on every platform. The cpu and mem keys appear only on
     * Linux, and only when the ps line has exactly two values.
     */
    public JSONObject getLoadData() {
        final JSONObject j = new JSONObject();
        j.put("average", ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());
        if (isLinux()) {
            try {
                final Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", JvmMonitor.COMMAND_LOAD});
                LOGGER.debug("execute shell command: {}", JvmMonitor.COMMAND_LOAD);
                final List<String> lines = IOUtils.readLines(process.getInputStream());
                // The awk filter matches only the line whose PID column equals this pid. If
                // several lines came back, the last one would win.
                for (final String line : lines) {
                    try {
                        final String[] col = line.trim().split(" ");
                        // Values that do not parse become 0.0.
                        if ((col != null) && (col.length == 2)) {
                            j.put("cpu", NumberUtils.toDouble(col[0]));
                            j.put("mem", NumberUtils.toDouble(col[1]));
                        }
                    } catch (final Exception e) {
                        LogUtil.error(LOGGER, e.getMessage(), e);
                    }
                }
            } catch (final Exception e) {
                LogUtil.error(LOGGER, e.getMessage(), e);
            }
        }
        return j;
    }

    /**
     * Builds the pool entry by hand from a fixed set of getters. collectionUsage is null for a
     * pool that does not support collection usage.
     */
    private JSONObject convert(final MemoryPoolMXBean mxBean) {
        final JSONObject j = new JSONObject();
        j.put("memoryManagerNames", mxBean.getMemoryManagerNames());
        j.put("name", mxBean.getName());
        j.put("peakUsage", mxBean.getPeakUsage());
        j.put("type", mxBean.getType());
        j.put("collectionUsage", mxBean.getCollectionUsage());
        j.put("usage", mxBean.getUsage());
        j.put("valid", mxBean.isValid());
        return j;
    }

}
