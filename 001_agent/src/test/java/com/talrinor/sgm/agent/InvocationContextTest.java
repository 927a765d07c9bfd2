package com.talrinor.sgm.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talrinor.sgm.agent.InvocationContext.Invocation;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

public class InvocationContextTest {

    @Test
    public void nestedCallsShareTheRootAndAThreadInheritsIt() throws Exception {
        Invocation outer = InvocationContext.beforeInvoke(11, "a.A", "m()", null, null, false);
        Invocation inner = InvocationContext.beforeInvoke(22, "a.B", "n()", null, null, false);
        assertEquals(11, inner.getRootId());
        assertEquals(11, inner.getParentId());
        assertEquals(0, outer.getParentId());
        // an endpoint below a traced call accumulates into it; nothing is traced below an endpoint
        Invocation io = InvocationContext.beforeInvoke("java.sql.Statement", "execute()", null, null, true);
        assertNull(InvocationContext.beforeInvoke(33, "a.C", "o()", null, null, false));
        assertEquals("a.B.n()", io.parentString());
        InvocationContext.afterInvoke();

        final AtomicLong seen = new AtomicLong();
        Thread t = new Thread(new Runnable() {
            public void run() {
                seen.set(InvocationContext.beforeInvoke(44, "a.D", "p()", null, null, false).getRootId());
                InvocationContext.afterInvoke();
            }
        });
        t.start();
        t.join();
        assertEquals(11, seen.get());

        assertEquals(inner, InvocationContext.afterInvoke());
        assertEquals(11, InvocationContext.getContext().getParentId());
        assertEquals(outer, InvocationContext.afterInvoke());
        assertNull(InvocationContext.getContext());
        assertNull(InvocationContext.afterInvoke());
    }

    @Test
    public void contextStringCrossesProcesses() {
        InvocationContext.setContext("12;34;true;app");
        InvocationContext.setRpcAttribute(InvocationContext.createRpcServer());
        Invocation inv = InvocationContext.beforeInvoke(56, "a.A", "m()", null, null, false);
        assertEquals(12, inv.getRootId());
        assertEquals(34, inv.getParentId());
        assertEquals("app", inv.getRpc().getRemoteApp());
        ConfigHolder.getInstance().setAppName("me");
        assertEquals("12;56;true;me", InvocationContext.getContextString());
        InvocationContext.afterInvoke();
        assertNull(InvocationContext.getContext());

        InvocationContext.setContext("not;a;context");
        assertNull(InvocationContext.getContext());
    }
}
