package com.ixdelio.ytdownloader;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Serves pages and media on loopback for the tests: GET and HEAD, Range answered with 206. */
final class LoopbackServer implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    /** When set, Range is ignored and every GET gets the whole body with 200. */
    volatile boolean ignoreRange;
    /** When above 0, bodies are sent in 16 KiB pieces at about this many bytes a second. */
    volatile int bytesPerSecond;
    /** When set, the first GET up to each end byte of a path stops cleanly after half its bytes. */
    volatile boolean cutFirst;
    private final Set<String> cut = ConcurrentHashMap.newKeySet();
    /** The Range header of every GET, in the order they came. */
    final List<String> ranges = new CopyOnWriteArrayList<>();

    LoopbackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String put(String path, byte[] body) {
        bodies.put(path, body);
        return url(path);
    }

    String put(String path, String body) {
        return put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] body = bodies.get(ex.getRequestURI().getPath());
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            int from = 0, to = body.length - 1, code = 200;
            ex.getResponseHeaders().set("Accept-Ranges", ignoreRange ? "none" : "bytes");
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null && "GET".equals(ex.getRequestMethod())) ranges.add(range);
            Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
            if (!ignoreRange && m != null && m.matches()) {
                from = Integer.parseInt(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
                code = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                ex.sendResponseHeaders(code, -1);
                return;
            }
            boolean cutThis = cutFirst && to > from && cut.add(ex.getRequestURI().getPath() + " " + to);
            ex.sendResponseHeaders(code, cutThis ? 0 : to - from + 1);
            if (cutThis) to = from + (to - from) / 2;
            OutputStream out = ex.getResponseBody();
            for (int pos = from; pos <= to; pos += 16384) {
                out.write(body, pos, Math.min(16384, to - pos + 1));
                if (bytesPerSecond > 0) {
                    out.flush();
                    Thread.sleep(16384L * 1000 / bytesPerSecond);
                }
            }
        } catch (InterruptedException | IOException ignored) {
            // the client went away
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
