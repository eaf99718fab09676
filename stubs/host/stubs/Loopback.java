/*
 * Runs a JDK HttpServer on the loopback address, on a port the system picks, with one handler for
 * every path. The handler records the path and the request headers, then waits on hold if it is
 * set. It then passes the request to the subclass's answer and closes the exchange in a finally
 * block. sendFile answers a "bytes=" Range header with a 206 status and a Content-Range header;
 * any other request gets 200 with the whole file.
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * A small HTTP server on 127.0.0.1, on a port chosen at run time, for the stand-in servers.
 */
abstract class Loopback {
    private final HttpServer server;
    /** The paths asked, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** While set, answers wait for it (a slow network). */
    public volatile CountDownLatch hold;
    /** The headers of the last request. */
    public volatile Headers lastHeaders;

    Loopback() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", exchange -> {
            try {
                requests.add(exchange.getRequestURI().getPath());
                lastHeaders = exchange.getRequestHeaders();
                CountDownLatch wait = hold;
                if (wait != null) {
                    wait.await();
                }
                answer(exchange, exchange.getRequestURI().getPath());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** host:port */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    abstract void answer(HttpExchange exchange, String path) throws IOException;

    /** A file, or the part that a "Range: bytes=start-[end]" header asks (206). */
    static void sendFile(HttpExchange exchange, String type, byte[] file) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(exchange, 200, type, file);
            return;
        }
        String[] bounds = range.substring(6).split("-", -1);
        int start = Integer.parseInt(bounds[0]);
        int end = bounds[1].isEmpty() ? file.length - 1 : Math.min(Integer.parseInt(bounds[1]), file.length - 1);
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + file.length);
        send(exchange, 206, type, Arrays.copyOfRange(file, start, end + 1));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
