package com.talrinor.sgm.agent.config;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * 调用链扩展信息: extensions/extension/class plus methods/method/args/arg and method/code.
 */
@XmlRootElement(name = "extensions")
public class Extensions {
    List<Extension> extension;

    @XmlElement(name = "extension")
    public List<Extension> getExtension() {
        return extension;
    }

    public void setExtension(List<Extension> extension) {
        this.extension = extension;
    }

    /**
     * 具体类扩展信息
     */
    public static class Extension {
        String clazz;
        List<Method> methods;

        @XmlElement(name = "class")
        public String getClazz() {
            return clazz;
        }

        public void setClazz(String clazz) {
            this.clazz = clazz;
        }

        @XmlElementWrapper(name = "methods")
        @XmlElement(name = "method")
        public List<Method> getMethods() {
            return methods;
        }

        public void setMethods(List<Method> methods) {
            this.methods = methods;
        }
    }

    /**
     * 方法扩展信息
     */
    public static class Method {
        String name;
        boolean constructor;
        boolean monitor;
        String[] args;
        List<Code> code;

        @XmlAttribute(name = "name")
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @XmlAttribute(name = "constructor")
        public boolean isConstructor() {
            return constructor;
        }

        public void setConstructor(boolean constructor) {
            this.constructor = constructor;
        }

        @XmlAttribute(name = "monitor")
        public boolean isMonitor() {
            return monitor;
        }

        public void setMonitor(boolean monitor) {
            this.monitor = monitor;
        }

        @XmlElementWrapper(name = "args")
        @XmlElement(name = "arg")
        public String[] getArgs() {
            return args;
        }

        public void setArgs(String[] args) {
            this.args = args;
        }

        @XmlElement(name = "code")
        public List<Code> getCode() {
            return code;
        }

        public void setCode(List<Code> code) {
            this.code = code;
        }
    }

    /**
     * 插入的代码: place is before, after, finally or beforeBody; the text is the code.
     */
    public static class Code {
        String place;
        String code;

        @XmlAttribute(name = "place")
        public String getPlace() {
            return place;
        }

        public void setPlace(String place) {
            this.place = place;
        }

        @XmlValue
        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }
    }
}
