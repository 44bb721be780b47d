package com.lanmetra.testing;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs stubs/server/ContentServer.java on a free loopback port for the whole test JVM, points the app's
 * API base URL at it (system property tca.api.base_url) and keeps every line the server prints.
 */
public final class ContentServerProcess {
    /**
     * One server for the whole JVM, shared by every test class that calls start().
     */
    private static ContentServerProcess running;

    public final String baseUrl;
    private final Process process;
    private final List<String> lines = new ArrayList<>();

    private ContentServerProcess(int port) throws Exception {
        baseUrl = "http://127.0.0.1:" + port + "/";
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Runs the server with the JDK's own launcher in single-file source mode; both paths are
        // relative to the working directory. Merging stderr puts server errors in lines too.
        process = new ProcessBuilder(java, "stubs/server/ContentServer.java", String.valueOf(port), "stubs/server/content")
                .redirectErrorStream(true).start();
        CountDownLatch started = new CountDownLatch(1);
        // Keeps draining the server's output for its whole life, so the server never blocks on a
        // full pipe and output() sees every line.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                    }
                    // The constructor returns only after this line arrives, or fails after 60 s.
                    if (line.startsWith("ContentServer on")) started.countDown();
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so an idle reader never keeps the JVM from exiting.
        reader.setDaemon(true);
        reader.start();
        if (!started.await(60, TimeUnit.SECONDS)) throw new IllegalStateException("content server did not start");
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
    }

    /** Starts the server once per JVM; the app reads the base URL on its first API call. */
    public static synchronized ContentServerProcess start() throws Exception {
        if (running == null) {
            int port;
            // Binding port 0 picks a free port; the socket is closed before the server binds that
            // port itself.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            running = new ContentServerProcess(port);
        }
        // Set on every call, including calls that find the server already running.
        System.setProperty("tca.api.base_url", running.baseUrl);
        return running;
    }

    /** Everything the server has printed so far (requests, their headers, upload bodies). */
    public String output() {
        // The reader thread appends under the same lock.
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }
}
