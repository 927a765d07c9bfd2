/*
 * Base for writers that turn a parsed class into enhanced bytes. createByteCode wraps one method
 * so each call reports to a handler class named by a constant: the arguments and receiver on
 * entry, the boxed return value on normal exit, and any throwable on failure, which is then
 * rethrown. The static entry point hands the work to the configuration-driven writer.
 */
package com.talrinor.sgm.agent.transformer.bytecode;

import com.talrinor.javassist.CtClass;
import com.talrinor.javassist.CtMethod;
import com.talrinor.javassist.Modifier;
import com.talrinor.sgm.agent.ConfigHolder;
import com.talrinor.sgm.agent.util.AgentUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BytecodeWriter {

    private static final Logger LOGGER = Logger.getLogger(BytecodeWriter.class.getCanonicalName());
    public static final String PROXY_HANDLE_CLASS_NAME = "com.talrinor.sgm.client.ProxyHandler";

    protected ConfigHolder config = null;

    public BytecodeWriter(ConfigHolder config) {
        this.config = config;
    }

    /**
     * Implementations return the new class bytes, or null when nothing was changed.
     */
    public abstract byte[] transform(final ClassLoader loader, final CtClass ctClass);


    /**
     * 当配置存在时候通过配置插入字节码
     *
     * @param loader  类加载器
     * @param ctClass 类
     * @param config  配置
     * @return 增强后的字节码，未增强时为 null
     */
    public static byte[] transformWithConfig(final ClassLoader loader, final CtClass ctClass, ConfigHolder config) {
        return new ConfigWriter(config).transform(loader, ctClass);
    }

    /**
     * 插入字节码逻辑
     *
     * @param mCtc 类
     * @param m    方法
     * @return true 插入字节码成功
     */
    protected boolean createByteCode(CtClass mCtc, CtMethod m, String appName) {
        boolean isByteCode = false;
        try {
            // Abstract and native methods have no body to insert into, so they are reported as not
            // changed.
            if (Modifier.isAbstract(m.getModifiers()) || Modifier.isNative(m.getModifiers())) {
                return isByteCode;
            }
            String className = mCtc.getName();
            String methodName = AgentUtils.getMethodDesc(m.getName(), m.getParameterTypes());
            StringBuffer beforeCode = new StringBuffer();
            // A static method has no receiver ($0), so null is passed in its place.
            if (Modifier.isStatic(m.getModifiers())) {
                beforeCode.append(String.format("%s.beforeInvoke(\"%s\",\"%s\",$args, null);",
                        PROXY_HANDLE_CLASS_NAME, className, methodName));
            } else {
                beforeCode.append(String.format("%s.beforeInvoke(\"%s\",\"%s\",$args, $0);",
                        PROXY_HANDLE_CLASS_NAME, className, methodName));
            }
            StringBuffer afterCode = new StringBuffer();
            // ($w) boxes a primitive result, e.g. an int 5 becomes an Integer; false as the second
            // argument means this runs only on normal return.
            afterCode.append(String.format("%s.afterInvoke(\"%s\",\"%s\",($w)$_,null);",
                    PROXY_HANDLE_CLASS_NAME, className, methodName));
            StringBuffer catchCode = new StringBuffer();
            catchCode.append(String.format("%s.afterInvoke(\"%s\",\"%s\",null,$e);",
                    PROXY_HANDLE_CLASS_NAME, className, methodName));
            // Rethrowing after the report keeps the method's original exception visible to its
            // caller.
            catchCode.append("throw $e;");

            // Catching Throwable means errors, as well as checked and runtime exceptions, are
            // reported.
            CtClass throwableClass = mCtc.getClassPool().get(Throwable.class.getCanonicalName());
            m.insertBefore(beforeCode.toString());
            m.insertAfter(afterCode.toString(), false);
            m.addCatch(catchCode.toString(), throwableClass);

            isByteCode = true;
        } catch (Throwable e) {
            LOGGER.log(Level.WARNING, "{0} create byte code on {1}.{2} error: {3}", new Object[]{"[AGENT ERROR]", mCtc.getName(), m.getName(), e.getMessage()});
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.WARNING, e.getMessage(), e);
            }
        }
        return isByteCode;
    }

    public ConfigHolder getConfig() {
        return config;
    }

}
