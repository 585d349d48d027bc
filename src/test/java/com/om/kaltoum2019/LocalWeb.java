/*
 * Runs an in-process HTTP server on a free localhost port and points the JVM's plain-HTTP proxy
 * properties at it. Every request is routed by its path alone to a handler from the pages map.
 * Tests register handlers through the page methods, even while requests are in flight, and must
 * close the server to stop it and restore the proxy properties.
 */
package com.om.kaltoum2019;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The test's own web server, standing for the tracks' hosts: the proxy settings point plain HTTP
 * at it, so any host's path is answered here. An unknown path gets 404.
 */
final class LocalWeb implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, HttpHandler> pages = new ConcurrentHashMap<>();

    LocalWeb() throws IOException {
        // Port 0 lets the system pick a free port; backlog 0 leaves the default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Only the path is matched, so the same path under different host names reaches the
            // same handler, and the query string is ignored.
            HttpHandler page = pages.get(exchange.getRequestURI().getPath());
            if (page != null) {
                page.handle(exchange);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        // A cached pool lets a held page block its own thread while other requests are still
        // served.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        System.setProperty("http.proxyHost", "localhost");
        // The real port is read back after start, since 0 was asked for.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /**
     * Serves body with the content type at path.
     */
    void page(String path, String contentType, byte[] body) {
        pages.put(path, exchange -> send(exchange, contentType, body));
    }

    /**
     * Serves body with the content type at path once release is counted down; asked is counted
     * down when the request arrives.
     */
    void heldPage(String path, String contentType, byte[] body, CountDownLatch asked, CountDownLatch release) {
        pages.put(path, exchange -> {
            asked.countDown();
            try {
                // The timeout result is ignored: after 10 s the body is sent anyway, so a test
                // that never releases the latch does not hold a server thread forever.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            send(exchange, contentType, body);
        });
    }

    void page(String path, HttpHandler handler) {
        pages.put(path, handler);
    }

    static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // HttpServer treats a length of 0 as chunked, so an empty body is sent chunked rather than
        // with a zero Content-Length.
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    @Override
    public void close() {
        // Cleared so that later code does not route HTTP to a server that has stopped.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
