/*
 * Finds methods that match monitor definitions read from XML files and reports each match through
 * EventBus.publishMonitoring; transform always returns null, so class bytes are never changed
 * here. Definitions are read from the system loader at construction and from each new loader the
 * first time one of its classes reaches transform, then sorted into four maps by whether the class
 * entry and the first method entry are names or '@' annotations. For each class that passes the
 * filters, processClass matches its own name, superclasses and, when it is not abstract, its
 * direct interfaces against the name-keyed maps; processClassWithAnno then matches its annotations
 * against the annotation-keyed maps. In every case the methods are looked up among the class's own
 * declared methods only.
 */
package com.talrinor.sgm.agent.transformer;

import com.talrinor.javassist.ClassPool;
import com.talrinor.javassist.CtClass;
import com.talrinor.javassist.CtMethod;
import com.talrinor.javassist.NotFoundException;
import com.talrinor.javassist.Modifier;
import com.talrinor.sgm.agent.config.Monitors;
import com.talrinor.sgm.agent.event.ErrorLogEvent;
import com.talrinor.sgm.agent.event.EventBus;
import com.talrinor.sgm.agent.util.AgentLoggerUtil;
import com.talrinor.sgm.agent.util.AgentUtils;
import com.talrinor.sgm.agent.util.FileSeeker;
import com.talrinor.sgm.agent.util.StringUtils;

import java.io.InputStream;
import java.lang.instrument.IllegalClassFormatException;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

/**
 * 自动侦测配置的监控点<demo><br/>
 * <monitor><br/>
 * <class>com.talrinor.ext.TestExt</class><br/>
 * <method><br/>
 * <name>testMethod1</name><br/>
 * <args>String</args><br/>
 * </method><br/>
 * <method><br/>
 * <name>testMethod2</name><br/>
 * </method><br/>
 * </monitor><br/>
 * <monitor><br/>
 * <class>com.talrinor.ext.*Test</class><br/>
 * <method><br/>
 * <name>testMethod1</name><br/>
 * <args>String</args><br/>
 * </method><br/>
 * <method><br/>
 * <name>testMethod2</name><br/>
 * </method><br/>
 * </monitor><br/>
 * <monitor><br/>
 * <class>com.talrinor.ext.*Test</class><br/>
 * <method><br/>
 * <name>@SGMExt</name><br/>
 * </method><br/>
 * </monitor><br/>
 * <monitor><br/>
 * <class>@Ext</class><br/>
 * <method><br/>
 * <name>testMethod1</name><br/>
 * <args>String</args><br/>
 * </method><br/>
 * <method><br/>
 * <name>testMethod2</name><br/>
 * </method><br/>
 * </monitor><br/>
 * </demo>
 * 
 */
public class AutoMonitoring extends CtTransformer {
	private static final Logger LOGGER = Logger.getLogger(AutoMonitoring.class.getCanonicalName());

	/**
	 * Folder searched in each class loader; only files ending in .xml under it are read.
	 */
	private static final String EXTENSION_PATH = "META-INF/sgm/monitoring/";

	/**
	 * Defaults to true; when false only the class's own name and its own annotations are matched,
	 * and method annotations come only from the method itself.
	 */
	public static final boolean SCAN_SUPERCLASS_INTERFACE = Boolean.parseBoolean(System.getProperty(
			"sgm.superclass.scan", "true"));

	/**
	 * Monitors are split by what their class and first method name start with. classMonitor holds
	 * class name plus method names, classAnnoMonitor class name plus method annotation,
	 * annoClassMonitor class annotation plus method names, and annoMonitor class annotation plus
	 * method annotation. A later entry with the same class key replaces the earlier one. They are
	 * written while a new loader's files are read and read by every transform, so all are
	 * concurrent.
	 */
	Map<String, Monitors.Monitor> classMonitor = new ConcurrentHashMap<String, Monitors.Monitor>();
	Map<String, Monitors.Monitor> annoMonitor = new ConcurrentHashMap<String, Monitors.Monitor>();
	Map<String, Monitors.Monitor> classAnnoMonitor = new ConcurrentHashMap<String, Monitors.Monitor>();
	Map<String, Monitors.Monitor> annoClassMonitor = new ConcurrentHashMap<String, Monitors.Monitor>();
	/**
	 * Used as a set of loaders whose files were already read; values stay null, and weak keys let
	 * a loader be collected.
	 */
	Map<ClassLoader, Object> classLoaderCache = Collections.synchronizedMap(new WeakHashMap<ClassLoader, Object>());
	FileSeeker fileSeeker = new FileSeeker();

	public AutoMonitoring() {
		ClassLoader cl = ClassLoader.getSystemClassLoader();
		// Reads definitions visible to the system loader once, before any class is seen.
		loadFromClassLoader(cl);
	}

	/**
	 * Synchronized on this, the same lock transform takes around the first read for a loader, so
	 * file reads never run concurrently.
	 */
	private synchronized void loadFromClassLoader(ClassLoader loader) {
		if (loader == null) {// 忽略从BootstrapClassLoader上加载配置文件
			return;
		}
		fileSeeker.loadFromFolder(loader, EXTENSION_PATH, fileLoader);
	}

	private FileSeeker.FileLoader fileLoader = new FileSeeker.FileLoader() {

		@Override
		public void load(ClassLoader classLoader, URL url) {
			if (url == null || !url.toString().endsWith(".xml")) {
				return;
			}
			InputStream is = null;
			try {
				is = url.openStream();
				if (is != null) {
					JAXBContext context = JAXBContext.newInstance(Monitors.class);
					Unmarshaller um = context.createUnmarshaller();
					// 禁止DTD和外部实体
					XMLInputFactory xif = XMLInputFactory.newInstance();
					xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
					xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
					XMLStreamReader xsr = xif.createXMLStreamReader(is);
					// Unmarshalling through the configured stream reader is what makes the DTD and
					// external-entity settings apply.
					Monitors monitors = (Monitors) um.unmarshal(xsr);
					if (monitors != null && monitors.getMonitor() != null) {
						AgentLoggerUtil.info(LOGGER, "auto monitor load from " + url + " with class loader "
								+ classLoader.getClass().getCanonicalName());
						for (Monitors.Monitor monitor : monitors.getMonitor()) {
							// Example: class "@Ext" with method testMethod1 goes to
							// annoClassMonitor, and class "com.talrinor.ext.*Test" with method
							// "@SGMExt" goes to classAnnoMonitor. Only the first method's name
							// decides, so every method in one monitor is treated the same way.
							if (monitor.getClazz().startsWith("@")) {// 类为注解情况
								// A monitor with no methods could never match, so it is not
								// stored.
								if (monitor.getMethods().isEmpty()) {
									continue;
								}
								if (monitor.getMethods().get(0).getName().startsWith("@")) {// 类和方法都是注解情况
									annoMonitor.put(monitor.getClazz(), monitor);
									continue;
								}
								annoClassMonitor.put(monitor.getClazz(), monitor);
							} else {// 类为具体名称或通配符的情况
								if (monitor.getMethods().isEmpty()) {
									continue;
								}
								if (monitor.getMethods().get(0).getName().startsWith("@")) {// 方法为注解情况
									classAnnoMonitor.put(monitor.getClazz(), monitor);
									continue;
								}
								classMonitor.put(monitor.getClazz(), monitor);
							}
						}
					}
				}
			} catch (Throwable e) {
				// A bad file is logged and skipped; entries stored from it before the failure
				// remain.
				AgentLoggerUtil.warn(LOGGER, e.getLocalizedMessage(), e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Throwable e) {
					}
				}
			}
		}
	};

	@Override
	public byte[] transform(ClassLoader loader, String classFile, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		// 对组件内类, 如果加载它的类加载器不是目标应用内的类加载器，
		// 那么不用尝试字节码增强, 防止出现一些潜在的莫名其妙的classloader linkage error
		if (classFile == null) {
			return null;
		}
		if (AgentUtils.ignorClassLoader(loader) || AgentUtils.ignorClassFile(classFile)) {
			LOGGER.log(Level.FINE, "{0}skip auto monitoring on class: {1}, class loader: {2}", new Object[] {
					"[AGENT INFO]", classFile, loader });
			return null;
		}
		// Double-checked: the loader is marked before its files are read, so concurrent or
		// re-entrant transforms for the same loader read them only once.
		if (!classLoaderCache.containsKey(loader)) {
			synchronized (this) {
				if (!classLoaderCache.containsKey(loader)) {
					classLoaderCache.put(loader, null);
					loadFromClassLoader(loader);
				}
			}
		}
		try {
			CtClass ctClass = getCtClass(classfileBuffer, loader);
			// Only classes that can hold method bodies go on; abstract classes still pass, but
			// their abstract methods are skipped later.
			if (ctClass.isInterface() || ctClass.isAnnotation() || ctClass.isEnum() || ctClass.isArray()
					|| ctClass.isPrimitive()) {
				return null;
			}
			//进行方法级别侦测
			processClass(ctClass);
			//进行方法注解级别侦测
			processClassWithAnno(ctClass);
		} catch (Throwable e) {
			String msg = String.format("%sauto monitoring process exception %s. class: %s, class loader: %s, redefined: %s",
							"[AGENT ERROR]", e.getMessage(), classFile, loader, classBeingRedefined);
			LOGGER.log(Level.WARNING, msg);
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.log(Level.WARNING, e.getMessage(), e);
			}
			EventBus.publish(new ErrorLogEvent(this.getClass().getCanonicalName(), msg, e));
		}
		return null;
	}

	private void processClass(CtClass ctClass) throws NotFoundException {
		List<String> superClass = new LinkedList<String>();
		// The class's own name comes first. Example: non-abstract b.Impl extends a.Base implements
		// a.Api gives [b.Impl, a.Base, a.Api], and each name is tried in both maps.
		superClass.add(0, ctClass.getName());
		if (SCAN_SUPERCLASS_INTERFACE) {
			fillAllSuperClass(ctClass, superClass);
		}
		// A monitor matched through a.Base still only finds methods declared in b.Impl itself;
		// inherited methods that b.Impl does not override are not found.
		for (String superClassName : superClass) {
			Monitors.Monitor monitor = getMonitor(classMonitor, superClassName);
			if (monitor != null) {
				List<Monitors.Method> defMethods = monitor.getMethods();
				processMethod(ctClass, defMethods);
			}
			monitor = getMonitor(classAnnoMonitor, superClassName);
			if (monitor != null) {
				List<Monitors.Method> defMethods = monitor.getMethods();
				processMethodWithAnno(ctClass, defMethods);
			}
		}
	}

	/**
	 * The monitor keyed by this exact class name, else the first one whose key is a pattern with
	 * '*' for any text, such as com.talrinor.ext.*Test, that matches it.
	 */
	private Monitors.Monitor getMonitor(Map<String, Monitors.Monitor> monitors, String className) {
		if (monitors.containsKey(className)) {
			return monitors.get(className);
		}
		for (Map.Entry<String, Monitors.Monitor> entry : monitors.entrySet()) {
			// Example: key com.talrinor.ext.*Test is quoted to \Qcom.talrinor.ext.*Test\E, and the
			// replacement turns it into \Qcom.talrinor.ext.\E.*\QTest\E, which matches
			// com.talrinor.ext.OrderTest but not com.talrinor.ext.TestOrder.
			if (entry.getKey().contains("*")
					&& className.matches(Pattern.quote(entry.getKey()).replace("*", "\\E.*\\Q"))) {
				return entry.getValue();
			}
		}
		return null;
	}

	private void processClassWithAnno(CtClass ctClass) {
		// Each annotation text is tried in both annotation-keyed maps, so one class annotation can
		// drive both annotated-method and named-method matches.
		Collection<String> allClassAnno = SCAN_SUPERCLASS_INTERFACE ? getAllAnnotation(ctClass) : getDeclaredAnnotation(ctClass);
		for (String classAnno : allClassAnno) {
			if (annoMonitor.containsKey(classAnno)) {
				List<Monitors.Method> defMethods = annoMonitor.get(classAnno).getMethods();
				processMethodWithAnno(ctClass, defMethods);
			}
			if (annoClassMonitor.containsKey(classAnno)) {
				List<Monitors.Method> defMethods = annoClassMonitor.get(classAnno).getMethods();
				processMethod(ctClass, defMethods);
			}
		}
	}

	private void processMethod(CtClass ctClass, List<Monitors.Method> defMethods) {
		for (Monitors.Method defMethod : defMethods) {
			try {
				// Null args select the no-argument overload; a method that is absent, or an
				// argument type that cannot be resolved, throws and is logged at WARNING for this
				// definition only.
				CtMethod ctMethod = ctClass.getDeclaredMethod(defMethod.getName(),
						defMethod.getArgs() == null ? new CtClass[0] : getCtClass(defMethod.getArgs(), ctClass.getClassPool()));
				if (ctMethod != null && !Modifier.isAbstract(ctMethod.getModifiers())) {
					// The reported key is the name plus parameter types as built by AgentUtils, so
					// overloads stay distinct.
					String methodName = AgentUtils.getMethodDesc(ctMethod.getName(), ctMethod.getParameterTypes());
					LOGGER.fine("found a method in auto monitoring. " + ctClass.getName() + " " + methodName);
					EventBus.publishMonitoring(ctClass.getName(), methodName, defMethod);
				}
			} catch (Throwable e) {
				LOGGER.log(Level.WARNING, "process method {0}({1}) in class {2}, {3}", new Object[]{
						defMethod.getName(), defMethod.getArgsString(), ctClass.getName(), e.getMessage()});
			}
		}
	}

	private void processMethodWithAnno(CtClass ctClass, List<Monitors.Method> defMethods) {
		for (Monitors.Method defMethod : defMethods) {
			try {
				// Every definition scans all declared methods, so one annotation definition can
				// match many methods.
				CtMethod[] ctMethods = ctClass.getDeclaredMethods();
				for (CtMethod ctMethod : ctMethods) {
					if(Modifier.isAbstract(ctMethod.getModifiers())){
						continue;
					}
					Set<String> allMethodAnno = SCAN_SUPERCLASS_INTERFACE ? getAllAnnotation(ctMethod) : getDeclaredAnnotation(ctMethod);
					// defMethod names such as "@SGMExt" are compared with the annotation text
					// produced by getDeclaredAnnotation.
					if (allMethodAnno.contains(defMethod.getName())) {
						String methodName = AgentUtils.getMethodDesc(ctMethod.getName(), ctMethod.getParameterTypes());
						LOGGER.fine("found a method in auto monitoring. " + ctClass.getName() + " " + methodName
								+ ", with annotation " + defMethod.getName());
						EventBus.publishMonitoring(ctClass.getName(), methodName, defMethod);
					}
				}
			} catch (Throwable e) {
				LOGGER.log(Level.WARNING, "process method with annotation {0}({1}) in class {2}, {3}", new Object[]{
						defMethod.getName(), defMethod.getArgsString(), ctClass.getName(), e.getMessage()});
			}
		}
	}

	protected CtClass[] getCtClass(String[] className, ClassPool classPool) throws NotFoundException {
		CtClass ct[] = new CtClass[className.length];
		for (int i = 0; i < ct.length; i++) {
			// Resolution stops at the first name that cannot be found, and the NotFoundException
			// goes to processMethod's catch.
			ct[i] = super.getCtClass(className[i], classPool);
		}
		return ct;
	}

	/**
	 * 取得类及其接口上的所有annotation
	 */
	private List<String> getAllAnnotation(CtClass ctClass) {
		List<String> list = getDeclaredAnnotation(ctClass);
		try {
			// Only directly declared interfaces are added; superclass annotations are not, and a
			// failure reading interfaces keeps the declared list.
			for (CtClass ctInter : ctClass.getInterfaces()) {
				list.addAll(getDeclaredAnnotation(ctInter));
			}
		} catch (Throwable e) {
			// do nothing
		}
		return list;
	}

	private List<String> getDeclaredAnnotation(CtClass ctClass) {
		List<String> list = new ArrayList<String>();
		Object[] classAnnos = ctClass.getAvailableAnnotations();
		for (Object classAnno : classAnnos) {
			// Keeps only the text before the first '(' so annotation members are dropped and just
			// the annotation name is compared with '@' keys.
			list.add(StringUtils.substringBefore(classAnno.toString(), "("));
		}
		return list;
	}

	private Set<String> getAllAnnotation(CtMethod ctMethod) throws ClassNotFoundException {
		Set<String> set = getDeclaredAnnotation(ctMethod);
		try {
			for (CtClass ctInter : ctMethod.getDeclaringClass().getInterfaces()) {
				try {
					// Picks up annotations from an interface method with the same name and
					// parameter types; interfaces without it throw and are skipped.
					CtMethod ctInterMethod = ctInter.getDeclaredMethod(ctMethod.getName(), ctMethod.getParameterTypes());
					set.addAll(getDeclaredAnnotation(ctInterMethod));
				} catch (Throwable e) {
					// do nothing
				}
			}
		} catch (Throwable e) {
			// do nothing
		}
		return set;
	}

	private Set<String> getDeclaredAnnotation(CtMethod ctMethod) throws ClassNotFoundException {
		Set<String> list = new HashSet<String>();
		Object[] classAnnos = ctMethod.getAvailableAnnotations();
		for (Object classAnno : classAnnos) {
			list.add(StringUtils.substringBefore(classAnno.toString(), "("));
		}
		return list;
	}

	/**
	 * 取得所有的super class和interface
	 */
	private List<String> getAllSuperClass(CtClass ctClass) throws NotFoundException {
		List<String> list = new LinkedList<String>();
		fillAllSuperClass(ctClass, list);
		return list;
	}

	private void fillAllSuperClass(CtClass ctClass, List<String> list) throws NotFoundException {
		CtClass superClass = ctClass.getSuperclass();
		// Walks up to but excluding java.lang.Object; a superclass that cannot be resolved throws
		// NotFoundException, which transform's catch logs and publishes.
		while (superClass != null && !"java.lang.Object".equals(superClass.getName())) {
			list.add(superClass.getName());
			superClass = superClass.getSuperclass();
		}
		// Interfaces are added only for non-abstract classes, and only those declared directly on
		// this class, not on its superclasses.
		if (!Modifier.isAbstract(ctClass.getModifiers())) {
			fillInterface(ctClass, list);
		}
	}

	private void fillInterface(CtClass ctClass, List<String> list) throws NotFoundException {
		CtClass[] ifs = ctClass.getInterfaces();
		if (ifs != null) {
			for (CtClass inter : ifs) {
				// Skips an interface already in the list so each name is matched once.
				if (!list.contains(inter.getName())) {
					list.add(inter.getName());
				}
			}
		}
	}
}
