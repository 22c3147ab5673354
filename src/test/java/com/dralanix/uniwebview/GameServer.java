package com.dralanix.uniwebview;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** The game's web server on 127.0.0.1: answers each file with its path and query, and counts the requests. */
public class GameServer {
    public final AtomicInteger asked = new AtomicInteger();
    private final HttpServer server;

    public GameServer() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            // For example, url("x.png?v=1") is answered with the body "file /x.png?v=1".
            byte[] body = ("file " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public String url(String file) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file;
    }

    public void stop() {
        server.stop(0);
    }
}
