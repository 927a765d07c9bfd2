/*
 * Integration tests against the ClientFixture console that check how the client applies the
 * fetched config and what it reports: sink records for JVM and GC data, signed posts for capacity,
 * execution results and errors, and a retried post. Records and posts are shared across tests, so
 * each check waits for text it can find instead of counting from empty.
 */
package com.talrinor.sgm.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrinor.com.alibaba.fastjson.JSON;
import com.talrinor.com.alibaba.fastjson.JSONObject;
import com.talrinor.sgm.agent.ConfigHolder;
import com.talrinor.sgm.agent.event.ErrorLogEvent;
import com.talrinor.sgm.agent.event.EventBus;
import com.talrinor.sgm.client.config.SgmClientContext;
import com.talrinor.sgm.client.http.ExecutionTask;
import com.talrinor.sgm.client.http.HttpPostTask;
import com.talrinor.sgm.client.sink.SinkMgt;
import com.talrinor.sgm.client.util.ExecutionUtil;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConsoleReportTest {

    @BeforeClass
    public static void start() throws Exception {
        // Shared with the other test classes; only the first call in the JVM starts anything.
        ClientFixture.start();
    }

    @Test
    public void fetchedConfigReachesContextAgentSinkAndShells() throws Exception {
        assertEquals("test-app", SgmClientContext.getContext().getAppConfig().getAppName());
        // The agent-side app name joins the security user and the app name with @.
        assertEquals("ops@test-app", ConfigHolder.getInstance().getAppName());
        // demo.Orders resolves the configured signature, while demo.Db has no method list in the
        // fetched config, so getMethods gives null.
        assertEquals("place(java.lang.String)", ConfigHolder.getInstance().getConfig().getMethod("demo.Orders", "place(java.lang.String)"));
        assertNull(ConfigHolder.getInstance().getConfig().getMethods("demo.Db"));
        assertEquals("pid", JvmMonitor.getShells().get(0).getName());
        // Reaches CapturingSink only if the fetched config selected that sink.
        SinkMgt.sendLog("topic", null, "through the configured sink");
        ClientFixture.await(CapturingSink.RECORDS, "topic|through the configured sink");
    }

    @Test
    public void jvmRecordHasEverySection() throws Exception {
        // The JVM record comes periodically, with sgm.jvm.interval set to 2 by the fixture.
        String record = ClientFixture.await(CapturingSink.RECORDS, "sgm-jvm|");
        JSONObject jvm = JSON.parseObject(record.substring("sgm-jvm|".length()));
        // RuntimeMXBean names have the form pid@host on common JVMs, so the part before @ is this
        // process id.
        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        for (String section : new String[] {"info", "os", "runtime", "thread", "garbageCollector", "memory", "memoryManager",
                "memoryPool", "connection", "connections", "load", "shell"}) {
            assertTrue(section, jvm.containsKey(section));
        }
        assertEquals(pid, jvm.getJSONObject("info").getString("process"));
        assertTrue(jvm.getJSONObject("runtime").containsKey("inputArguments"));
        assertFalse(jvm.getJSONArray("connections").isEmpty());
        assertTrue(jvm.getJSONObject("load").containsKey("cpu"));
        // The pid shell command's output must be exactly pid, a space, the process id and a
        // newline.
        assertEquals("pid " + pid + "\n", jvm.getJSONArray("shell").getJSONObject(0).getString("result"));

        // a process whose line holds this pid's digits does not lend its load
        Process other = new ProcessBuilder("sleep", "9" + pid).start();
        try {
            // The sleep argument is 9 followed by the pid, so pid 123 gives sleep 9123, whose
            // command line contains 123; the memory load must still come from this JVM.
            assertTrue(new JvmMonitor().getLoadData().getDoubleValue("mem") > 0);
        } finally {
            // destroy in finally removes the helper process even if the assertion fails.
            other.destroy();
        }
    }

    @Test
    public void majorGcBecomesARecord() throws Exception {
        // System.gc requests a full collection; the test expects it reported as end of major GC.
        System.gc();
        assertTrue(ClientFixture.await(CapturingSink.RECORDS, "sgm-gc|").contains("\"action\":\"end of major GC\""));
    }

    @Test
    public void reportsArePostedSigned() throws Exception {
        // The three reports go out asynchronously; the awaited lines show their sorted form
        // parameters, for instance app, maxSize and name for storage capacity.
        EventBus.publishCapacityStorage("cache", 64, 0);
        EventBus.publish(new ErrorLogEvent("db", "broken", new IllegalStateException("boom")));
        // echo's output ends in a newline, which is why the awaited result text is ok followed by
        // \n.
        ExecutionUtil.asyncExec("echo ok", result -> new ExecutionTask("echo", result).submit());
        ClientFixture.await(ClientFixture.POSTS, "/agent/capacity/storage app=ops@test-app&maxSize=64&name=cache");
        ClientFixture.await(ClientFixture.POSTS, "/agent/execution/result name=echo&result=ok\n");
        // The ErrorLogEvent is posted as an execution result named throwable whose text joins
        // source, message and exception line with newlines.
        ClientFixture.await(ClientFixture.POSTS, "/agent/execution/result name=throwable&result=db\nbroken\njava.lang.IllegalStateException: boom");
        // Every post recorded so far, from any test in this JVM, must have passed the fixture's
        // signature check.
        assertEquals(Collections.emptyList(), ClientFixture.BAD_SIGNATURES);
    }

    @Test
    public void failedPostIsRetried() {
        // The fixture answers only the first flaky post with 500, so two recorded posts mean one
        // failure and one successful retry.
        new HttpPostTask(2) {
            @Override
            protected Map<String, String[]> getParameters() {
                // No parameters means an empty body, which the fixture records as the path and a
                // trailing space.
                return null;
            }

            @Override
            protected String getUrl() {
                return "/agent/flaky";
            }
        }.run();
        assertEquals(2, Collections.frequency(ClientFixture.POSTS, "/agent/flaky "));
    }
}
