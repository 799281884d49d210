/*
 * Binds an HttpServer to the loopback address on the given port and starts it at once. serve adds
 * a handler per path prefix, either a custom one or a fixed status, content type and body, and
 * close stops the server.
 */
package com.talveno.urlwabil;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/** A web server on this machine for one test; port 8765 is where the sample tracks point. */
final class TestServer implements AutoCloseable {
    private final HttpServer server;

    TestServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // A cached pool lets a handler that blocks run without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    TestServer serve(String path, HttpHandler handler) {
        server.createContext(path, handler);
        return this;
    }

    TestServer serve(String path, int status, String contentType, byte[] body) {
        return serve(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A zero length here means chunked encoding, so an empty body is sent chunked.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
