package com.taobao.loadbalance.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The test's servers on 127.0.0.1: a backend that tells what it received, and Jetty.
 */
class Servers {

    /**
     * Answers every request with its status, the header X-Backend and the body "METHOD uri\nbody",
     * and keeps the last request. A path ending in /redirect answers 302 to url()/target, one ending
     * in /relredirect 302 to /target, and one ending in /slow waits a second.
     */
    static class Backend implements HttpHandler {
        /**
         * The recording fields are volatile because HttpServer's handler thread writes them and
         * the test thread reads them after the response.
         */
        final HttpServer server;
        final int status;
        final AtomicInteger hits = new AtomicInteger();
        volatile String method;
        volatile String uri;
        volatile Headers headers;
        volatile String body;

        Backend(int status) throws IOException {
            this.status = status;
            // Port 0 lets the system pick a free port, which url() reads back; backlog 0 takes the
            // system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", this);
            server.start();
        }

        String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            hits.incrementAndGet();
            method = exchange.getRequestMethod();
            uri = exchange.getRequestURI().toString();
            headers = exchange.getRequestHeaders();
            // ISO-8859-1 maps each byte to one char, so binary bytes such as a NUL survive, and
            // body.length() equals the byte count used in Content-Length checks.
            body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
            String path = exchange.getRequestURI().getPath();
            int code = status;
            // The "/slow" path is checked first; it keeps the configured status and only delays.
            if (path.endsWith("/slow")) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            } else if (path.endsWith("redirect")) {
                exchange.getResponseHeaders().set("Location", (path.endsWith("/redirect") ? url() : "") + "/target");
                code = 302;
            }
            exchange.getResponseHeaders().set("X-Backend", "yes");
            byte[] out = (method + " " + uri + "\n" + body).getBytes(StandardCharsets.ISO_8859_1);
            // A length of -1 tells HttpServer that no body follows, as HEAD requires; otherwise
            // the exact byte count is sent.
            exchange.sendResponseHeaders(code, method.equals("HEAD") ? -1 : out.length);
            if (!method.equals("HEAD")) {
                exchange.getResponseBody().write(out);
            }
            exchange.close();
        }
    }

    static Server jetty(ServletContextHandler context) throws Exception {
        // Port 0 again; url(jetty) reads the port from the first connector.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(context);
        server.start();
        return server;
    }

    static String url(Server jetty) {
        return "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    /** What a client got: the status, the connection for its headers, and the body. */
    static class Reply {
        int status;
        HttpURLConnection connection;
        String body;
    }

    /** Sends one request, with the header pairs given, and follows no redirect. */
    static Reply call(String method, String url, String contentType, byte[] body, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so tests see a 302 and its Location themselves.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        // The header array holds name and value in turn and must have an even count.
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            connection.setRequestProperty("Content-Type", contentType);
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
        }
        Reply reply = new Reply();
        reply.connection = connection;
        reply.status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream at 400 and above, so the error stream is
        // read instead; it can be null, which gives "".
        InputStream in = reply.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        reply.body = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
        return reply;
    }

    /** The set of "k=v" pairs in a query string or form body, in any order. */
    static Set<String> pairs(String kv) {
        // Order and duplicates are lost. The set lets tests compare query or form strings whatever
        // the pair order.
        return new HashSet<String>(Arrays.asList(kv.split("&")));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until end of stream, then closes the stream.
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
