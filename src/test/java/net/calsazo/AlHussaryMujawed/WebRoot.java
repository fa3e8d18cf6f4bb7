/*
 * Serves the files under stubs/webroot, resolved from the working directory, over HTTP on the
 * loopback address at a fixed port, and url() builds addresses to it. start is synchronized and
 * runs at most once per JVM: once bound, or once another process is found serving the same files,
 * later calls return at once. When the port is busy it probes for a 200 on 7.html and uses that
 * server; otherwise it retries every 500 ms for up to 60 seconds, then throws. All server threads
 * are daemons, so the JVM can exit without a stop call.
 */
package net.calsazo.AlHussaryMujawed;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/** Serves stubs/webroot on the loopback address, port 18642, once per JVM. */
public final class WebRoot {
    public static final int PORT = 18642;
    private static HttpServer server;
    private static boolean servedElsewhere;

    private WebRoot() {
    }

    public static synchronized void start() {
        if (server != null || servedElsewhere) {
            return;
        }
        final File root = new File(System.getProperty("user.dir"), "stubs/webroot");
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                // A backlog of 0 leaves the queue length to the system default.
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
                break;
            } catch (BindException e) {
                if (isServedElsewhere()) {
                    // another process (a second test JVM, or the README's server) serves the web root
                    return;
                }
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("port " + PORT + " busy", e);
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    throw new IllegalStateException(ie);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(root, path);
            byte[] body = null;
            // Any path containing ".." gets 404, as do directories and missing files; /stream is
            // served only if stubs/webroot/stream is a file.
            if (!path.contains("..") && file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            }
            if (body == null) {
                // Length -1 sends headers only, with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", contentType(path));
                boolean head = "HEAD".equals(exchange.getRequestMethod());
                // HEAD gets the same status and content type but no body.
                exchange.sendResponseHeaders(200, head ? -1 : body.length);
                if (!head) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
            }
            exchange.close();
        });
        // The cached pool adds threads as requests arrive, all named WebRoot and all daemons.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "WebRoot");
            t.setDaemon(true);
            return t;
        }));
        // the dispatcher thread inherits daemon status from the thread that starts it
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            // Waits only until server.start returns; the dispatcher it spawned keeps running.
            starter.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isServedElsewhere() {
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url("7.html")).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            // Only a 200 counts as served elsewhere; other codes and I/O errors, including the
            // 2-second timeouts, give false.
            servedElsewhere = connection.getResponseCode() == 200;
            connection.disconnect();
        } catch (IOException e) {
            servedElsewhere = false;
        }
        return servedElsewhere;
    }

    public static String url(String path) {
        return "http://localhost:" + PORT + (path.startsWith("/") ? path : "/" + path);
    }

    private static String contentType(String path) {
        if (path.endsWith(".xml")) {
            return "application/rss+xml";
        } else if (path.endsWith(".html")) {
            return "text/html";
        } else if (path.endsWith(".wav") || path.endsWith("/stream")) {
            return "audio/wav";
        } else if (path.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        return "application/octet-stream";
    }
}
