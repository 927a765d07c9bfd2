package demo.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starts the console stand-in and the example the way the README does, and reads what they print.
 */
public class ExampleIT {

    /**
     * Reader threads add while the test thread streams over the list; this list type iterates over
     * a snapshot, so no ConcurrentModificationException arises.
     */
    private final List<String> lines = new CopyOnWriteArrayList<String>();

    private Process start(List<String> command) throws Exception {
        // Running in the parent folder makes the relative paths to stubs, agent jar and classes
        // resolve; stderr is merged, so agent errors land in lines too.
        final Process process = new ProcessBuilder(command).directory(new File("..")).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                // the process ended
            }
        });
        // Daemon, so a reader blocked in readLine never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        return process;
    }

    private boolean seen(String text) throws InterruptedException {
        return seen(text, "", 1);
    }

    /** Waits until {@code times} printed lines hold both {@code record} and {@code text}. */
    private boolean seen(String record, String text, int times) throws InterruptedException {
        // 600 checks 100 ms apart give up after about 60 s.
        for (int i = 0; i < 600; i++) {
            if (count(record, text) >= times) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private long count(String record, String text) {
        return lines.stream().filter(line -> line.contains(record) && line.contains(text)).count();
    }

    @Test
    public void monitoredExampleReportsToTheConsole() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = System.getProperty("java.home") + "/bin/java";
        Process console = start(Arrays.asList(java, "stubs/ConsoleStandIn.java", String.valueOf(port),
                "003_example/src/main/resources/console"));
        Process example = null;
        try {
            assertTrue(seen("console stand-in listening"));
            List<String> command = new ArrayList<String>();
            command.add(java);
            command.add("-javaagent:001_agent/target/sgm-agent-" + System.getProperty("sgm.version") + ".jar");
            command.addAll(Arrays.asList(System.getProperty("sgm.add-opens").split(" ")));
            command.addAll(Arrays.asList("-Dsgm.server.address=http://127.0.0.1:" + port, "-Dsgm.app.name=shop",
                    "-Dsgm.jvm.interval=3", "-cp", "003_example/target/classes:003_example/target/lib/*", "demo.shop.ShopApp"));
            example = start(command);
            assertTrue(seen("class demo/shop/OrderService has been"));
            assertTrue(seen("#sgm-log: sgm-log v3;shop;demo.shop.OrderService;place(java.lang.String);"));
            assertTrue(seen("#sgm-log: sgm-jvm {"));
            assertTrue(seen("POST /agent/monitoring app=shop&class=demo.shop.Inventory"));
            // the HTTP attribute set before the traced handle(int) is entered stays on its records, not after the first one only
            assertTrue(seen("#sgm-log: sgm-log v3;shop;demo.shop.ShopApp;handle(int);", ";http;", 2));
            // Counted at once, not awaited: no Inventory record may carry ;http;, even though
            // Inventory runs inside the marked handle(int).
            assertEquals(0, count("#sgm-log: sgm-log v3;shop;demo.shop.Inventory;", ";http;"));
        } finally {
            // The example stops before the console; a process still alive 10 s after destroy is
            // killed forcibly.
            for (Process process : new Process[] {example, console}) {
                if (process != null) {
                    process.destroy();
                    if (!process.waitFor(10, TimeUnit.SECONDS)) {
                        process.destroyForcibly();
                    }
                }
            }
        }
    }
}
