/*
 * Stand-in for the operator's server, which can't be had here: plain HTTP on 127.0.0.1 with only
 * the endpoints that the app calls, each working from the data files in stubs/server/data (users,
 * channels, catalog, library, overlay, watermark, logos) and from the update APK that the build
 * packages into target/updates. Its licence endpoint stands in for a licence server and always
 * refuses. Start it alone with the README's command, or in-process with start(0).
 */
package com.allalix.tv.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer {

    private static final long TICKET_MS = 60_000;
    private static final int PACKET = 188;

    private final File data;
    private final File updates;
    private final SecureRandom random = new SecureRandom();
    /** Session token to user name. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Ticket to "channel id|expiry millis". */
    private final Map<String, String> tickets = new ConcurrentHashMap<>();
    /** User name to library document, seeded from library.json. */
    private final Map<String, JSONObject> libraries = new ConcurrentHashMap<>();
    private HttpServer server;
    private volatile boolean running;

    public StandInServer(File data, File updates) {
        this.data = data;
        this.updates = updates;
    }

    /** The server with the project's data files, run from the project folder. */
    public static StandInServer fromProject() {
        return new StandInServer(new File("stubs/server/data"), new File("target/updates"));
    }

    public static void main(String[] args) throws Exception {
        int port = fromProject().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/");
    }

    /** Starts on the loopback port given (0 for any free one) and returns the port. */
    public int start(int port) throws Exception {
        JSONObject seed = json("library.json");
        for (Iterator<String> users = seed.keys(); users.hasNext(); ) {
            String user = users.next();
            libraries.put(user, seed.getJSONObject(user));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 16);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                route(exchange);
            } catch (Exception e) {
                sendBytes(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        running = true;
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        running = false;
        server.stop(0);
    }

    private void route(HttpExchange x) throws Exception {
        String method = x.getRequestMethod();
        String path = x.getRequestURI().getPath();
        String user = user(x);
        Matcher m;
        if (path.equals("/api/auth/login") && method.equals("POST")) {
            login(x);
        } else if (path.equals("/api/auth/session")) {
            if (user == null) unauthorised(x);
            else send(x, 200, new JSONObject().put("authenticated", true).put("assetBase", ""));
        } else if (path.equals("/api/channels")) {
            if (user == null) unauthorised(x);
            else sendBytes(x, 200, "application/json", read("channels.json"));
        } else if (path.equals("/api/channels/version")) {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(read("channels.json"));
            sha.update(read("channel-catalog.json"));
            send(x, 200, new JSONObject().put("version", hex(sha.digest())));
        } else if (path.equals("/channel-catalog.json")) {
            sendBytes(x, 200, "application/json", read("channel-catalog.json"));
        } else if ((m = Pattern.compile("/channel-logos/([a-z0-9]+\\.png)").matcher(path)).matches()) {
            sendFile(x, new File(data, "channel-logos/" + m.group(1)), "image/png");
        } else if (path.equals("/api/user/library")) {
            library(x, user);
        } else if (path.equals("/api/live/raw-ticket") && method.equals("POST")) {
            ticket(x, user);
        } else if ((m = Pattern.compile("/api/live/raw/(ch[0-9]+)\\.ts").matcher(path)).matches()) {
            stream(x, m.group(1));
        } else if (path.equals("/api/drm/license") && method.equals("POST")) {
            send(x, 403, new JSONObject().put("error",
                    "Protected channels are not licensed for this device."));
        } else if (path.equals("/api/drm/overlay")) {
            overlay(x, user);
        } else if (path.equals("/api/watermark")) {
            sendBytes(x, 200, "application/json", read("watermark.json"));
        } else if (path.equals("/watermark.png")) {
            sendFile(x, new File(data, "watermark.png"), "image/png");
        } else if (path.equals("/updates/tv-latest.json")) {
            feed(x);
        } else if ((m = Pattern.compile("/updates/([A-Za-z0-9._-]+\\.apk)").matcher(path)).matches()) {
            sendFile(x, new File(updates, m.group(1)), "application/vnd.android.package-archive");
        } else {
            send(x, 404, new JSONObject().put("error", "Not found."));
        }
    }

    private void login(HttpExchange x) throws Exception {
        JSONObject body = body(x);
        JSONArray users = new JSONArray(new String(read("users.json"), StandardCharsets.UTF_8));
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("username").equals(body.optString("username"))
                    && u.getString("password").equals(body.optString("password"))) {
                String token = token(32);
                sessions.put(token, u.getString("username"));
                x.getResponseHeaders().add("Set-Cookie", "sonali_session=" + token + "; Path=/");
                send(x, 200, new JSONObject().put("username", u.getString("username")));
                return;
            }
        }
        send(x, 401, new JSONObject().put("error", "Wrong username or password."));
    }

    private void library(HttpExchange x, String user) throws Exception {
        if (user == null) {
            unauthorised(x);
            return;
        }
        JSONObject doc = libraries.get(user);
        if (doc == null) {
            doc = new JSONObject().put("hasLibrary", false).put("savedChannels", new JSONArray())
                    .put("savedTitles", new JSONArray()).put("watchProgress", new JSONObject());
        }
        if (x.getRequestMethod().equals("PUT")) {
            JSONObject body = body(x);
            doc = new JSONObject().put("hasLibrary", true)
                    .put("savedChannels", body.getJSONArray("savedChannels"))
                    .put("savedTitles", body.getJSONArray("savedTitles"))
                    .put("watchProgress", body.getJSONObject("watchProgress"));
            libraries.put(user, doc);
        }
        send(x, 200, doc);
    }

    private void ticket(HttpExchange x, String user) throws Exception {
        if (user == null) {
            unauthorised(x);
            return;
        }
        JSONObject body = body(x);
        JSONObject channel = channel(body.optString("id"));
        if (channel == null || !channel.optBoolean("available", true)) {
            send(x, 403, new JSONObject().put("error", "This channel isn't part of your package."));
            return;
        }
        String ticket = token(32);
        tickets.put(ticket, channel.getString("id") + "|" + (System.currentTimeMillis() + TICKET_MS));
        JSONArray offered = body.optJSONArray("drm");
        boolean sdrm = "sdrm1".equals(channel.optString("drm"))
                && offered != null && offered.toString().contains("\"sdrm1\"");
        send(x, 200, new JSONObject()
                .put("path", "api/live/raw/" + channel.getString("id") + ".ts?ticket=" + ticket)
                .put("drm", sdrm ? "sdrm1" : ""));
    }

    /** A live MPEG-TS stream made on the fly, paced at about 376 kbit/s, until the client leaves. */
    private void stream(HttpExchange x, String channelId) throws Exception {
        String query = x.getRequestURI().getRawQuery();
        String ticket = query != null && query.startsWith("ticket=") ? query.substring(7) : "";
        String held = tickets.get(ticket);
        if (held == null || !held.startsWith(channelId + "|")
                || Long.parseLong(held.substring(held.indexOf('|') + 1)) < System.currentTimeMillis()) {
            send(x, 401, new JSONObject().put("error", "The stream link expired."));
            return;
        }
        x.getResponseHeaders().set("Content-Type", "video/mp2t");
        x.sendResponseHeaders(200, 0);
        // Each pass writes ten 188-byte packets that all carry PID 0x100, a continuity counter
        // that wraps from 15 to 0, and a payload of 0xFF bytes only. No PAT or PMT is ever sent,
        // so a player receives a steady transport stream but gets no picture from it, unlike a
        // real live channel, which carries programme tables and coded video.
        byte[] burst = new byte[PACKET * 10];
        int counter = 0;
        try (OutputStream out = x.getResponseBody()) {
            while (running) {
                for (int at = 0; at < burst.length; at += PACKET) {
                    burst[at] = 0x47;
                    burst[at + 1] = 0x01; // PID 0x100
                    burst[at + 2] = 0x00;
                    burst[at + 3] = (byte) (0x10 | counter); // payload only, continuity counter
                    counter = (counter + 1) & 0x0F;
                    for (int i = 4; i < PACKET; i++) burst[at + i] = (byte) 0xFF;
                }
                out.write(burst);
                out.flush();
                Thread.sleep(40);
            }
        } catch (IOException clientLeft) {
            // The player or relay closed the connection.
        }
    }

    private void overlay(HttpExchange x, String user) throws Exception {
        if (user == null) {
            unauthorised(x);
            return;
        }
        JSONObject policy = json("overlay.json");
        String device = x.getRequestHeaders().getFirst("X-Device-Id");
        policy.getJSONObject("fingerprint").put("text", user + " · " + (device == null ? "unknown" : device));
        policy.put("serverTime", System.currentTimeMillis());
        send(x, 200, policy);
    }

    /** The feed of the update APK in the updates folder, read from the file itself. */
    private void feed(HttpExchange x) throws Exception {
        File[] apks = updates.listFiles((dir, name) -> name.endsWith(".apk"));
        if (apks == null || apks.length == 0) {
            send(x, 404, new JSONObject().put("error", "No update."));
            return;
        }
        File apk = apks[0];
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).start();
        String badging;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(aapt.getInputStream(),
                StandardCharsets.UTF_8))) {
            badging = in.readLine();
        }
        Matcher m = Pattern.compile("package: name='([^']+)' versionCode='(\\d+)' versionName='([^']*)'.*")
                .matcher(badging == null ? "" : badging);
        if (!m.matches()) throw new IOException("Unreadable update " + apk.getName());
        byte[] bytes = Files.readAllBytes(apk.toPath());
        JSONObject universal = new JSONObject().put("apk", "updates/" + apk.getName())
                .put("bytes", bytes.length)
                .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(bytes)));
        send(x, 200, new JSONObject().put("packageName", m.group(1))
                .put("versionCode", Integer.parseInt(m.group(2))).put("versionName", m.group(3))
                .put("apks", new JSONObject().put("universal", universal)));
    }

    private JSONObject channel(String id) throws Exception {
        JSONArray channels = new JSONArray(new String(read("channels.json"), StandardCharsets.UTF_8));
        for (int i = 0; i < channels.length(); i++) {
            if (channels.getJSONObject(i).getString("id").equals(id)) return channels.getJSONObject(i);
        }
        return null;
    }

    private String user(HttpExchange x) {
        String cookies = x.getRequestHeaders().getFirst("Cookie");
        if (cookies == null) return null;
        for (String cookie : cookies.split(";")) {
            String c = cookie.trim();
            if (c.startsWith("sonali_session=")) return sessions.get(c.substring(15));
        }
        return null;
    }

    private String token(int bytes) {
        byte[] raw = new byte[bytes];
        random.nextBytes(raw);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
    }

    private byte[] read(String name) throws IOException {
        return Files.readAllBytes(new File(data, name).toPath());
    }

    private JSONObject json(String name) throws Exception {
        return new JSONObject(new String(read(name), StandardCharsets.UTF_8));
    }

    private static JSONObject body(HttpExchange x) throws Exception {
        return new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void unauthorised(HttpExchange x) throws Exception {
        send(x, 401, new JSONObject().put("error", "Please sign in."));
    }

    private static void send(HttpExchange x, int code, JSONObject json) throws Exception {
        sendBytes(x, code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendFile(HttpExchange x, File file, String type) throws Exception {
        if (file.isFile()) sendBytes(x, 200, type, Files.readAllBytes(file.toPath()));
        else send(x, 404, new JSONObject().put("error", "Not found."));
    }

    private static void sendBytes(HttpExchange x, int code, String type, byte[] bytes) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }
}
