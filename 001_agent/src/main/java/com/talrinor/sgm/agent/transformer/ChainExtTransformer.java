/*
 * Reads XML extension files from two resource folders of each class loader and uses them to edit
 * the code of the classes they name as those classes load. On construction the system loader is
 * scanned; after that, transform scans each new loader once before looking up the class being
 * loaded. Each file is parsed with JAXB into an Extensions object, and its entries are stored by
 * class name in a map shared by all loaders. For a class with an entry, each configured method
 * picks constructors, the static initializer or same-named methods, matches them on exact
 * parameter type names, and then optionally publishes a monitoring event and inserts code snippets
 * at the requested place.
 */
package com.talrinor.sgm.agent.transformer;

import com.talrinor.javassist.CtBehavior;
import com.talrinor.javassist.CtClass;
import com.talrinor.javassist.CtConstructor;
import com.talrinor.sgm.agent.config.Extensions;
import com.talrinor.sgm.agent.event.EventBus;
import com.talrinor.sgm.agent.util.AgentLoggerUtil;
import com.talrinor.sgm.agent.util.AgentUtils;
import com.talrinor.sgm.agent.util.FileSeeker;
import com.talrinor.sgm.agent.util.StringUtils;

import java.io.InputStream;
import java.lang.instrument.IllegalClassFormatException;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

public class ChainExtTransformer extends CtTransformer {

    private static final Logger LOGGER = Logger.getLogger(ChainExtTransformer.class.getCanonicalName());

    /**
     * Both folders are scanned with the same loader and their entries merge into one map, so a
     * class named in each folder gets the entry loaded last.
     */
    private static final String[] EXTENSION_PATH = {"META-INF/sgm/chain/", "META-INF/sgm/capacity/"};
    private static final String PLACE_BEFORE = "before";
    private static final String PLACE_AFTER = "after";
    private static final String PLACE_FINALLY = "finally";
    private static final String PLACE_BEFORE_BODY = "beforeBody";


    /**
     * 是否开启了httpClientEnable
     */
    public static volatile boolean httpClientEnable = false;
    /**
     * Keyed by dotted class name. A later file naming the same class replaces the earlier entry.
     * Synchronized, since transform reads it while a new loader's files are added.
     */
    Map<String, Extensions.Extension> extensions = Collections.synchronizedMap(new HashMap<String, Extensions.Extension>());
    /**
     * Used only as a set of loaders already scanned. Values are always null, and weak keys let
     * loaders be collected. Synchronized, since it is checked outside the lock.
     */
    Map<ClassLoader, Object> classLoaderCache = Collections.synchronizedMap(new WeakHashMap<ClassLoader, Object>());
    FileSeeker fileSeeker = new FileSeeker();

    /**
     * Only the system loader's files are read here; another loader's files are read when transform
     * first sees that loader.
     */
    public ChainExtTransformer() {
        loadFromClassLoader(ClassLoader.getSystemClassLoader());
    }

    /**
     * Synchronized with the block in transform, so two scans never add to extensions at once; a
     * null loader returns without scanning.
     */
    private synchronized void loadFromClassLoader(ClassLoader loader) {
        if (loader == null) {
            return;
        }
        for (String path : EXTENSION_PATH) {
            fileSeeker.loadFromFolder(loader, path, fileLoader);
        }
    }

    /**
     * Declared below the constructor, but field initializers run before the constructor body, so
     * this is set when the constructor's scan uses it. Only URLs ending in ".xml" are read; any
     * other file in the folders is ignored.
     */
    private FileSeeker.FileLoader fileLoader = new FileSeeker.FileLoader() {
        @Override
        public void load(ClassLoader classLoader, URL url) {
            if (url != null && url.toString().endsWith(".xml")) {
                InputStream is = null;
                try {
                    is = url.openStream();
                    if (is != null) {
                        JAXBContext context = JAXBContext.newInstance(Extensions.class);
                        Unmarshaller um = context.createUnmarshaller();
                        Extensions extensions = (Extensions) um.unmarshal(is);
                        // A file that parses to no extension list adds nothing and logs nothing.
                        if (extensions != null && extensions.getExtension() != null) {
                            AgentLoggerUtil.info(LOGGER, "sgm chain extension load from " + url + " with class loader "
                                    + classLoader.getClass().getCanonicalName());
                            for (Extensions.Extension ext : extensions.getExtension()) {
                                ChainExtTransformer.this.extensions.put(ext.getClazz(), ext);
                            }
                        }
                    }
                } catch (Throwable e) {
                    // A bad or unreadable file is logged and skipped, and the scan goes on with
                    // the next file.
                    AgentLoggerUtil.warn(LOGGER, e.getLocalizedMessage(), e);
                } finally {
                    if (is != null) {
                        try {
                            // A failure to close is ignored, since the file's entries are already
                            // stored.
                            is.close();
                        } catch (Throwable e) {
                        }
                    }
                }
            }
        }
    };


    @Override
    public byte[] transform(ClassLoader loader, String classFile, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, final byte[] classfileBuffer) throws IllegalClassFormatException {
        // Returning null tells the instrumentation API to keep the class bytes as they are.
        if (classFile == null) {
            return null;
        }
        // The check outside the lock skips locking on the common path, and the second check inside
        // stops two threads racing on the same new loader from scanning it twice. A null or
        // ignored loader is never scanned, yet its classes are still looked up against entries
        // loaded from other loaders.
        if (loader != null && !AgentUtils.ignorClassLoader(loader) && !classLoaderCache.containsKey(loader)) {
            synchronized (this) {
                if (!classLoaderCache.containsKey(loader)) {
                    // Marking before scanning means a nested transform call for the same loader on
                    // this thread, which the reentrant lock lets through, finds the mark and skips
                    // the scan.
                    classLoaderCache.put(loader, null);
                    loadFromClassLoader(loader);
                }
            }
        }
        try {
            // Internal names use slashes, so "com/foo/Bar" becomes "com.foo.Bar" to match the
            // map's keys; a nested class keeps its "$", as in "com.foo.Bar$Inner".
            String className = classFile.replaceAll("/", ".");
            Extensions.Extension extension = extensions.get(className);
            if (extension == null) {
                return null;
            }
            // Once an entry exists the class is parsed and its bytes are returned, even if no
            // method below matches.
            CtClass ctClass = getCtClass(classfileBuffer, loader);
            for (Extensions.Method extMethod : extension.getMethods()) {
                try {
                    String[] extArgs = extMethod.getArgs();
                    // An entry without args stands for a no-argument behavior, so it matches only
                    // an empty parameter list.
                    if (extArgs == null) {
                        extArgs = new String[0];
                    }
                    CtBehavior[] ctMethods;
                    if (extMethod.isConstructor()) {
                        // A constructor entry named "static" targets the static initializer; any
                        // other constructor entry is tested against each constructor.
                        if ("static".equals(extMethod.getName())) {
                            ctMethods = new CtBehavior[]{ctClass.getClassInitializer()};
                        } else {
                            ctMethods = ctClass.getConstructors();
                        }
                    } else {
                        // All overloads with that name are collected, and the args test below
                        // picks among them.
                        ctMethods = ctClass.getDeclaredMethods(extMethod.getName());
                    }
                    for (CtBehavior method : ctMethods) {
                        CtClass[] args = method.getParameterTypes();
                        String[] argsName = new String[args.length];
                        for (int i = 0; i < args.length; i++) {
                            argsName[i] = args[i].getName();
                        }
                        // Types must match in count and order by full name, e.g. args
                        // ["java.lang.String", "int"] match foo(String, int) but not foo(int,
                        // String) or foo(String).
                        if (!Arrays.deepEquals(extArgs, argsName)) {
                            continue;
                        }
                        if (extMethod.isMonitor()) {
                            // The event goes out for each matching behavior, before any code is
                            // inserted and whether or not the entry has code.
                            EventBus.publishMonitoring(ctClass.getName(), AgentUtils.getMethodDesc(method.getName(), args));
                            AgentLoggerUtil.info(LOGGER, "auto monitor chain on class: " + ctClass.getName() + ", method: "
                                    + method.getName());
                        }
                        if (extMethod.getCode() != null && extMethod.getCode().size() > 0) {
                            for (Extensions.Code code : extMethod.getCode()) {
                                // Snippets are applied in list order; since each before snippet
                                // goes at the very start, of two before snippets the later one
                                // runs first.
                                if (PLACE_BEFORE.equals(code.getPlace())) {
                                    method.insertBefore(code.getCode());
                                    AgentLoggerUtil.info(LOGGER, "chain extension transform class: " + ctClass.getName()
                                            + ", before method: " + method.getName());
                                } else if (PLACE_FINALLY.equals(code.getPlace())) {
                                    // With true as the second argument the snippet also runs when
                                    // the behavior throws, while the after branch below passes
                                    // false so it runs only on normal return.
                                    method.insertAfter(code.getCode(), true);
                                    AgentLoggerUtil.info(LOGGER, "chain extension transform class: " + ctClass.getName()
                                            + ", finally method: " + method.getName());
                                } else if (PLACE_AFTER.equals(code.getPlace())) {
                                    method.insertAfter(code.getCode(), false);
                                    AgentLoggerUtil.info(LOGGER, "chain extension transform class: " + ctClass.getName()
                                            + ", after method: " + method.getName());
                                } else if (PLACE_BEFORE_BODY.equals(code.getPlace())) {
                                    // Code placed before the body runs after the super or this
                                    // call, so it only applies to constructors; for a method it is
                                    // skipped, as is any unknown place value.
                                    if (method instanceof CtConstructor) {
                                        ((CtConstructor) method).insertBeforeBody(code.getCode());
                                        AgentLoggerUtil.info(LOGGER, "chain extension transform class: " + ctClass.getName()
                                                + ", before body method: " + method.getName());
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Caught per method entry, so one failing entry is logged and the others are
                    // still applied; the class is returned with whatever edits succeeded.
                    String msg = String.format("%swarning on chain transformer %s. class file: %s, method: %s, class loader: %s", "[AGENT ERROR]", e.getMessage(), classFile, extMethod.getName(), loader);
                    LOGGER.log(Level.WARNING, msg);
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.WARNING, e.getMessage(), e);
                    }
                }
            }
            return ctClass.toBytecode();
        } catch (Throwable e) {
            // A failure outside the per-entry loop, such as parsing or writing the class, returns
            // null and leaves the class unchanged.
            String msg = String.format("%swarning on chain transformer %s. class file: %s, class loader: %s", "[AGENT ERROR]", e.getMessage(), classFile, loader);
            LOGGER.log(Level.WARNING, msg);
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.WARNING, e.getMessage(), e);
            }
        }
        return null;
    }


    /**
     * Builds a readable signature, e.g. ("run", ["int", "java.lang.String"]) gives
     * "run(int,java.lang.String)"; null or empty types give "run()".
     */
    private String fullMethodName(String simpleName, String[] argsType) {
        if (argsType == null || argsType.length == 0) {
            return simpleName + "()";
        } else {
            return simpleName + "(" + StringUtils.join(argsType, ",") + ")";
        }
    }


}
