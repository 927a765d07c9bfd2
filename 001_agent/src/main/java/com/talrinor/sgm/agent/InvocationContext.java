package com.talrinor.sgm.agent;

import com.talrinor.sgm.agent.util.AgentLoggerUtil;
import com.talrinor.sgm.agent.util.StringUtils;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvocationContext {

    private static final Logger LOGGER = Logger.getLogger(InvocationContext.class.getCanonicalName());
    private static final String CONTEXT_SEPARATOR = ";";
    public static volatile boolean REMOVE_CHAIN_IF_STACK_EMPTY = true;
    private static final int ENDPOINT_LOG_ID = -1;
    // chain of invocation
    private static final AutoRemovableThreadLocal<ChainContext> CHAIN_CONTEXT = new AutoRemovableThreadLocal<ChainContext>() {
        @Override
        protected ChainContext copy(ChainContext chain) {
            // The copy keeps root, parent and sampling but drops remoteApp, so a copy never hands
            // the upstream app name to an RPC attribute.
            return chain == null ? null : new ChainContext(chain.rootId, chain.getParentId(), chain.isSampling());
        }
    };
    // invocation stack
    private static final ThreadLocal<LinkedList<Invocation>> INVOCATION_STACK = new ThreadLocal<LinkedList<Invocation>>() {
        @Override
        protected LinkedList<Invocation> initialValue() {
            return new LinkedList<Invocation>();
        }
    };

    private static final ThreadLocal<RpcAttribute> RPC_ATTRIBUTE = new ThreadLocal<RpcAttribute>();
    /**
     * Maps "class.method" to the millis when sampling was requested. Each entry is a one-shot
     * request.
     */
    private static final ConcurrentHashMap<String, Long> SAMPLING = new ConcurrentHashMap<String, Long>();
    private static final ThreadLocal<ThreadPoolExecutor> THREAD_POOL_EXECUTOR = new ThreadLocal<ThreadPoolExecutor>();

    public static void putSampling(String className, String methodName) {
        // Pruning runs only here, so removeSampling can still consume an entry past its age if no
        // put has happened since.
        removeExpiredSampling();
        String key = className + "." + methodName;
        SAMPLING.put(key, System.currentTimeMillis());
        AgentLoggerUtil.info(LOGGER, "sgm agent put sampling " + key);
    }

    public static boolean removeSampling(String className, String methodName) {
        Long millis = SAMPLING.remove(className + "." + methodName);
        return millis != null;
    }

    private static void removeExpiredSampling() {
        if (!SAMPLING.isEmpty()) {
            // Keys are collected first so each removal can be logged.
            Set<String> expired = new HashSet();
            long currTime = System.currentTimeMillis();
            for (Map.Entry<String, Long> e : SAMPLING.entrySet()) {
                // Entries live 30000 ms. One put at t=1000 is pruned by any put after t=31000.
                if (currTime > e.getValue() + 30000) {
                    expired.add(e.getKey());
                }
            }
            for (String expiredKey : expired) {
                SAMPLING.remove(expiredKey);
                AgentLoggerUtil.info(LOGGER, "sgm agent remove expired sampling " + expiredKey);
            }
        }
    }

    public static int depthStack() {
        return INVOCATION_STACK.get().size();
    }

    public static Invocation beforeInvoke(long currId, String className, String methodName, Object[] args, Object that,
                                          boolean endPoint) {
        Invocation parent = peekStack();
        // No invocation is traced beneath an endpoint, and an endpoint cannot open a chain by
        // itself. Either case returns null and leaves the stack and chain untouched, so the caller
        // must not pass that null on to afterInvoke logic.
        if ((parent != null && parent.isEndPoint()) || (parent == null && endPoint)) {
            return null;
        }
        ChainContext chain = InvocationContext.getContext();
        // The first traced call on a thread with no chain makes its own id the root, with parent
        // 0.
        if (chain == null) {
            chain = new ChainContext(currId, 0);
            InvocationContext.setContext(chain);
        }
        // A sampling request is consumed by the first matching call and then stays on the chain
        // for every later call that shares it.
        if (InvocationContext.removeSampling(className, methodName)) {
            chain.setSampling(true);
            AgentLoggerUtil.info(LOGGER, "sgm agent start sampling " + className + "." + methodName);
        }
        // create
        Invocation inv = new Invocation(currId, className, methodName, args, that, parent, chain);
        inv.setEndPoint(endPoint);
        // Only the outermost invocation takes the RPC attribute at entry. getRpcAttribute clears
        // the thread-local, so nested calls cannot pick it up again.
        if (parent == null) {
            inv.setRpc(InvocationContext.getRpcAttribute());
        }
        // maintain chain-context
        chain.setParentId(currId);
        // maintain invocation-stack
        InvocationContext.pushStack(inv);
        return inv;
    }

    public static Invocation beforeInvoke(String className, String methodName, Object[] args, Object that,
                                          boolean endPoint) {
        // Endpoint calls carry ENDPOINT_LOG_ID as their id.
        return beforeInvoke(ENDPOINT_LOG_ID, className, methodName, args, that, endPoint);
    }

    public static Invocation afterInvoke() {
        // Unbalanced afterInvoke calls are tolerated and return null instead of failing in pop.
        if (emptyStack()) {
            return null;
        }
        // maintain invocation-stack
        Invocation inv = InvocationContext.popStack();
        // An attribute set during the call, such as an outgoing client call, is attached at exit
        // when none was taken at entry. Reading it clears it.
        if (inv.getRpc() == null) {
            inv.setRpc(InvocationContext.getRpcAttribute());
        }
        // maintain chain-context
        ChainContext chain = InvocationContext.getContext();
        // The chain is dropped once the outermost call returns, unless the thread-local is
        // enhanced. Otherwise it is rewound to the popped invocation's parent id.
        if (!CHAIN_CONTEXT.enhanced() && InvocationContext.emptyStack()) {
            InvocationContext.removeContext();
        } else {
            chain.setParentId(inv.getParentId());
        }
        return inv;
    }

    public static void setContext(String context) {
        if (StringUtils.isNotBlank(context)) {
            try {
                // Expected form is "rootId;parentId[;sampling[;remoteApp]]". For example,
                // "12;34;true;app" gives root 12, parent 34, sampling on, remoteApp "app".
                String[] args = context.trim().split(CONTEXT_SEPARATOR);
                long rootId = Long.parseLong(args[0]);
                long id = Long.parseLong(args[1]);
                boolean sampling = false;
                if (args.length > 2) {
                    // Any value other than "true", ignoring case, means no sampling.
                    sampling = Boolean.valueOf(args[2]);
                }
                String remoteApp = null;
                if (args.length > 3) {
                    remoteApp = args[3];
                }
                ChainContext c = new ChainContext(rootId, id, sampling, remoteApp);
                setContext(c);
            } catch (Throwable e) {
                LOGGER.log(Level.WARNING, "sgm chain format error: {0}", new Object[] {context});
            }
        }
    }

    public static void setContext(ChainContext c) {
        CHAIN_CONTEXT.set(c);
    }

    public static ChainContext getContext() {
        return CHAIN_CONTEXT.get();
    }

    public static String getContextString() {
        ChainContext c = getContext();
        return context2String(c);
    }

    public static void removeContext() {
        CHAIN_CONTEXT.remove();
    }

    public static String context2String(ChainContext c) {
        if (c == null) {
            return null;
        }
        // With no upstream app name, this app's configured name is sent, e.g. "12;34;false;<own
        // app>".
        return StringUtils.join(new String[] {String.valueOf(c.getRootId()), String.valueOf(c.getParentId()),
                String.valueOf(c.isSampling()),
                c.getRemoteApp() == null ? ConfigHolder.getInstance().getAppName() : c.getRemoteApp()},
                CONTEXT_SEPARATOR);
    }

    public static Invocation peekStack() {
        if (emptyStack()) {
            return null;
        }
        return INVOCATION_STACK.get().peek();
    }

    private static void pushStack(Invocation inv) {
        INVOCATION_STACK.get().push(inv);
    }

    private static Invocation popStack() {
        // Throws on an empty stack, so callers check emptyStack first.
        return INVOCATION_STACK.get().pop();
    }

    public static boolean emptyStack() {
        return INVOCATION_STACK.get().isEmpty();
    }

    public static void setRpcAttribute(RpcAttribute rpcAttribute) {
        if (rpcAttribute != null) {
            ChainContext chain = getContext();
            // The upstream app name moves onto the first attribute set after the chain arrives. It
            // is then cleared, so later client attributes do not inherit it and outgoing context
            // names this app.
            if (chain != null && chain.getRemoteApp() != null) {
                rpcAttribute.setRemoteApp(chain.getRemoteApp());
                chain.setRemoteApp(null);
            }
            RPC_ATTRIBUTE.set(rpcAttribute);
        }
    }

    /**
     * Read-and-clear: a second call returns null until an attribute is set again. isRpcEmpty
     * checks without clearing.
     */
    public static RpcAttribute getRpcAttribute() {
        try {
            return RPC_ATTRIBUTE.get();
        } finally {
            removeRpcAttribute();
        }
    }

    public static boolean isRpcEmpty() {
        return RPC_ATTRIBUTE.get() == null;
    }

    public static void removeRpcAttribute() {
        RPC_ATTRIBUTE.remove();
    }

    public static RpcAttribute createRpcServer() {
        return new RpcAttribute(RpcAttribute.SERVER_SIDE);
    }

    public static RpcAttribute createRpcClient() {
        return new RpcAttribute(RpcAttribute.CLIENT_SIDE);
    }

    public static void setHttpServerAttribute() {
        setHttpServerAttribute(null);
    }

    public static void setHttpServerAttribute(String remote) {
        RpcAttribute rpc = new RpcAttribute(RpcAttribute.SERVER_SIDE);
        rpc.setProtocol("http");
        // A blank remote address leaves the address null.
        if (StringUtils.isNotBlank(remote)) {
            rpc.setRemoteAddress(remote);
        }
        setRpcAttribute(rpc);
    }

    public static void setJmqRpcAttribute() {
        setRpcServerAttribute("jmq");
    }

    public static void setMspRpcAttribute() {
        setRpcServerAttribute("msp");
    }

    public static final void setRpcServerAttribute(String protocol) {
        setRpcServerAttribute(protocol, null);
    }

    public static final void setRpcServerAttribute(String protocol, String address) {
        RpcAttribute rpc = new RpcAttribute(RpcAttribute.SERVER_SIDE);
        rpc.setProtocol(protocol);
        rpc.setRemoteAddress(address);
        setRpcAttribute(rpc);
    }

    public static final void setRpcClientAttribute(String protocol) {
        setRpcClientAttribute(protocol, null);
    }

    public static final void setRpcClientAttribute(String protocol, String address) {
        RpcAttribute rpc = new RpcAttribute(RpcAttribute.CLIENT_SIDE);
        rpc.setProtocol(protocol);
        rpc.setRemoteAddress(address);
        setRpcAttribute(rpc);
    }

    public static final void setThreadPoolExecutor(ThreadPoolExecutor executor) {
        THREAD_POOL_EXECUTOR.set(executor);
    }

    public static final ThreadPoolExecutor getThreadPoolExecutor() {
        return THREAD_POOL_EXECUTOR.get();
    }

    public static final void removeThreadPoolExecutor() {
        THREAD_POOL_EXECUTOR.remove();
    }

    public static class RpcAttribute {

        public static final String SERVER_SIDE = "S";
        public static final String CLIENT_SIDE = "C";
        long rootId;
        long parentId;
        String type;
        String protocol;
        String remoteApp;
        String remoteAddress;
        int remotePort;
        int localPort;

        public RpcAttribute() {}

        public long getRootId() {
            return rootId;
        }

        public void setRootId(long rootId) {
            this.rootId = rootId;
        }

        public long getParentId() {
            return parentId;
        }

        public void setParentId(long parentId) {
            this.parentId = parentId;
        }

        public RpcAttribute(String type) {
            this.type = type;
        }

        public String getProtocol() {
            return protocol;
        }

        public void setProtocol(String protocol) {
            this.protocol = protocol;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getRemoteApp() {
            return remoteApp;
        }

        public void setRemoteApp(String remoteApp) {
            this.remoteApp = remoteApp;
        }

        public String getRemoteAddress() {
            return remoteAddress;
        }

        public void setRemoteAddress(String remoteAddress) {
            this.remoteAddress = remoteAddress;
        }

        public int getRemotePort() {
            return remotePort;
        }

        public void setRemotePort(int remotePort) {
            this.remotePort = remotePort;
        }

        public int getLocalPort() {
            return localPort;
        }

        public void setLocalPort(int localPort) {
            this.localPort = localPort;
        }

        @Override
        public String toString() {
            return "RpcAttribute{" + "rootId=" + rootId + ", parentId=" + parentId + ", type='" + type + '\''
                    + ", protocol='" + protocol + '\'' + ", remoteApp='" + remoteApp + '\'' + ", remoteAddress='"
                    + remoteAddress + '\'' + ", remotePort=" + remotePort + ", localPort=" + localPort + '}';
        }
    }

    public static class ChainContext {

        final long rootId;
        long parentId;
        boolean sampling = false;
        String remoteApp;

        public ChainContext(long rootId, long parentId) {
            this(rootId, parentId, false);
        }

        public ChainContext(long rootId, long parentId, boolean sampling) {
            this(rootId, parentId, sampling, null);
        }

        public ChainContext(long rootId, long parentId, boolean sampling, String remoteApp) {
            this.rootId = rootId;
            this.parentId = parentId;
            this.sampling = sampling;
            this.remoteApp = remoteApp;
        }

        public long getRootId() {
            return rootId;
        }

        public long getParentId() {
            return parentId;
        }

        public void setParentId(long parentId) {
            this.parentId = parentId;
        }

        public boolean isSampling() {
            return sampling;
        }

        public void setSampling(boolean sampling) {
            this.sampling = sampling;
        }

        public String getRemoteApp() {
            return remoteApp;
        }

        public void setRemoteApp(String remoteApp) {
            this.remoteApp = remoteApp;
        }

        @Override
        public String toString() {
            return "ChainContext{" + "rootId=" + rootId + ", parentId=" + parentId + ", sampling=" + sampling
                    + ", remoteApp='" + remoteApp + '\'' + '}';
        }
    }

    /**
     * One traced method call. Parent, chain and RPC links let the record be reported after the
     * stack frame is gone.
     */
    public static class Invocation {

        private Invocation parent;
        private ChainContext chain;
        private RpcAttribute rpc;
        private long id;
        private long parentId;
        // start time
        private long timestamp;
        private long nano;
        private String className;
        private String methodName;
        private String threadName;
        /**
         * Arguments, target and return value are held softly so tracing does not keep them alive.
         * Getters may return null for collected values.
         */
        private SoftReference<Object>[] args;
        private SoftReference<Object> that;
        private boolean endPoint = false;
        private long execTime;
        private SoftReference<Object> rtn;
        private Throwable exception;
        // for method log
        private Map<String, int[]> childTime;
        // count,time
        private static final String DELIMITER_ITEM = ":";
        private static final String DELIMITER_CLASS = ",";
        private static final int LENGTH_PER_ITEM = 16;

        public Invocation(long id, String className, String methodName, Object[] args, Object that, Invocation parent,
                          ChainContext chain) {
            this.id = id;
            this.className = className;
            this.methodName = methodName;
            // soft-ref
            if (args != null) {
                // A null args array stays null, so getArgs returns null, while an empty one stays
                // empty.
                this.args = new SoftReference[args.length];
                for (int i = 0; i < this.args.length; i++) {
                    this.args[i] = new SoftReference<Object>(args[i]);
                }
            }
            this.that = new SoftReference<Object>(that);
            // parent
            this.parent = parent;
            // chain context
            this.chain = chain;
            // parentId
            this.parentId = parent == null ? chain.getParentId() : parent.getId();
            // start time
            this.timestamp = System.currentTimeMillis();
            this.nano = System.nanoTime();
            // threadName
            this.threadName = Thread.currentThread().getName();
        }

        public long getId() {
            return id;
        }

        public long getRootId() {
            // 0 stands in for the root id when there is no chain.
            return chain == null ? 0 : chain.getRootId();
        }

        public long getParentId() {
            return parentId;
        }

        public String getClassName() {
            return className;
        }

        public String getMethodName() {
            return methodName;
        }

        public String getThreadName() {
            return threadName;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public long getNano() {
            return nano;
        }

        public Object[] getArgs() {
            if (args == null) {
                return null;
            }
            Object[] ref = new Object[args.length];
            for (int i = 0; i < ref.length; i++) {
                ref[i] = args[i].get();
            }
            return ref;
        }

        public Object getThat() {
            return that == null ? null : that.get();
        }

        public void setEndPoint(boolean endPoint) {
            this.endPoint = endPoint;
        }

        public boolean isEndPoint() {
            return endPoint;
        }

        public long getExecTime() {
            return execTime;
        }

        public long getExecMillis() {
            // Integer division truncates, e.g. 2_500_000 gives 2.
            return getExecTime() / 1_000_000;
        }

        public void setExecTime(long execTime) {
            this.execTime = execTime;
        }

        public Object getRtn() {
            return rtn == null ? null : rtn.get();
        }

        public void setRtn(Object rtn) {
            this.rtn = new SoftReference<Object>(rtn);
        }

        public Throwable getException() {
            return exception;
        }

        public void setException(Throwable exception) {
            this.exception = exception;
        }

        public Invocation getParent() {
            return parent;
        }

        public ChainContext getChain() {
            return chain;
        }

        public RpcAttribute getRpc() {
            return rpc;
        }

        public void setRpc(RpcAttribute rpc) {
            this.rpc = rpc;
        }

        public void accumulate(String method, long time) {
            if (childTime == null) {
                childTime = new HashMap<>();
            }
            if (!childTime.containsKey(method)) {
                childTime.put(method, new int[] {0, 0});
            }
            // Per callee, [0] counts calls and [1] sums time/1000, truncated. For example,
            // 2_500_000 adds 2500.
            childTime.get(method)[0]++; // count plus 1
            int[] is = childTime.get(method);
            // The sum is kept in an int, so the cast wraps once the total passes
            // Integer.MAX_VALUE.
            is[1] = (int)(is[1] + (time / 1_000));
        }

        public String childString() {
            if (childTime == null || childTime.size() == 0) {
                return "";
            }
            // The capacity is only an estimate of 16 chars per entry. The builder grows as needed.
            StringBuilder s = new StringBuilder(LENGTH_PER_ITEM * childTime.size());
            for (Map.Entry<String, int[]> e : childTime.entrySet()) {
                s.append(e.getKey()).append(DELIMITER_ITEM).append(e.getValue()[0]).append(DELIMITER_ITEM)
                        .append(e.getValue()[1]).append(DELIMITER_CLASS);
            }
            // The trailing comma is dropped, e.g. "a.b:2:2500,c.d:1:40". Entry order follows
            // HashMap iteration and is not fixed.
            return s.substring(0, s.length() - 1);
        }

        public String parentString() {
            // Only endpoints report their caller as "Class.method". beforeInvoke never opens an
            // endpoint without a parent.
            if (parent == null || !isEndPoint()) {
                return "";
            }
            return parent.getClassName() + "." + parent.getMethodName();
        }

    }

}
