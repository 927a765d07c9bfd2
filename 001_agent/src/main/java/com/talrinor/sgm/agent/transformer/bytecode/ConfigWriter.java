/*
 * Decides from the agent configuration which methods of a class to wrap, and wraps them through
 * the base writer. A class is chosen by its own name or, when interface scanning is on, by the
 * first directly implemented interface that has an entry. Each method is then matched on its full
 * descriptor, falling back to its plain name. Interfaces and classes with no chosen method are
 * left alone, and any error also leaves the class unchanged.
 */
package com.talrinor.sgm.agent.transformer.bytecode;

import com.talrinor.javassist.CtClass;
import com.talrinor.javassist.CtMethod;
import com.talrinor.sgm.agent.ConfigHolder;
import com.talrinor.sgm.agent.config.AgentConfig;
import com.talrinor.sgm.agent.transformer.AutoMonitoring;
import com.talrinor.sgm.agent.util.AgentLoggerUtil;
import com.talrinor.sgm.agent.util.AgentUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigWriter extends BytecodeWriter {

    private static final Logger LOGGER = Logger.getLogger(ConfigWriter.class.getCanonicalName());

    public ConfigWriter(ConfigHolder config) {
        super(config);
    }

    @Override
    public byte[] transform(final ClassLoader loader, final CtClass ctClass) {
        try {
            AgentConfig agentConfig = config.getConfig();
            // With no configuration loaded yet, no class is changed.
            if (agentConfig == null) {
                return null;
            }
            String serviceConfig = getServiceConfig(ctClass, agentConfig);
            // An interface is skipped even if configured, and the abstract methods of an abstract
            // class are later refused by the base writer.
            if (serviceConfig != null && !ctClass.isInterface()) {
                List<CtMethod> traceMethods = new ArrayList<CtMethod>();
                CtMethod[] methods = ctClass.getDeclaredMethods();
                CtMethod[] extMethods = ctClass.getMethods();
                // The set merges declared and inherited methods, so a declared method that
                // appears in both lists is handled once. Only methods of this class itself are
                // wrapped: an inherited one lives in its superclass, whose edit never reaches the
                // bytes returned here.
                HashSet<CtMethod> total = new HashSet<CtMethod>();
                Collections.addAll(total, methods);
                Collections.addAll(total, extMethods);
                for (CtMethod m : total) {
                    String methodConfig = getMethodConfig(serviceConfig, m, agentConfig);
                    if (methodConfig != null && m.getDeclaringClass() == ctClass) {
                        traceMethods.add(m);
                    }
                }
                // Logged once per class, before wrapping, and only when at least one method
                // qualified.
                if (traceMethods.size() > 0) {
                    AgentLoggerUtil.info(LOGGER, "enhance byte-code: class " + ctClass.getName() + " byte-code enhanced with configuration in sgm-console server");
                    return addDynamicProxy(ctClass, traceMethods, loader);
                }
            }
        } catch (Throwable e) {
            // Any failure returns null, so the JVM keeps the original bytes.
            AgentLoggerUtil.warn(LOGGER, "TransformByConfig Error :" + ctClass.getName());
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.WARNING, e.getMessage(), e);
            }
        }
        return null;
    }


    private byte[] addDynamicProxy(CtClass mCtc, List<CtMethod> traceMethods, final ClassLoader loader) throws Exception {
        boolean hasChanged = false;
        for (CtMethod m : traceMethods) {
            // hasChanged becomes true if any method is wrapped, so a class where every wrap failed
            // returns null instead of unchanged bytes.
            if (createByteCode(mCtc, m, config.getAppName())) {
                hasChanged = true;
                AgentLoggerUtil.info(LOGGER, "enhance byte-code: method " + m.getLongName() + " byte-code has been enhanced");
            }
        }
        if (hasChanged) {
            // Writing the bytes freezes the class; defrosting lets later code edit the same class
            // model again.
            byte[] bytes = mCtc.toBytecode();
            mCtc.defrost();
            return bytes;
        }
        return null;
    }

    private String getServiceConfig(CtClass ctClass, AgentConfig agentConfig) {
        try {
            // The entry value found for the class, not the class name, is what the method lookups
            // later use as their key.
            String clazz = agentConfig.getClazz(ctClass.getName());
            // Only directly implemented interfaces are checked, in declaration order, and the
            // first with an entry wins; e.g. a class implementing A and then B, both configured,
            // uses A's entry.
            if (clazz == null && AutoMonitoring.SCAN_SUPERCLASS_INTERFACE) {
                CtClass[] ctInterfaces = ctClass.getInterfaces();
                for (CtClass ctInterface : ctInterfaces) {
                    String inter = agentConfig.getClazz(ctInterface.getName());
                    if (inter != null) {
                        clazz = inter;
                        break;
                    }
                }
            }
            return clazz;
        } catch (Throwable e) {
            // On error the class counts as unconfigured.
            AgentLoggerUtil.warn(LOGGER, "GetServiceConfig Error :" + ctClass);
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.WARNING, e.getMessage(), e);
            }
        }
        return null;
    }

    private String getMethodConfig(String className, CtMethod m, AgentConfig agentConfig) {
        try {
            // The descriptor lookup comes first so that an entry for one overload wins; otherwise
            // a name-only entry matches every overload with that name.
            String methodDesc = AgentUtils.getMethodDesc(m.getName(), m.getParameterTypes());
            String methodConfig = agentConfig.getMethod(className, methodDesc);
            if (methodConfig != null) {
                return methodConfig;
            } else {
                methodConfig = agentConfig.getMethod(className, m.getName());
                if (methodConfig != null) {
                    return methodConfig;
                }
            }
        } catch (Throwable e) {
            // An error makes the method count as unconfigured, so it is not wrapped.
            AgentLoggerUtil.warn(LOGGER, "GetDeclaredConfigMethod Error :", e);
        }
        return null;
    }


}
