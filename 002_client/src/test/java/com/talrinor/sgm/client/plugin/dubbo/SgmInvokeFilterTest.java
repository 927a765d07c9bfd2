/*
 * Exports a Greeting provider and a direct-URL consumer over the dubbo protocol in one JVM without
 * a registry, so Dubbo itself loads the filter on both sides, and checks that a traced call yields
 * caller, consumer and provider records linked by their ids. It also checks that a method the
 * config disables is called but not traced, that greet's monitoring post happens once, and that a
 * slow provider still times out for the caller. ClientFixture.start must run before export so the
 * config is in place.
 */
package com.talrinor.sgm.client.plugin.dubbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.rpc.RpcException;
import com.talrinor.sgm.client.CapturingSink;
import com.talrinor.sgm.client.ClientFixture;
import com.talrinor.sgm.client.ProxyHandler;

import java.net.ServerSocket;

import org.junit.Test;

/** SgmInvokeFilter loaded by Dubbo itself on both sides: provider and consumer in one JVM. */
public class SgmInvokeFilterTest {

    /**
     * Prefix of the Greeting monitoring post, used to find and count those posts.
     */
    private static final String MONITORING = "/agent/monitoring app=ops@test-app&class=com.talrinor.sgm.client.plugin.dubbo.Greeting";

    @Test
    public void providerContinuesTheConsumersChain() throws Exception {
        ClientFixture.start();
        int port;
        // Borrows a free port by opening and closing a server socket; another process could take
        // it before export.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ApplicationConfig application = new ApplicationConfig("dubbo-test");
        // QoS off, so Dubbo opens no extra QoS port.
        application.setQosEnable(false);
        ProtocolConfig protocol = new ProtocolConfig("dubbo", port);
        protocol.setHost("127.0.0.1");
        ServiceConfig<Greeting> service = new ServiceConfig<Greeting>();
        service.setApplication(application);
        // NO_AVAILABLE means no registry; the consumer connects through the URL set below.
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        service.setProtocol(protocol);
        service.setInterface(Greeting.class);
        service.setRef(new Greeting() {
            public String greet(String name) {
                // late sleeps 1.5 s, past the 1 s timeout checked at the end.
                if (name.equals("late")) {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                return "hi " + name;
            }

            public String farewell(String name) {
                return "bye " + name;
            }
        });
        service.export();
        ReferenceConfig<Greeting> reference = new ReferenceConfig<Greeting>();
        reference.setApplication(application);
        reference.setInterface(Greeting.class);
        reference.setUrl("dubbo://127.0.0.1:" + port);
        // No retries, so the late call fails after a single attempt.
        reference.setRetries(0);
        try {
            Greeting greeting = reference.get();
            // An open outer call gives the Dubbo call a chain to continue.
            ProxyHandler.beforeInvoke("demo.Caller", "call()", null, null);
            assertEquals("hi bob", greeting.greet("bob"));
            ProxyHandler.afterInvoke("demo.Caller", "call()", null, null);

            String[] caller = ClientFixture.await(CapturingSink.RECORDS, ";demo.Caller;call();").split(";", -1);
            // root;parent;
            String[] consumer = ClientFixture.await(CapturingSink.RECORDS, ";" + caller[12] + ";" + caller[14] + ";").split(";", -1);
            // The consumer's fields 12 and 13 hold the caller's root and own id; the provider's
            // hold the same root and the consumer's own id, which shows the chain crossed the
            // wire.
            String[] provider = ClientFixture.await(CapturingSink.RECORDS, ";" + caller[12] + ";" + consumer[14] + ";").split(";", -1);
            assertEquals("greet(java.lang.String)", consumer[3]);
            assertEquals("greet(java.lang.String)", provider[3]);
            // Field 15 marks the side, C for consumer and S for provider; field 19 on the consumer
            // holds the provider's port.
            assertEquals("C", consumer[15]);
            assertEquals(String.valueOf(port), consumer[19]);
            assertEquals("dubbo", consumer[20]);
            assertEquals("S", provider[15]);
            assertEquals("ops@test-app", provider[17]);
            assertEquals("dubbo", provider[20]);
            assertTrue(caller[21], caller[21].startsWith("dubbo:1:"));
            String posted = ClientFixture.await(ClientFixture.POSTS, MONITORING + "&enable=true&method=greet(java.lang.String)");
            // Sorted keys put method_type and server_side last, hence endsWith.
            assertTrue(posted, posted.endsWith("&method_type=dubbo&server_side=true"));

            // a disabled method is not traced, and the call still succeeds
            assertEquals("bye bob", greeting.farewell("bob"));
            ProxyHandler.beforeInvoke("demo.Caller", "call()", null, null);
            greeting.greet("ann");
            ProxyHandler.afterInvoke("demo.Caller", "call()", null, null);
            // Waits for the second greet record before the scan for farewell records.
            ClientFixture.await(CapturingSink.RECORDS, ";hi ann;");
            for (String record : CapturingSink.RECORDS) {
                assertTrue(record, !record.contains(";farewell(java.lang.String);"));
            }
            // The second traced greet posts no monitoring again, so exactly one greet post exists.
            assertEquals(1, ClientFixture.POSTS.stream().filter(p -> p.startsWith(MONITORING) && p.contains("greet(")).count());

            // past Dubbo's 1 s timeout the caller still sees a timeout
            try {
                // Sleeping 1.5 s exceeds the 1 s timeout, so the filter must let the RpcException
                // reach the caller as a timeout.
                greeting.greet("late");
                fail();
            } catch (RpcException e) {
                assertTrue(e.toString(), e.isTimeout());
            }
        } finally {
            // Released in finally so the port and Dubbo resources go even when an assertion fails.
            reference.destroy();
            service.unexport();
        }
    }
}
