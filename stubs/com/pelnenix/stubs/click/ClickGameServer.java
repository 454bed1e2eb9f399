/*
 * Stand-in for the photo challenge game's server (the "click" game, the host the app's string
 * cc_click names), which cannot be had. A small JDK HTTPS server (com.sun.net.httpserver) on this
 * machine's loopback address at a given or a free port, with the key of the keystore named by the
 * standard javax.net.ssl.keyStore / keyStorePassword properties (the build makes a self-signed one
 * for "localhost" and has the test JVM trust it). Players are the hub's users (by access token):
 *   GET  /<game>?app_view=true&access_token=...   the game page: its challenges, each a link
 *        nx://camera/click/submit-challenge?challenge_name&challenge_code&challenge_points&game_short_name
 *        the app opens, the player's submissions, and the Client object the app calls
 *        (submissionPending, submissionSent, submissionFailed)
 *   POST /submissions/reserve    {access_token, challenge_code, game_short_name}: a submission, with
 *        the upload form (multipart POST /submissions/<id>/upload, image under "file") and the
 *        finish form (PUT /submissions/<id>/finish, params.image_key)
 *   GET  /submissions/<id>/image the uploaded photo
 * Form targets use the host the request came to. Manual run:
 *   java -Djavax.net.ssl.keyStore=target/click-game.p12 -Djavax.net.ssl.keyStorePassword=changeit \
 *        -cp <classes + class path> com.pelnenix.stubs.click.ClickGameServer [port]
 */
package com.pelnenix.stubs.click;

import com.pelnenix.stubs.hub.HubData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ClickGameServer {

    private final int requestedPort;
    private final HubData players;
    /** game short name → {name, challenges: [{code, name, points}]} */
    private final Map<String, JSONObject> games = new LinkedHashMap<>();
    /** submission id → {id, user_oid, game_short_name, challenge_code, image_key, status: reserved|uploaded|submitted} */
    private final Map<String, JSONObject> submissions = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new LinkedHashMap<>();
    private HttpsServer server;
    private ExecutorService executor;

    /** A game server on the port (0: a free one) whose players are the users of the hub's data. */
    public ClickGameServer(int port, HubData players) {
        this.requestedPort = port;
        this.players = players;
        try {
            addGame("summit", "Summit photo hunt", new JSONArray()
                    .put(new JSONObject().put("code", "keynote-selfie").put("name", "Selfie at the keynote").put("points", 25))
                    .put(new JSONObject().put("code", "booth-team").put("name", "A team at its booth").put("points", 40)));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void addGame(String shortName, String name, JSONArray challenges) throws org.json.JSONException {
        games.put(shortName, new JSONObject().put("name", name).put("challenges", challenges));
    }

    public synchronized ClickGameServer start() throws Exception {
        KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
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

    /** The submissions made so far (copies), in order. */
    public synchronized List<JSONObject> submissions() throws org.json.JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject s : submissions.values()) {
            list.add(new JSONObject(s.toString()));
        }
        return list;
    }

    /** The photo uploaded for a submission, or null. */
    public synchronized byte[] image(String submissionId) {
        return images.get(submissionId);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            String method = exchange.getRequestMethod();
            byte[] request = readAll(exchange.getRequestBody());
            Object answer;
            if (path.length == 2 && path[0].equals("submissions") && path[1].equals("reserve") && method.equals("POST")) {
                answer = reserve(exchange, new JSONObject(new String(request, StandardCharsets.UTF_8)));
            } else if (path.length == 3 && path[0].equals("submissions") && path[2].equals("upload") && method.equals("POST")) {
                answer = upload(path[1], exchange.getRequestHeaders().getFirst("Content-Type"), request);
            } else if (path.length == 3 && path[0].equals("submissions") && path[2].equals("finish") && method.equals("PUT")) {
                answer = finish(path[1], new JSONObject(new String(request, StandardCharsets.UTF_8)));
            } else if (path.length == 3 && path[0].equals("submissions") && path[2].equals("image") && method.equals("GET")) {
                answer = image(path[1]);
                type = "image/jpeg";
                if (answer == null) {
                    throw new Failure(404, "no photo for " + path[1]);
                }
            } else if (path.length == 1 && method.equals("GET")) {
                answer = page(path[0], query(exchange.getRequestURI().getRawQuery()));
                type = "text/html; charset=utf-8";
            } else {
                throw new Failure(404, "no route for " + method + " " + exchange.getRequestURI().getPath());
            }
            body = answer instanceof byte[] ? (byte[]) answer : String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
        } catch (Failure e) {
            status = e.status;
            body = ("{\"error\":" + JSONObject.quote(e.getMessage()) + ",\"status\":" + status + "}").getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        } catch (Exception e) {
            status = e instanceof org.json.JSONException ? 400 : 500;
            body = ("{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    private JSONObject player(String accessToken) throws Failure {
        JSONObject user = players.userForToken(accessToken);
        if (user == null) {
            throw new Failure(401, "sign in to play");
        }
        return user;
    }

    private synchronized JSONObject game(String shortName) throws Failure {
        JSONObject game = games.get(shortName);
        if (game == null) {
            throw new Failure(404, "no game " + shortName);
        }
        return game;
    }

    private static JSONObject challenge(JSONObject game, String code) throws Exception {
        JSONArray challenges = game.getJSONArray("challenges");
        for (int i = 0; i < challenges.length(); i++) {
            if (challenges.getJSONObject(i).getString("code").equals(code)) {
                return challenges.getJSONObject(i);
            }
        }
        throw new Failure(404, "no challenge " + code);
    }

    /** The game page; app_view=true leaves out the web site's header (the app shows its own). */
    private String page(String shortName, Map<String, String> query) throws Exception {
        JSONObject user = player(query.get("access_token"));
        JSONObject game = game(shortName);
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(game.getString("name"))).append("</title><script>\n")
                .append("var Client = {\n")
                .append("  show: function (code, text) { document.getElementById('state-' + code).textContent = text; },\n")
                .append("  submissionPending: function (code) { Client.show(code, 'Sending...'); },\n")
                .append("  submissionSent: function (imageKey, code) { Client.show(code, 'Submitted'); },\n")
                .append("  submissionFailed: function (code) { Client.show(code, 'Not sent, please try again'); }\n")
                .append("};\n</script></head><body>");
        if (!"true".equals(query.get("app_view"))) {
            html.append("<header><a href=\"/\">Photo challenge</a></header>");
        }
        html.append("<h1>").append(escape(game.getString("name"))).append("</h1><p id=\"player\">")
                .append(escape(user.optString("first_name") + " " + user.optString("last_name"))).append("</p><ul>");
        JSONArray challenges = game.getJSONArray("challenges");
        for (int i = 0; i < challenges.length(); i++) {
            JSONObject c = challenges.getJSONObject(i);
            String link = "nx://camera/click/submit-challenge?challenge_name=" + encode(c.getString("name"))
                    + "&challenge_code=" + encode(c.getString("code")) + "&challenge_points=" + c.getInt("points")
                    + "&game_short_name=" + encode(shortName);
            html.append("<li><a class=\"challenge\" href=\"").append(escape(link)).append("\">").append(escape(c.getString("name")))
                    .append("</a> +").append(c.getInt("points")).append(" <span id=\"state-").append(escape(c.getString("code"))).append("\">")
                    .append(submitted(user.getString("oid"), shortName, c.getString("code")) ? "Submitted" : "").append("</span></li>");
        }
        return html.append("</ul></body></html>").toString();
    }

    private synchronized boolean submitted(String userOid, String game, String code) {
        for (JSONObject s : submissions.values()) {
            if (s.optString("user_oid").equals(userOid) && s.optString("game_short_name").equals(game)
                    && s.optString("challenge_code").equals(code) && s.optString("status").equals("submitted")) {
                return true;
            }
        }
        return false;
    }

    private JSONObject reserve(HttpExchange exchange, JSONObject body) throws Exception {
        JSONObject user = player(body.optString("access_token", null));
        challenge(game(body.optString("game_short_name")), body.optString("challenge_code"));
        String id = "sub-" + UUID.randomUUID();
        String key = "click/" + id + ".jpg";
        synchronized (this) {
            submissions.put(id, new JSONObject().put("id", id).put("user_oid", user.getString("oid"))
                    .put("game_short_name", body.getString("game_short_name")).put("challenge_code", body.getString("challenge_code"))
                    .put("image_key", key).put("status", "reserved"));
        }
        String base = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/submissions/" + id;
        return new JSONObject().put("photo", new JSONObject().put("oid", id))
                .put("_upload_form", new JSONObject().put("target", base + "/upload").put("file_param", "file")
                        .put("params", new JSONObject().put("key", key)))
                .put("_finish_form", new JSONObject().put("target", base + "/finish")
                        .put("params", new JSONObject().put("image_key", key)));
    }

    private synchronized JSONObject upload(String id, String contentType, byte[] body) throws Exception {
        JSONObject submission = submission(id);
        byte[] file = part(contentType, body, "file");
        if (file == null || file.length == 0) {
            throw new Failure(400, "no file");
        }
        images.put(id, file);
        return submission.put("status", "uploaded");
    }

    private synchronized JSONObject finish(String id, JSONObject body) throws Exception {
        JSONObject submission = submission(id);
        if (!player(body.optString("access_token", null)).getString("oid").equals(submission.getString("user_oid"))) {
            throw new Failure(403, "not your submission");
        }
        if (!images.containsKey(id)) {
            throw new Failure(409, "nothing uploaded for " + id);
        }
        return new JSONObject().put("submission", submission.put("status", "submitted"));
    }

    private JSONObject submission(String id) throws Failure {
        JSONObject submission = submissions.get(id);
        if (submission == null) {
            throw new Failure(404, "no submission " + id);
        }
        return submission;
    }

    /** The content of the multipart/form-data part with that name, or null. */
    private static byte[] part(String contentType, byte[] body, String name) throws Failure {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            throw new Failure(400, "not a multipart form");
        }
        String boundary = "--" + contentType.substring(at + "boundary=".length()).replace("\"", "").trim();
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        for (int start = text.indexOf(boundary); start >= 0; ) {
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + boundary, start + boundary.length());
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            if (text.substring(start, headersEnd).contains("name=\"" + name + "\"")) {
                return text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            }
            start = next + 2;
        }
        return null;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static String encode(String s) throws IOException {
        return java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Manual run: the game server (port from the first argument, else a free one) for the hub's sample users. */
    public static void main(String[] args) throws Exception {
        com.pelnenix.stubs.hub.HubServer hub = new com.pelnenix.stubs.hub.HubServer(0);
        ClickGameServer game = new ClickGameServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, hub.data()).start();
        System.out.println("click game stand-in listening on https://localhost:" + game.port() + "/");
    }
}
