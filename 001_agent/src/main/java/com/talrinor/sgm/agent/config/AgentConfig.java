/*
 * Keeps a map from class name to the set of method names to monitor, and compares two such maps to
 * find the classes whose monitoring changed. Lookups return the requested name itself or null, so
 * one call both tests presence and yields the key.
 */
package com.talrinor.sgm.agent.config;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 监控配置信息类
 */
public class AgentConfig {
	Map<String, Set<String>> config = new HashMap<String, Set<String>>();

	/**
	 * Creates the class's set on first use; a repeated method name is absorbed by the set.
	 */
	public synchronized void add(String className, String  methodName) {
		if (!config.containsKey(className)) {
			config.put(className, new HashSet<String>());
		}

		config.get(className).add(methodName);
	}

	/**
	 * Replaces any earlier set for the class with the given one rather than merging into it.
	 */
	public void add(String className, Set<String> methods) {
		config.put(className, methods);
	}

	public boolean containsClass(String clazz) {
		return config.containsKey(clazz);
	}

	public String getClazz(String clazz) {
		return containsClass(clazz) ? clazz : null;
	}

	public Collection<String> getMethods(String clazz) {
		return config.get(clazz);
	}

	public String getMethod(String clazz, String method) {
		Collection<String> methods = getMethods(clazz);
		if (methods == null) {
			return null;
		}
		return methods.contains(method) ? method : null;
	}

	/**
	 * 比较两个配置信息，获取差异监控类
	 */
	public static Set<String> differentClass(AgentConfig a1, AgentConfig a2) {
		// A class counts as different when it appears in only one config or its two method sets
		// are unequal; for example {A:[x]} against {A:[x,y], B:[z]} yields A and B. When one
		// config is null, every class of the other is returned.
		if (a1 == null && a2 == null) {
			return new HashSet<String>();
		} else if (a1 == null) {
			return a2.config.keySet();
		} else if (a2 == null) {
			return a1.config.keySet();
		} else {
			Set<String> classes = new HashSet<String>();
			Map<String, Set<String>> a1Class = a1.config;
			Map<String, Set<String>> a2Class = a2.config;

			Set<String> allClass = new HashSet<String>();
			allClass.addAll(a1Class.keySet());
			allClass.addAll(a2Class.keySet());

			for (String className : allClass) {
				if (!a1Class.containsKey(className) || !a2Class.containsKey(className)) {
	                classes.add(className);
	            } else {
					Collection<String> lastConfig = a1Class.get(className);
					Collection<String> thisConfig = a2Class.get(className);

					if (!lastConfig.equals(thisConfig)) {
	                    classes.add(className);
	                }
	            }
	        }

	        return classes;
	    }
	}
}
