// Stand-in for the podcast's feed server: serves the sample feed and episode files over HTTP on 127.0.0.1.
package feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves the files of a folder by request path, with their length, on 127.0.0.1. It works as
 * the target of the JVM's http.proxyHost / http.proxyPort settings: a proxied request names an
 * absolute address such as {@code GET http://podcast.example.com/feed.xml}, and the file is found
 * by that address's path ({@code <folder>/feed.xml}). Each request is counted by its path.
 */
public class FeedServer {

    public static final String HOST = "127.0.0.1";

    private final File root;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, AtomicInteger> requestCounts = new ConcurrentHashMap<String, AtomicInteger>();
    private final AtomicInteger totalRequests = new AtomicInteger();

    /** A server for the files under root on port, or on a free port when port is 0. */
    public FeedServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(executor);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The port the server listens on. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** How many requests named path, e.g. "/feed.xml". */
    public int getRequestCount(String path) {
        AtomicInteger count = requestCounts.get(path);
        return count != null ? count.get() : 0;
    }

    /** How many requests arrived in all. */
    public int getRequestCount() {
        return totalRequests.get();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path == null || path.isEmpty()) path = "/";
            totalRequests.incrementAndGet();
            AtomicInteger count = requestCounts.get(path);
            if (count == null) {
                requestCounts.putIfAbsent(path, new AtomicInteger());
                count = requestCounts.get(path);
            }
            count.incrementAndGet();

            String method = exchange.getRequestMethod();
            File file = new File(root, path).getCanonicalFile();
            boolean inside = file.getPath().startsWith(root.getPath() + File.separator);
            if (!inside || !file.isFile()) {
                byte[] body = ("Not found: " + path + "\n").getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                exchange.sendResponseHeaders(404, body.length);
                exchange.getResponseBody().write(body);
                return;
            }
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                exchange.getResponseHeaders().set("Allow", "GET, HEAD");
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            long length = file.length();
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            if ("HEAD".equals(method)) {
                exchange.getResponseHeaders().set("Content-Length", Long.toString(length));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            // A length of 0 would mean "chunked" to HttpServer; -1 means an empty body.
            exchange.sendResponseHeaders(200, length > 0 ? length : -1);
            if (length > 0) {
                OutputStream out = exchange.getResponseBody();
                InputStream in = Files.newInputStream(file.toPath());
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".xml") || lower.endsWith(".rss")) return "application/rss+xml; charset=utf-8";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".m4a")) return "audio/mp4";
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html; charset=utf-8";
        if (lower.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    /**
     * Serves a folder until the process ends: {@code FeedServer [folder [port]]}; the folder is
     * stubs/feed/files and the port a free one unless given. Prints the address it listens on.
     */
    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "stubs/feed/files");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        FeedServer feedServer = new FeedServer(folder, port);
        feedServer.start();
        System.out.println("FeedServer serving " + feedServer.root + " on http://" + HOST + ":" + feedServer.getPort() + "/");
    }
}
