/*
 * Rewrites application classes as they load: each class outside the "java/" packages, from a
 * loader that AgentUtils does not ignore, is parsed into a Javassist CtClass through a ClassPool
 * kept per class loader, handed to BytecodeWriter with the current config, and its result
 * returned, where null keeps the class as loaded. Pools live in a weakly keyed cache and are
 * chained to the parent loader's pool when that one is cached. The first time a loader is seen,
 * its pool is built and the client ProxyHandler is loaded through it unless sgm.client.start is
 * false. On config changes, each changed class is found through the cached loaders, rebuilt from
 * the cached pools and passed to Instrumentation.redefineClasses in one batch, with failures
 * logged rather than thrown.
 */
package com.talrinor.sgm.agent.transformer;

import com.talrinor.javassist.ClassPool;
import com.talrinor.javassist.CtClass;
import com.talrinor.javassist.LoaderClassPath;
import com.talrinor.sgm.agent.ConfigHolder;
import com.talrinor.sgm.agent.config.AgentConfig;
import com.talrinor.sgm.agent.transformer.bytecode.BytecodeWriter;
import com.talrinor.sgm.agent.util.AgentLoggerUtil;
import com.talrinor.sgm.agent.util.AgentUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Transformer应用类
 * 
 */
public class AppTransformer implements ClassFileTransformer, ConfigHolder.AppConfigListener {
	private static final Logger LOGGER = Logger.getLogger(AppTransformer.class.getCanonicalName());

	// 是否自动嵌入client代码，同时也是一个通用的开关，用于控制sgm的开启与关闭
	public static final boolean CLIENT_AUTO_START = Boolean.parseBoolean(System.getProperty(
			"sgm.client.start", "true"));

	/**
	 * Pool with no parent, given only the system path by the constructor, used for classes whose
	 * loader is null (the bootstrap loader).
	 */
	private final ClassPool DEFAULT_POOL = new ClassPool(null);
	/**
	 * Besides caching pools, its keys and values are the only record of known loaders and pools
	 * that lookupClass and lookupCtClass search.
	 */
	private final PoolCache POOL_CACHE = new PoolCache();
	private final Instrumentation inst;
	private final ConfigHolder config;

	/**
	 * Registering here is what routes config changes to appConfigChanged.
	 */
	public AppTransformer(Instrumentation inst, ConfigHolder config) {
		DEFAULT_POOL.appendSystemPath();
		this.inst = inst;
		config.addListener(this);
		this.config = config;
	}

	/**
	 * 对应用进行字节码增强，真正的入口
	 */
	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		// 字节码增强过程:
		// 1. 使用javassist将应用的字节码加载为Class对象
		// 2. 调用相应的handler进行字节码增强, 并对Class对象进行修改
		// 3. 将最终结果写回二进制字节码
		if (className == null || className.startsWith("java/")) {
			// Class names arrive in internal slash form, so "java/" matches JDK core packages,
			// which are never rewritten.
			return null;
		}

		if (AgentUtils.ignorClassLoader(loader)) {
			return null;
		}

		CtClass ctClass = null;
		try {
			// The pool is built and cached (and the client may be started) before the config
			// check, so this happens even while the config is unavailable.
			ctClass = makeCtClass(loader, className, classfileBuffer);
			ctClass.defrost();// 解冻, 因为new CtClass时可能发生了freeze
			if (!config.isAvailable()) {// 配置不可用时不进行字节码增强
				return null;
			}
			// A null result means no handler changed the class; returning null tells the JVM to
			// keep the original bytes.
			byte[] transformedClass = BytecodeWriter.transformWithConfig(loader, ctClass, config);
			if (transformedClass != null) {
				// classBeingRedefined is null on first definition and set when the call comes from
				// a redefinition such as redefineClasses below.
				if (classBeingRedefined == null) {
					AgentLoggerUtil.info(LOGGER, "enhance byte-code: class " + className
							+ " has been first enhance defined.");
				} else {
					AgentLoggerUtil.info(LOGGER, "enhance byte-code: class " + className + " has been redefined.");
				}
			}
			return transformedClass;
		} catch (Throwable e) {
			// 当增强过程发生错误,不影响应用的使用
			AgentLoggerUtil.warn(LOGGER, "Transformer Error: " + className, e);
			return null;
		} finally {
			// Detaching drops this edited copy from the pool, so a later getOrNull for the same
			// name re-reads the class from the pool's class path.
			if (ctClass != null)
				ctClass.detach();
		}
	}

	@Override
	public void appConfigChanged(AgentConfig lastConfig, AgentConfig newConfig, Collection<String> changedClass) {
		try {
			if (changedClass != null && !changedClass.isEmpty()) {
				redefineClasses(changedClass);
			}
		} catch (Throwable e) {
			// 出了异常不影响使用
			AgentLoggerUtil.warn(LOGGER, "redefine class error: ", e);
		}
	}

	private String revertClassName(String className) {
		return className.replaceAll("/", ".");
	}

	/**
	 * @param loader
	 *            加载classFile的loader
	 * @param classFile
	 *            待构建的CtClass的类名
	 */
	private ClassPool getAndCacheClassLoader(ClassLoader loader, String classFile) {
		// A null loader is the bootstrap loader, which gets the shared default pool and no client
		// start.
		if (loader == null) {
			return DEFAULT_POOL;
		}
		ClassPool pool = POOL_CACHE.get(loader);

		// Example: a loader whose parent already has a cached pool gets new ClassPool(parentPool),
		// so lookups can fall back to the parent's pool; otherwise ClassPool(true) starts from the
		// system path.
		if (pool == null) {
			ClassPool parentPool = null;
			if (loader.getParent() != null) {
				parentPool = POOL_CACHE.get(loader.getParent());
			}

			// 父类加载器没有缓存的ClassPool时, 创建一个新的ClassPool
			if (parentPool == null) {
				pool = new ClassPool(true);
			} else {
				pool = new ClassPool(parentPool);
			}

			pool.appendClassPath(new LoaderClassPath(loader));
			// Caching before startClient matters: loading ProxyHandler through this loader
			// re-enters transform for the same loader, which then finds the pool and does not
			// start the client again.
			POOL_CACHE.put(loader, pool);

			// 默认在每个类加载器初次遇到新类时, 自动尝试启动client代码
			if (AppTransformer.CLIENT_AUTO_START) {
				startClient(loader, classFile);
			}
		}
		return pool;
	}

	private void startClient(ClassLoader loader, String classFile) {
		if (!AgentUtils.ignorClassLoader(loader)) {
			try {
				// loadClass does not run static initializers; the Class.forName call with true
				// does, which is what starts the client. Any failure is only logged.
				Class c = loader.loadClass("com.talrinor.sgm.client.ProxyHandler");
				if (c != null) {
					Class.forName("com.talrinor.sgm.client.ProxyHandler", true, loader);
					AgentLoggerUtil.info(LOGGER, "com.talrinor.sgm.client.ProxyHandler has been loaded by " + loader
							+ " class name: " + loader.getClass().getCanonicalName() + ", trigger with " + classFile);
				}
			} catch (Throwable e) {
				LOGGER.log(Level.WARNING, "com.talrinor.sgm.client.ProxyHandler can not be loaded by " + loader
						+ " class name: " + loader.getClass().getCanonicalName() + ", trigger with " + classFile
						+ ", will be loaded by other class loader. " + e.getMessage());
			}
		}
	}

	/**
	 * 根据类加载器和class的二进制形式构建字节码逆向工程需要的CtClass,
	 * 如果该类加载器首次遇到新的类，那么将为其创建对应的修补ClassPool，并作缓存
	 */
	private CtClass makeCtClass(ClassLoader classLoader, String classFile, byte[] classFileBuffer) throws IOException {
		ClassPool classPool = getAndCacheClassLoader(classLoader, classFile);
		// The false flag skips the frozen-class check, so a class already in the pool under the
		// same name does not block building a new one from these bytes.
		CtClass clazz = classPool.makeClass(new ByteArrayInputStream(classFileBuffer), false);
		return clazz;
	}

	protected void redefineClasses(Collection<String> classesName) throws ClassNotFoundException,
			UnmodifiableClassException {
		if (classesName == null || classesName.size() == 0) {
			return;
		}
		// Definitions from all names are gathered so one redefineClasses call covers them
		// together.
		List<ClassDefinition> definitions = new ArrayList<ClassDefinition>();
		for (String className : classesName) {
			try {
				Class theClass = lookupClass(className);
				// 特殊情况, 如果配置了非法的类名，这里返回null, 那么就不用修改class了
				if (theClass == null) {
					AgentLoggerUtil.info(LOGGER, "class " + className + " is not found in any class loader!");
					continue;
				}
				// 对于接口来说，需要找到它的实现类，按实现类重定义
				if (theClass.isInterface()) {
					// An interface cannot be redefined for its implementations' sake, so every
					// loaded concrete or abstract class assignable to it is redefined instead.
					Class[] impls = getAllInterImpl(theClass);
					for (Class impl : impls) {
						byte[] byteCode = lookupByteCode(impl.getCanonicalName());
						if (byteCode != null) {
							definitions.add(new ClassDefinition(impl, byteCode));
							AgentLoggerUtil.info(LOGGER, "ready to redefine class " + impl.getCanonicalName()
									+ " which implement interface " + className);
						}
					}
				} else {
					byte[] bytes = lookupByteCode(className);
					// 取不到字节码时不重定义该类
					if (bytes != null) {
						definitions.add(new ClassDefinition(theClass, bytes));
						AgentLoggerUtil.info(LOGGER, "ready to redefine class " + className);
					}
				}
			} catch (Throwable e) {
				AgentLoggerUtil.warn(LOGGER, "redefine class " + className + " failed.", e);
			}
		}
		if (definitions.size() > 0) {
			// An exception here rejects the whole batch and reaches appConfigChanged, which logs
			// it.
			inst.redefineClasses(definitions.toArray(new ClassDefinition[definitions.size()]));
		}
	}

	private byte[] lookupByteCode(String className) {
		CtClass ctClass = lookupCtClass(className);
		try {
			// Any failure, including no cached pool knowing the name, is logged and gives null, so
			// the caller leaves that class out.
			return ctClass.toBytecode();
		} catch (Throwable e) {
			AgentLoggerUtil.warn(LOGGER, e.getLocalizedMessage() + " class name:" + className, e);
			return null;
		}
	}

	// 查找需要重定义的class
	private Class lookupClass(String className) {
		Class cls = null;
		try {
			// 先从当前类加载器查找, 找不到再依次从缓存的类加载器中查找
			cls = Class.forName(className);
		} catch (ClassNotFoundException e) {
			// Class.forName(className) already tried this class's own loader, so that loader is
			// skipped; otherwise the first cached loader that resolves the name wins, in the
			// unspecified order of the copied set, and the class is initialized.
			ClassLoader cl = AppTransformer.class.getClassLoader();
			for (ClassLoader classLoader : POOL_CACHE.keySet()) {
				if (cl == classLoader) {
					continue;
				}
				try {
					cls = Class.forName(className, true, classLoader);
					break;

				} catch (ClassNotFoundException e1) {
					// do nothing
				}
			}
		}
		return cls;
	}

	// 查找需要重定义的ctclass
	private CtClass lookupCtClass(String className) {
		CtClass ct = null;
		// Returns the first pool that knows the name; with several pools the order is that of the
		// copied HashSet, so which one answers is unspecified.
		for (ClassPool pool : POOL_CACHE.values()) {
			try {
				ct = pool.getOrNull(className);
				if (ct != null) {
					break;
				}
			} catch (Throwable e) {
				// do nothing
			}
		}
		return ct;
	}

	private Class[] getAllInterImpl(Class inter) {
		List<Class> list = new ArrayList<Class>();
		// Scans every loaded class, so cost grows with the number of classes in the JVM.
		for (Class s : inst.getAllLoadedClasses()) {
			if (!s.isInterface() && inter.isAssignableFrom(s)) {
				list.add(s);
			}
		}
		return list.toArray(new Class[list.size()]);
	}

	/**
	 * ClassLoader -> ClassPool Map的Wrapper类,用于同步
	 * 
	 */
	private static class PoolCache {
		private final Map<ClassLoader, ClassPool> POOL_MAP = new WeakHashMap<ClassLoader, ClassPool>();

		synchronized ClassPool get(ClassLoader key) {
			return POOL_MAP.get(key);
		}

		synchronized void put(ClassLoader loader, ClassPool pool) {
			POOL_MAP.put(loader, pool);
		}

		/**
		 * Returns a copy so callers can iterate and call Class.forName without holding this lock
		 * while other threads add loaders.
		 */
		synchronized Set<ClassLoader> keySet() {
			Set<ClassLoader> copyKeys = new HashSet<ClassLoader>();
			for (ClassLoader classLoader : POOL_MAP.keySet()) {
				copyKeys.add(classLoader);
			}
			return copyKeys;
		}

		synchronized Set<ClassPool> values() {
			Set<ClassPool> copyValues = new HashSet<ClassPool>();
			for (ClassPool pool : POOL_MAP.values()) {
				copyValues.add(pool);
			}
			return copyValues;
		}
	}
}
