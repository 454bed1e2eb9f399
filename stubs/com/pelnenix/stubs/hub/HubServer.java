/*
 * Stand-in for the app's back end (the "hub", the server CompassUriBuilder's URLs point at), which
 * cannot be had. A small JDK HTTP server (com.sun.net.httpserver) on 127.0.0.1, on a given or a
 * free port. It holds its data (HubData) and dispatches to the endpoint groups listed in
 * HubRoutes; each group adds its handlers with route(method, pattern, handler), where a pattern
 * segment {name} matches one path segment.
 *
 * Tests: HubServer hub = new HubServer(0).start(); ... hub.baseUrl() ... hub.stop();
 * Manual run: java -cp <classes + class path> com.pelnenix.stubs.hub.HubServer [port]
 */
package com.pelnenix.stubs.hub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class HubServer {

    /** Handles one request of a route. */
    public interface Handler {
        HubResponse handle(HubRequest request) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.segments = split(pattern);
            this.handler = handler;
        }

        Map<String, String> match(String method, String[] path) {
            if (!this.method.equals(method) || path.length != segments.length) {
                return null;
            }
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < segments.length; i++) {
                String s = segments[i];
                if (s.startsWith("{") && s.endsWith("}")) {
                    params.put(s.substring(1, s.length() - 1), path[i]);
                } else if (!s.equals(path[i])) {
                    return null;
                }
            }
            return params;
        }
    }

    private final int requestedPort;
    private final HubData data = new HubData();
    private final List<Route> routes = new ArrayList<>();
    private final List<HubRoute> groups = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    /** A hub on the given port; 0 takes a free one. */
    public HubServer(int port) {
        this.requestedPort = port;
        for (HubRoute group : HubRoutes.all()) {
            groups.add(group);
            group.register(this);
        }
    }

    public HubData data() { return data; }

    /** The registered group of that class (to reach a group's own data), or null. */
    public <T extends HubRoute> T group(Class<T> type) {
        for (HubRoute g : groups) {
            if (type.isInstance(g)) {
                return type.cast(g);
            }
        }
        return null;
    }

    public synchronized void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    public synchronized HubServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/", this::dispatch);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:port/" — what the app's hub address setting is pointed at. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** An absolute URL on this hub for a path ("events/x/database" or "/events/x/database"). */
    public String url(String path) {
        return baseUrl() + (path.startsWith("/") ? path.substring(1) : path);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        HubResponse response;
        try {
            String path = exchange.getRequestURI().getRawPath();
            String[] segments = split(path);
            response = HubResponse.error(404, "no route for " + exchange.getRequestMethod() + " " + path);
            Route found = null;
            Map<String, String> params = null;
            synchronized (this) {
                for (Route r : routes) {
                    params = r.match(exchange.getRequestMethod(), segments);
                    if (params != null) {
                        found = r;
                        break;
                    }
                }
            }
            if (found != null) {
                HubRequest request = new HubRequest(exchange.getRequestMethod(), path,
                        exchange.getRequestURI().getRawQuery(), params,
                        exchange.getRequestHeaders(), readAll(exchange.getRequestBody()));
                response = found.handler.handle(request);
            }
        } catch (HubException e) {
            response = HubResponse.error(e.status, e.getMessage());
        } catch (Exception | LinkageError e) {
            response = HubResponse.error(500, String.valueOf(e));
        }
        for (Map.Entry<String, String> h : response.headers.entrySet()) {
            exchange.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        boolean noBody = response.status == 204 || response.status == 304
                || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(response.status, noBody ? -1 : response.body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response.body);
            }
        }
        exchange.close();
    }

    private static String[] split(String path) {
        String p = path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p.isEmpty() ? new String[0] : p.split("/");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Manual run: starts the hub (port from the first argument, else a free one) until killed. */
    public static void main(String[] args) throws IOException {
        HubServer hub = new HubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        System.out.println("hub stand-in listening on " + hub.baseUrl());
    }
}
