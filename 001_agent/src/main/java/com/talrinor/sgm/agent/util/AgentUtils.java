package com.talrinor.sgm.agent.util;

import com.talrinor.javassist.CtClass;

public class AgentUtils {

    private static final String[] IGNORED_CLASS_FILES = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "com/talrinor/"};

    /**
     * Gives "name(type1,type2)", or "name()" with no types, with type names as Javassist writes
     * them, e.g. "int", "java.lang.String[]", "a.B$C".
     */
    public static String getMethodDesc(String name, String[] types) {
        return name + "(" + (types == null ? "" : StringUtils.join(types, ",")) + ")";
    }

    public static String getMethodDesc(String name, CtClass[] types) {
        String[] names = new String[types == null ? 0 : types.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = types[i].getName();
        }
        return getMethodDesc(name, names);
    }

    public static String getMethodDesc(String name, Class[] types) {
        String[] names = new String[types == null ? 0 : types.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = types[i].getTypeName();
        }
        return getMethodDesc(name, names);
    }

    /**
     * The JDK's reflection accessor loaders are ignored; the bootstrap loader (null) is not.
     */
    public static boolean ignorClassLoader(ClassLoader loader) {
        return loader != null && loader.getClass().getName().endsWith("reflect.DelegatingClassLoader");
    }

    /**
     * JDK classes and the project's own (and relocated) classes are ignored.
     */
    public static boolean ignorClassFile(String classFile) {
        for (String prefix : IGNORED_CLASS_FILES) {
            if (classFile.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
