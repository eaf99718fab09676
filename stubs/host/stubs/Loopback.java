package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A small HTTP server on 127.0.0.1, on a port chosen at run time, for the stand-in servers.
 */
abstract class Loopback {
    private final HttpServer server;
    /** The paths asked, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    Loopback() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", exchange -> {
            try {
                requests.add(exchange.getRequestURI().getPath());
                answer(exchange, exchange.getRequestURI().getPath());
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** host:port */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    abstract void answer(HttpExchange exchange, String path) throws IOException;

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
