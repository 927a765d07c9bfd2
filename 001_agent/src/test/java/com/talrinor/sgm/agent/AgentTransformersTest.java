package com.talrinor.sgm.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrinor.sgm.agent.config.AgentConfig;
import com.talrinor.sgm.agent.event.CapacityStorageEvent;
import com.talrinor.sgm.agent.event.EventBus;
import com.talrinor.sgm.agent.event.EventListener;
import com.talrinor.sgm.agent.event.MonitoringEvent;
import com.talrinor.sgm.agent.transformer.AutoMonitoring;
import com.talrinor.sgm.agent.transformer.ChainExtTransformer;
import com.talrinor.sgm.agent.util.FileSeeker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AgentTransformersTest {

    private static final List<String> MONITORED = new ArrayList<String>();

    static {
        EventBus.register(MonitoringEvent.class, new EventListener<MonitoringEvent>() {
            public void process(MonitoringEvent event) {
                MONITORED.add(event.getClassName() + "." + event.getMethodName());
            }
        });
    }

    private static byte[] bytes(String className) throws Exception {
        InputStream in = AgentTransformersTest.class.getResourceAsStream("/" + className + ".class");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void autoMonitoringMatchesByNameInterfaceAndAnnotation() throws Exception {
        AutoMonitoring transformer = new AutoMonitoring();
        ClassLoader loader = getClass().getClassLoader();
        MONITORED.clear();
        for (String name : new String[] {"demo/OrderService", "demo/ApiImpl", "demo/Job", "demo/Greeter"}) {
            assertNull(transformer.transform(loader, name, null, null, bytes(name)));
        }
        assertEquals(Arrays.asList("demo.OrderService.place(java.lang.String)", "demo.ApiImpl.call()", "demo.Job.run()",
                "demo.Greeter.greet(java.lang.String)"), MONITORED);
    }

    @Test
    public void extensionFolderUnderAPathWithSpacesIsFound() throws Exception {
        Path root = Files.createTempDirectory("sgm app dir");
        Path folder = Files.createDirectories(root.resolve("META-INF/sgm/chain"));
        Files.write(folder.resolve("app.xml"), "<extensions/>".getBytes("UTF-8"));
        final List<String> found = new ArrayList<String>();
        new FileSeeker().loadFromFolder(new URLClassLoader(new URL[] {root.toUri().toURL()}, null), "META-INF/sgm/chain/",
                new FileSeeker.FileLoader() {
                    public void load(ClassLoader classLoader, URL url) {
                        found.add(url.getPath().substring(url.getPath().lastIndexOf('/') + 1));
                    }
                });
        assertEquals(Arrays.asList("app.xml"), found);
    }

    @Test
    public void delayedCapacityPublishRunsOnADaemonThread() throws Exception {
        final BlockingQueue<Boolean> daemon = new ArrayBlockingQueue<Boolean>(1);
        EventBus.register(CapacityStorageEvent.class, new EventListener<CapacityStorageEvent>() {
            public void process(CapacityStorageEvent event) {
                daemon.add(Thread.currentThread().isDaemon());
            }
        });
        EventBus.publishCapacityStorage("queue", 16, 0);
        assertTrue(daemon.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void chainExtensionRunsInsertedCode() throws Exception {
        MONITORED.clear();
        final byte[] code = new ChainExtTransformer().transform(getClass().getClassLoader(), "demo/Greeter", null, null,
                bytes("demo/Greeter"));
        assertEquals(Arrays.asList("demo.Greeter.greet(java.lang.String)"), MONITORED);
        ClassLoader fresh = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.equals("demo.Greeter")) {
                    return defineClass(name, code, 0, code.length);
                }
                return super.loadClass(name, resolve);
            }
        };
        Class<?> greeter = fresh.loadClass("demo.Greeter");
        Constructor<?> constructor = greeter.getDeclaredConstructor();
        constructor.setAccessible(true);
        demo.Fixtures.LOG.clear();
        Object instance = constructor.newInstance();
        Method greet = greeter.getDeclaredMethod("greet", String.class);
        greet.setAccessible(true);
        greet.invoke(instance, "bob");
        try {
            greet.invoke(instance, (String) null);
        } catch (InvocationTargetException expected) {
        }
        assertEquals(Arrays.asList("new", "before bob", "after hi bob", "finally", "before null", "finally"), demo.Fixtures.LOG);
    }

    @Test
    public void configChangeReachesListenersWithChangedClasses() {
        final List<String[]> changes = new ArrayList<String[]>();
        ConfigHolder holder = ConfigHolder.getInstance();
        holder.addListener(new ConfigHolder.AppConfigListener() {
            public void appConfigChanged(AgentConfig last, AgentConfig now, Collection<String> changed) {
                changes.add(new TreeSet<String>(changed).toArray(new String[0]));
            }
        });
        AgentConfig first = new AgentConfig();
        first.add("a.A", "m()");
        first.add("a.B", "n");
        holder.changeAgentConfig(first);
        AgentConfig second = new AgentConfig();
        second.add("a.A", "m()");
        second.add("a.B", "o");
        second.add("a.C", "p");
        holder.changeAgentConfig(second);
        assertArrayEquals(new String[] {"a.A", "a.B"}, changes.get(0));
        assertArrayEquals(new String[] {"a.B", "a.C"}, changes.get(1));
        assertEquals(second, holder.getConfig());
    }
}
