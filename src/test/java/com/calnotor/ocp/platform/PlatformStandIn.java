package com.calnotor.ocp.platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The platform stand-in (stubs/PlatformStub.java with stubs/platform-data.json) started once per test JVM, as the README starts it. */
public final class PlatformStandIn {

    private static PlatformStandIn instance;

    public final int port;
    private final List<String> calls = new CopyOnWriteArrayList<>();

    private PlatformStandIn() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "stubs/PlatformStub.java", String.valueOf(port), "stubs/platform-data.json")
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        CountDownLatch ready = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    if (line.startsWith("READY")) ready.countDown();
                    if (line.startsWith("CALL ")) calls.add(line.substring(5));
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        if (!ready.await(120, TimeUnit.SECONDS)) throw new IllegalStateException("platform stand-in did not start");
    }

    public static synchronized PlatformStandIn get() {
        if (instance == null) {
            try {
                instance = new PlatformStandIn();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    /** the calls the stand-in received so far: "method ent_id=n body" */
    public List<String> calls() {
        return calls;
    }

    /** waits up to 10 s for a received call that starts with the prefix */
    public String awaitCall(String prefix) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (String c : calls) if (c.startsWith(prefix)) return c;
            Thread.sleep(100);
        }
        return null;
    }
}
