/*
 * Tests of the tracing entry points: nested beforeInvoke and afterInvoke calls must give a
 * semicolon-separated v3 record in CapturingSink, sampling must mark the chain and post its root,
 * file logging must write a line to standard error, and the bytecode writer must wrap only methods
 * a class declares. Each inner call must be closed before its outer one, since the handler keeps
 * an invocation stack that InvocationContext.peekStack reads.
 */
package com.talrinor.sgm.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrinor.javassist.ClassPool;
import com.talrinor.sgm.agent.ConfigHolder;
import com.talrinor.sgm.agent.InvocationContext;
import com.talrinor.sgm.agent.config.AgentConfig;
import com.talrinor.sgm.agent.transformer.bytecode.ConfigWriter;
import com.talrinor.sgm.client.config.SgmClientContext;
import com.talrinor.sgm.client.util.ExtFieldUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProxyHandlerTest {

    /**
     * Return value whose code, msg and list feed the record; 0, done and b in the awaited text
     * come from it.
     */
    static class Result {
        String code;
        String msg;
        List<String> items;

        Result(String code, String msg, List<String> items) {
            this.code = code;
            this.msg = msg;
            this.items = items;
        }
    }

    public static class Base {
        public String inherited() {
            return "base";
        }
    }

    /**
     * Declares own and only inherits inherited, which the ConfigWriter test relies on.
     */
    public static class Child extends Base {
        String own() {
            return "own";
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        ClientFixture.start();
    }

    @Test
    public void tracedCallBecomesAV3Record() throws Exception {
        // u1 in the record is read from this map argument.
        assertTrue(ProxyHandler.beforeInvoke("demo.Orders", "place(java.lang.String)",
                new Object[] {Collections.singletonMap("user", "u1")}, null));
        // Attached while the outer call is open, so extra shows up in that call's record.
        ExtFieldUtil.put("extra");
        // A nested call closed before the outer one, so the stack unwinds in order.
        assertTrue(ProxyHandler.beforeInvoke("demo.Db", "query()", null, null));
        ProxyHandler.afterInvoke("demo.Db", "query()", null, null);
        ProxyHandler.afterInvoke("demo.Orders", "place(java.lang.String)", new Result("0", "done", Arrays.asList("a", "b")), null);

        // Limit -1 keeps trailing empty fields, so the indexes stay fixed.
        String[] f = ClientFixture.await(CapturingSink.RECORDS, ";u1;b;extra;").split(";", -1);
        assertEquals(Arrays.asList("sgm-log|v3", "ops@test-app", "demo.Orders", "place(java.lang.String)"), Arrays.asList(f).subList(0, 4));
        assertEquals("0", f[6]);
        assertEquals("0", f[7]);
        assertEquals("done", f[8]);
        assertEquals("4", f[10]);
        // For the outermost call the root id in field 12 equals its own id in field 14, and its
        // parent in field 13 is 0.
        assertEquals(f[12], f[14]);
        assertEquals("0", f[13]);
        // Field 21 summarizes nested calls, here db.query with a count of 1.
        assertEquals("injvm", f[20]);
        assertTrue(f[21], f[21].startsWith("db.query:1:"));
        // the first call of a method reports its thread pool
        ClientFixture.await(ClientFixture.POSTS, "/agent/capacity/threadpool app=ops@test-app&class=demo.Orders&corePoolSize=200");
    }

    @Test
    public void configWrapsOnlyMethodsTheClassDeclares() throws Exception {
        // A fresh holder rather than the shared instance, so this config does not touch other
        // tests.
        ConfigHolder holder = new ConfigHolder();
        AgentConfig config = new AgentConfig();
        config.add(Child.class.getName(), "inherited");
        holder.changeAgentConfig(config);
        ClassLoader loader = getClass().getClassLoader();
        // Null means nothing was wrapped: inherited is configured, but Child does not declare it.
        assertNull(new ConfigWriter(holder).transform(loader, new ClassPool(true).get(Child.class.getName())));
        config.add(Child.class.getName(), "own");
        // Adding own, which Child declares, makes transform return a result.
        assertNotNull(new ConfigWriter(holder).transform(loader, new ClassPool(true).get(Child.class.getName())));
    }

    @Test
    public void samplingMarksTheNextChainAndPostsItsRoot() throws Exception {
        // Marks the next chain started for this method, which the following call then carries.
        ProxyHandler.sampling("demo.Orders", "cancel(int)");
        ProxyHandler.beforeInvoke("demo.Orders", "cancel(int)", new Object[] {1}, null);
        // Read while the call is still open on the stack.
        InvocationContext.Invocation inv = InvocationContext.peekStack();
        assertTrue(inv.getChain().isSampling());
        ProxyHandler.afterInvoke("demo.Orders", "cancel(int)", "E1", null);

        ClientFixture.await(ClientFixture.POSTS, "/agent/sampling class=demo.Orders&method=cancel(int)&root=" + inv.getRootId());
        String[] f = ClientFixture.await(CapturingSink.RECORDS, ";demo.Orders;cancel(int);").split(";", -1);
        // Field 6 holds the int argument 1 and field 7 the return value E1.
        assertEquals("1", f[6]);
        assertEquals("E1", f[7]);
    }

    @Test
    public void fileLogWritesALinePerCall() {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        // Reset in finally, with System.err restored, so later tests see neither file logging nor
        // the captured stream.
        SgmClientContext.getContext().setFileLogEnable(true);
        long root;
        try {
            ProxyHandler.beforeInvoke("demo.Orders", "place(java.lang.String)", new Object[] {"o-2"}, null);
            root = InvocationContext.peekStack().getRootId();
            ProxyHandler.afterInvoke("demo.Orders", "place(java.lang.String)", null, null);
        } finally {
            SgmClientContext.getContext().setFileLogEnable(false);
            System.setErr(err);
        }
        // The line carries the logger sgm.log plus the class, then the method and the root id.
        assertTrue(out.toString(), out.toString().contains("sgm.log.demo.Orders - #sgm-log: place(java.lang.String);" + root + ";"));
    }
}
