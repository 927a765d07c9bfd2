package com.talrinor.sgm.client.util;

import com.talrinor.com.alibaba.fastjson.JSON;
import com.talrinor.org.apache.commons.lang3.ClassUtils;
import com.talrinor.org.apache.commons.lang3.StringUtils;
import com.talrinor.org.apache.commons.lang3.reflect.FieldUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public class ReflectUtil {

    /**
     * Primitives and their wrappers.
     */
    public static boolean primitive(Class clazz) {
        return ClassUtils.isPrimitiveOrWrapper(clazz);
    }

    public static boolean charSequence(Class clazz) {
        return clazz != null && CharSequence.class.isAssignableFrom(clazz);
    }

    /**
     * A text holding a JSON object becomes that object; anything else comes back unchanged.
     */
    public static Object convertStringToObject(Object obj) {
        if (obj instanceof CharSequence && StringUtils.startsWith(StringUtils.trim(obj.toString()), "{")) {
            try {
                return JSON.parseObject(obj.toString());
            } catch (Exception e) {
                // not a JSON object
            }
        }
        return obj;
    }

    /**
     * Reads a "/" separated path of map keys or fields (non-public and inherited too), each with an
     * optional [i] index into a list or array, e.g. "msgs[0]/fromCode".
     */
    public static Object getValue(Object obj, String path) throws IllegalAccessException {
        if (obj == null || StringUtils.isBlank(path)) {
            return null;
        }
        Object value = obj;
        for (String segment : StringUtils.split(path, "/")) {
            String name = StringUtils.substringBefore(segment, "[").trim();
            if (value instanceof Map) {
                value = ((Map) value).get(name);
            } else {
                Field field = FieldUtils.getField(value.getClass(), name, true);
                value = field == null ? null : field.get(value);
            }
            if (value != null && segment.contains("[")) {
                int index = Integer.parseInt(StringUtils.substringBetween(segment, "[", "]").trim());
                value = value instanceof List ? ((List) value).get(index) : Array.get(value, index);
            }
            if (value == null) {
                return null;
            }
        }
        return value;
    }
}
