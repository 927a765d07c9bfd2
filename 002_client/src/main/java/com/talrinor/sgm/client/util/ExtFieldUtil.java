/*
 * Collects extension-field strings for each parent id of the current trace context, joining
 * repeated puts with ";". get hands the joined text out once and removes it. A put made outside a
 * trace context only logs a warning.
 */
package com.talrinor.sgm.client.util;

import com.talrinor.org.apache.commons.lang3.StringUtils;
import com.talrinor.sgm.agent.InvocationContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class ExtFieldUtil {

    private static final Logger logger = LoggerFactory.getLogger(ExtFieldUtil.class.getCanonicalName());

    private static final Map<Long, StringBuilder> AGENT_CONTEXT = new ConcurrentHashMap<Long, StringBuilder>();

    public static void put(String extFields) {
        InvocationContext.ChainContext ids = InvocationContext.getContext();
        if (ids != null) {
            // A null value becomes "", so the builder never holds "null": the puts "a", null, "b"
            // give "a;;b".
            extFields = StringUtils.defaultString(extFields);
            StringBuilder sb = AGENT_CONTEXT.get(ids.getParentId());
            if (sb == null) {
                sb = new StringBuilder(extFields);
                AGENT_CONTEXT.put(ids.getParentId(), sb);
            } else {
                sb.append(";").append(extFields);
            }
        } else {
            logger.warn("this method isn't in the trace method.");
        }
    }

    public static StringBuilder get(long id) {
        // Because get removes the entry, a second get for the same id returns null.
        return AGENT_CONTEXT.remove(id);
    }
}
