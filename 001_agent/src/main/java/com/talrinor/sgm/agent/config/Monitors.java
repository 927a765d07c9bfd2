/*
 * Defines the JAXB-mapped tree of monitoring settings: a monitors root holding monitor entries,
 * each naming a class and a wrapped list of methods with per-method attributes. The XML
 * annotations sit on the getters, so binding goes through the bean properties. An object is built
 * with its no-argument constructor and then filled from whatever elements and attributes are
 * present, so an absent attribute keeps the field's initial value.
 */
package com.talrinor.sgm.agent.config;

import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 监控信息
 */
@XmlRootElement(name = "monitors")
public class Monitors {
    /**
     * Bound to the monitor elements placed directly under the monitors root.
     */
    List<Monitor> monitor;

    @XmlElement(name = "monitor")
    public List<Monitor> getMonitor() {
        return monitor;
    }

    public void setMonitor(List<Monitor> monitor) {
        this.monitor = monitor;
    }

    @Override
    public String toString() {
        return "Monitors{" +
                "monitor=" + monitor +
                '}';
    }

    /**
     * 具体类监控信息
     */
    @XmlRootElement(name = "monitor")
    public static class Monitor {
        /**
         * Read from the class child element of a monitor entry.
         */
        String clazz;
        /**
         * Filled from method elements that sit inside a single methods element.
         */
        List<Method> methods;

        @XmlElement(name = "class")
        public String getClazz() {
            return clazz;
        }

        public void setClazz(String clazz) {
            this.clazz = clazz;
        }

        /**
         * Expects the shape <methods><method .../></methods>; without the wrapper the method
         * elements would not be collected.
         */
        @XmlElementWrapper(name = "methods")
        @XmlElement(name = "method")
        public List<Method> getMethods() {
            return methods;
        }

        public void setMethods(List<Method> methods) {
            this.methods = methods;
        }

        @Override
        public String toString() {
            return "Monitor{" +
                    "clazz='" + clazz + '\'' +
                    ", methods=" + methods +
                    '}';
        }
    }

    /**
     * 方法监控信息
     */
    @XmlRootElement(name = "method")
    public static class Method {
        /** 方法名 */
        String name;
        /** 参数类型，用于区分重载 */
        String[] args;
        /** 统计类型 */
        String type;
        /** 调用方向为服务端 true: 服务端 false:客户端 */
        boolean serverSide = true;

        /**
         * Bound from the codePath, descPath and extPath attributes; each stays null when its
         * attribute is absent.
         */
        String codePath;
        String descPath;
        String extPath;
        /** 表示结果正常判断的返回码 */
        String succCode;
        /** 表示结果异常判断的返回码 */
        String failCode;
        /** 方法别名 */
        String alias;
        /** 是否启用 */
        boolean enable = true;

        /**
         * Required for JAXB to create the object before setting its properties; serverSide and
         * enable keep their initial true.
         */
        public Method() {

        }

        public Method(String name) {
            this.name = name;
        }

        /**
         * Stores the given array itself, so later changes to that array show through this object.
         */
        public Method(String name, String[] args) {
            this.name = name;
            this.args = args;
        }

        @XmlAttribute(name = "name")
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @XmlAttribute(name = "type")
        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        /**
         * A primitive boolean, so a missing attribute leaves the initial true instead of yielding
         * null.
         */
        @XmlAttribute(name = "serverSide")
        public boolean isServerSide() {
            return serverSide;
        }

        public void setServerSide(boolean serverSide) {
            this.serverSide = serverSide;
        }

        @XmlAttribute(name = "codePath")
        public String getCodePath() {
            return codePath;
        }

        public void setCodePath(String codePath) {
            this.codePath = codePath;
        }

        @XmlAttribute(name = "descPath")
        public String getDescPath() {
            return descPath;
        }

        public void setDescPath(String descPath) {
            this.descPath = descPath;
        }

        @XmlAttribute(name = "extPath")
        public String getExtPath() {
            return extPath;
        }

        public void setExtPath(String extPath) {
            this.extPath = extPath;
        }

        @XmlAttribute(name = "succCode")
        public String getSuccCode() {
            return succCode;
        }

        public void setSuccCode(String succCode) {
            this.succCode = succCode;
        }

        @XmlAttribute(name = "failCode")
        public String getFailCode() {
            return failCode;
        }

        public void setFailCode(String failCode) {
            this.failCode = failCode;
        }

        @XmlAttribute(name = "alias")
        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        /**
         * Also primitive and initially true, so a method is enabled unless the attribute
         * explicitly says false.
         */
        @XmlAttribute(name = "enable")
        public boolean isEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }

        /**
         * Argument types are written as <args><arg>...</arg></args>, and the array keeps the
         * element order.
         */
        @XmlElementWrapper(name = "args")
        @XmlElement(name = "arg")
        public String[] getArgs() {
            return args;
        }

        public void setArgs(String[] args) {
            this.args = args;
        }

        /**
         * Gives the bracketed, comma-separated form, e.g. {"int", "java.lang.String"} becomes
         * "[int, java.lang.String]"; a null or empty array gives the empty string.
         */
        public String getArgsString() {
            if (args != null && args.length > 0) {
                return Arrays.toString(args);
            }
            return "";
        }

        @Override
        public String toString() {
            return "Method{" +
                    "name='" + name + '\'' +
                    ", args=" + Arrays.toString(args) +
                    ", type='" + type + '\'' +
                    ", serverSide=" + serverSide +
                    ", codePath='" + codePath + '\'' +
                    ", descPath='" + descPath + '\'' +
                    ", extPath='" + extPath + '\'' +
                    ", succCode='" + succCode + '\'' +
                    ", failCode='" + failCode + '\'' +
                    ", enable=" + enable +
                    '}';
        }
    }
}
