/*
 * Stand-in for the nine news sites, which can't be reached here: a small HTTP server on 127.0.0.1
 * that answers each request with the feed file it keeps for the requested URL, and 404 for a URL
 * it has none for. The JVM's http.proxyHost and http.proxyPort point at it, so the lists keep
 * their own URLs. Compiled for the tests and the start only.
 */
package com.dorlavan.android.feedtech.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

public class FeedSiteServer {

    /** The sample feeds, and index.txt, which gives each feed URL its file. */
    public static final Path FEEDS = Paths.get("stubs/feed-sites/feeds");

    private final Map<String, byte[]> feeds = new ConcurrentHashMap<>();
    private final List<String> requested = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private volatile CountDownLatch held = new CountDownLatch(0);

    public FeedSiteServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** Points the JVM's HTTP proxy at this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Serves the sample feeds again, as index.txt gives them, and forgets the requests seen. */
    public void reset() throws IOException {
        release();
        feeds.clear();
        requested.clear();
        for (String line : Files.readAllLines(FEEDS.resolve("index.txt"))) {
            String[] urlAndFile = line.trim().split("\\s+");
            if (urlAndFile.length == 2 && !line.startsWith("#")) {
                feeds.put(urlAndFile[0], Files.readAllBytes(FEEDS.resolve(urlAndFile[1])));
            }
        }
    }

    /** Serves body for url from now on; null makes url answer 404. */
    public void put(String url, byte[] body) {
        if (body == null) {
            feeds.remove(url);
        } else {
            feeds.put(url, body);
        }
    }

    /** Keeps every answer back until release, so that a test sees what shows while a load runs. */
    public void hold() {
        held = new CountDownLatch(1);
    }

    public void release() {
        held.countDown();
    }

    /** The URLs requested since the last reset, in order. */
    public List<String> requested() {
        return requested;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String url = exchange.getRequestURI().toString();
        requested.add(url);
        try {
            held.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        byte[] body = feeds.get(url);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
