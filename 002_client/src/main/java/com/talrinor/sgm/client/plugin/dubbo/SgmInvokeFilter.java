/*
 * Wraps each Dubbo call, on both consumer and provider sides, to carry a trace chain and record
 * monitoring data. On the provider it reads the chain string from the SGM_CONTEXT attachment into
 * InvocationContext; on the consumer it writes the current chain into that attachment before the
 * call. When monitoring is enabled for the method, ProxyHandler.beforeInvoke and afterInvoke
 * bracket the call. An RPC attribute with protocol and ports is also recorded: before the call on
 * the provider, afterwards on the consumer. Finally, the class and method are reported to
 * AutoMonitoringTask whenever it says they were not yet sent.
 */
package com.talrinor.sgm.client.plugin.dubbo;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.support.ProtocolUtils;
import com.talrinor.org.apache.commons.lang3.StringUtils;
import com.talrinor.sgm.agent.ConfigHolder;
import com.talrinor.sgm.agent.InvocationContext;
import com.talrinor.sgm.agent.config.Monitors;
import com.talrinor.sgm.agent.util.AgentUtils;
import com.talrinor.sgm.client.ProxyHandler;
import com.talrinor.sgm.client.config.AppConfig;
import com.talrinor.sgm.client.config.MethodConfig;
import com.talrinor.sgm.client.config.SgmClientContext;
import com.talrinor.sgm.client.http.AutoMonitoringTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Activate(group = {"consumer", "provider"})
public class SgmInvokeFilter implements Filter {

    public static final String SGM_CONTEXT_KEY = "SGM_CONTEXT";

    public static final String PROTOCOL = "dubbo";

    private static final Logger logger = LoggerFactory.getLogger(SgmInvokeFilter.class);

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        // Framework-internal interfaces bypass all tracing, except GenericService, which carries
        // generic calls; the other listed prefix is skipped the same way.
        String className = invoker.getInterface().getCanonicalName();
        if ((className.startsWith("com.alibaba.dubbo.") && !className.equals("com.alibaba.dubbo.rpc.service.GenericService"))
                || className.startsWith("com.jd.activemq.")) {
            return invoker.invoke(invocation);
        }
        RpcContext rpcContext = RpcContext.getContext();
        boolean providerSide = rpcContext.isProviderSide();
        boolean consumerSide = rpcContext.isConsumerSide();

        boolean rpcClientEnable = SgmClientContext.getContext().isRpcClientEnable();
        boolean autoMonitoring = ConfigHolder.getInstance().isAutoMonitoring();
        String generic = invoker.getUrl().getParameter("generic");
        Object[] args = invocation.getArguments();
        String methodDesc;
        // A generic call arrives as $invoke with three arguments: the real method name, the
        // parameter type names and the real arguments. These are unpacked, and className becomes
        // the URL's service interface, so the config lookup and ProxyHandler see the target
        // method.
        if (invocation.getMethodName().equals("$invoke") && ProtocolUtils.isGeneric(generic) && args != null && args.length == 3) {
            className = invoker.getUrl().getServiceInterface();
            methodDesc = AgentUtils.getMethodDesc((String) args[0], (String[]) args[1]);
            args = (Object[]) args[2];
        } else {
            methodDesc = AgentUtils.getMethodDesc(invocation.getMethodName(), invocation.getParameterTypes());
        }
        // Monitoring defaults to on, and a matching MethodConfig can switch it off. It then also
        // needs auto monitoring, plus rpcClientEnable on the consumer side; e.g. a consumer call
        // with rpcClientEnable false ends disabled whatever the method config says.
        boolean enable = true;
        AppConfig appConfig = SgmClientContext.getContext().getAppConfig();
        if (appConfig != null) {
            MethodConfig methodConfig = appConfig.getMethodConfig(className, methodDesc);
            if (methodConfig != null) {
                enable = methodConfig.isEnabled();
            }
        }
        enable &= autoMonitoring && enable(rpcClientEnable, consumerSide);
        Object rtn = null;
        Throwable t = null;
        try {
            // Chain reading and writing run even when monitoring is disabled, so trace context
            // still passes through this service.
            readChain(invoker, invocation, providerSide);
            if (enable) {
                if (providerSide) {
                    writeRpcAttr(invoker, invocation, providerSide);
                }
                ProxyHandler.beforeInvoke(className, methodDesc, args, invocation);
            }
            // The attachment must be set before invoker.invoke so it travels with this request.
            writeChain(invoker, invocation, consumerSide);

            Result result = invoker.invoke(invocation);
            // An exception carried inside the result is not thrown here; it is handed to
            // afterInvoke as t.
            rtn = result.getValue();
            t = result.getException();
            return result;
        } catch (Throwable e) {
            t = e;
            logger.error(e.getMessage(), e);
            // An RpcException is rethrown as it is, with its code; any other throwable becomes the
            // cause of a new one.
            throw e instanceof RpcException ? (RpcException) e : new RpcException(e.getMessage(), e);
        } finally {
            // Runs in finally, so afterInvoke gets either the return value or the failure; the
            // consumer's RPC attribute is written here, after invoker.invoke has run.
            if (enable) {
                if (consumerSide) {
                    writeRpcAttr(invoker, invocation, providerSide);
                }
                ProxyHandler.afterInvoke(className, methodDesc, rtn, t);
            }

            // Runs even when monitoring is disabled, reporting the method with dubbo type and its
            // side.
            if (!AutoMonitoringTask.isSend(className, methodDesc)) {
                Monitors.Method autoMonitor = new Monitors.Method();
                autoMonitor.setType(PROTOCOL);
                autoMonitor.setServerSide(providerSide);
                AutoMonitoringTask.send(className, methodDesc, autoMonitor);
            }
        }
    }

    // Returns false only for a consumer call while rpc client monitoring is off; provider calls
    // always pass.
    private boolean enable(boolean clientEnable, boolean client) {
        return !client || clientEnable;
    }

    /**
     * 记录rpc属性
     *
     * @param invoker
     * @param invocation
     * @param providerSide
     */
    public void writeRpcAttr(Invoker<?> invoker, Invocation invocation, boolean providerSide) {
        try {
            // An RPC attribute already present in InvocationContext is kept, so only the first one
            // set is recorded.
            if (!InvocationContext.isRpcEmpty()) {
                return;
            }
            RpcContext rpcContext = RpcContext.getContext();
            InvocationContext.RpcAttribute attr;
            if (providerSide) {
                attr = InvocationContext.createRpcServer();
            } else {
                attr = InvocationContext.createRpcClient();
            }

            attr.setProtocol(PROTOCOL);
            attr.setRemoteAddress(rpcContext.getRemoteHost());
            // Ports are set only when the address objects exist; otherwise they stay unset.
            if (rpcContext.getRemoteAddress() != null) {
                attr.setRemotePort(rpcContext.getRemoteAddress().getPort());
            }
            if (rpcContext.getLocalAddress() != null) {
                attr.setLocalPort(rpcContext.getLocalAddress().getPort());
            }
            InvocationContext.setRpcAttribute(attr);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }


    /**
     * 读取链路信息
     * 如果是provider，则从当前RpcContext中取值
     *
     * @param invoker
     * @param invocation
     * @param providerSide
     */
    private void readChain(Invoker<?> invoker, Invocation invocation, boolean providerSide) {
        if (providerSide) {
            try {
                // The attachment is converted to a string, and an empty value leaves
                // InvocationContext untouched.
                Object obj = RpcContext.getContext().getAttachment(SGM_CONTEXT_KEY);
                if (obj != null) {
                    String context;
                    if (obj instanceof String) {
                        context = (String) obj;
                    } else {
                        context = obj.toString();
                    }
                    if (!StringUtils.isEmpty(context)) {
                        InvocationContext.setContext(context);
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * 写入链路信息
     * 如果是consumer，则set到当前RpcContext
     *
     * @param invoker
     * @param invocation
     * @param consumerSide
     */
    private void writeChain(Invoker<?> invoker, Invocation invocation, boolean consumerSide) {
        if (consumerSide) {
            try {
                InvocationContext.ChainContext context = InvocationContext.getContext();
                // With no current chain, no attachment is set; errors are logged as warnings and
                // never stop the call.
                if (context != null) {
                    String s = InvocationContext.context2String(context);
                    RpcContext.getContext().setAttachment(SGM_CONTEXT_KEY, s);
                }
            } catch (Throwable e) {
                logger.warn("Transfer SGM Context ERROR:", e);
            }
        }
    }
}
