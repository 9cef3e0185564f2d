/*
 * Test-only HTTP server on the loopback interface, used by the Robolectric tests. Tests put bodies
 * into files by path and build URLs with url(). They then drive the main looper with idleUntil
 * while downloads run on the server and downloader threads.
 */
package com.facebook.m;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Serves the bodies put in {@link #files} on 127.0.0.1, with Range support, in 1 KiB chunks
 * 20 ms apart so that a download is seen running; any other path answers 404.
 */
public class LoopbackServer implements AutoCloseable {

    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    public LoopbackServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A thread per exchange, so a slow chunked body does not hold up another request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = files.get(exchange.getRequestURI().getPath());
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        int to = body.length - 1;
        if (range != null) {
            // Handles bytes=FROM-TO and bytes=FROM-; the -1 limit keeps the empty tail, so
            // bytes=2048- on a 98304-byte body gives 2048 to 98303.
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            from = Integer.parseInt(bounds[0]);
            if (!bounds[1].isEmpty()) to = Math.min(to, Integer.parseInt(bounds[1]));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        // The -1 in the 404 above means no body; here the length is the inclusive span, 96256 for
        // that range.
        exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = from; i <= to; i += 1024) {
                // The last chunk is cut to what remains: for to=1499 and i=1024 it writes 476
                // bytes.
                out.write(body, i, Math.min(1024, to + 1 - i));
                out.flush();
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away, as a cancelled download does.
        }
    }

    /**
     * Runs the main looper, moving the clock on, until the condition holds; fails after 20 s.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Robolectric's paused main looper runs only what idleFor makes due, and the
            // listener's callbacks arrive that way.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Real time for the server and download threads to move.
            Thread.sleep(10);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
