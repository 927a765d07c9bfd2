/*
 * Base for class file transformers, giving helpers that build an editable class model either from
 * raw class bytes or by class name. Each helper makes a new class pool, so no parsed class is
 * cached or shared between calls. The pool resolves referenced types through the given loader and,
 * when asked, through the default system path.
 */
package com.talrinor.sgm.agent.transformer;

import com.talrinor.javassist.ClassPool;
import com.talrinor.javassist.CtClass;
import com.talrinor.javassist.LoaderClassPath;
import com.talrinor.javassist.NotFoundException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;

public abstract class CtTransformer implements ClassFileTransformer {

    protected CtClass getCtClass(byte[] classFileBuffer, ClassLoader classLoader) throws IOException {
        // A null loader stands for the bootstrap loader, so only then is the default system path
        // used to resolve referenced types.
        return getCtClass(classFileBuffer, classLoader, classLoader == null);
    }

    protected CtClass getCtClass(byte[] classFileBuffer, ClassLoader classLoader, boolean useDefaultPath) throws IOException {
        ClassPool classPool = new ClassPool(useDefaultPath);
        if (null != classLoader) {
            classPool.appendClassPath(new LoaderClassPath(classLoader));
        }
        // The class is parsed from the bytes the JVM handed in, not looked up by name, so it
        // reflects any earlier transformer's edits; defrosting keeps it editable.
        CtClass clazz = classPool.makeClass(new ByteArrayInputStream(classFileBuffer), false);
        clazz.defrost();
        return clazz;
    }

    protected CtClass getCtClass(String className) throws NotFoundException {
        return getCtClass(className, null, true);
    }

    protected CtClass getCtClass(String className, boolean useDefaultPath) throws NotFoundException {
        return getCtClass(className, null, useDefaultPath);
    }

    protected CtClass getCtClass(String className, ClassLoader classLoader) throws NotFoundException {
        return getCtClass(className, classLoader, true);
    }

    protected CtClass getCtClass(String className, ClassLoader classLoader, boolean useDefaultPath) throws NotFoundException {
        ClassPool classPool = new ClassPool(useDefaultPath);
        if (null != classLoader) {
            classPool.appendClassPath(new LoaderClassPath(classLoader));
        }
        return classPool.getCtClass(className);
    }

    protected CtClass getCtClass(String className, ClassPool classPool) throws NotFoundException {
        // A null pool falls back to a new pool on the default path with no loader.
        if (classPool == null) {
            return getCtClass(className);
        }
        return classPool.getCtClass(className);
    }

}
