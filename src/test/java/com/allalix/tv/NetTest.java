/*
 * Exercises the networking helpers and the local stream relay. It covers installing a new default
 * TLS socket factory on an old API level, sending the stored session only to the configured server
 * and clearing it on that server's 401, the byte cap in readText, and how the relay handles a
 * refused ticket and a second player. player and head are also used by SdrmTest to act as a media
 * player talking to a relay.
 */
package com.allalix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class NetTest extends AppTest {

    @Test
    public void oldDevicesAddTheTwoBundledRoots() {
        // Resetting tlsReady lets prepareTls run again here, and SDK_INT 24 sends it down the
        // old-device path.
        ReflectionHelpers.setStaticField(Net.class, "tlsReady", false);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 24);
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        Net.prepareTls(host.app);
        // Only the replacement of the default factory is checked, not which roots it carries.
        assertNotSame(before, HttpsURLConnection.getDefaultSSLSocketFactory());
    }

    @Test
    public void theSessionIsKeptClearedAndSentOnlyToTheServer() throws Exception {
        login();
        assertTrue(Net.hasSession(host.app));
        assertEquals(200, Net.call(host.app, "GET", "api/auth/session", null).code);
        String elsewhere = address.replace("127.0.0.1", "localhost") + "api/auth/session";
        assertEquals(401, Net.open(host.app, elsewhere, 5_000).getResponseCode());
        assertTrue(Net.hasSession(host.app));

        // A stale session draws a 401 from the configured server itself, and that clears it.
        host.app.getSharedPreferences("sonali_tv", 0).edit().putString("session", "stale").commit();
        assertEquals(401, Net.call(host.app, "GET", "api/auth/session", null).code);
        assertFalse(Net.hasSession(host.app));
        // A failed login exposes the server's message through error("") and stores no session.
        Net.Reply wrong = Net.call(host.app, "POST", "api/auth/login",
                new JSONObject().put("username", "viewer").put("password", "wrong"));
        assertEquals("Wrong username or password.", wrong.error(""));
        assertFalse(Net.hasSession(host.app));
    }

    @Test
    public void readTextStopsPastItsCap() throws Exception {
        // Exactly the cap of 4 bytes is read, while a fifth byte makes readText throw.
        assertEquals("abcd", Net.readText(new ByteArrayInputStream("abcd".getBytes()), 4));
        assertThrows(IOException.class, () -> Net.readText(new ByteArrayInputStream("abcde".getBytes()), 4));
    }

    @Test
    public void theRelayPassesTheUpstreamRefusalOnAndServesOnePlayer() throws Exception {
        login();
        BlockingQueue<String> failures = new ArrayBlockingQueue<>(4);
        // An unknown ticket is refused upstream with 401. The player gets a 502 from the relay,
        // and the callback receives the upstream code and message.
        StreamRelay refused = new StreamRelay(host.app, address + "api/live/raw/ch1.ts?ticket=unknown", null,
                (code, message) -> failures.add(code + " " + message));
        try (Socket player = player(refused)) {
            assertTrue(head(player, 64).startsWith("HTTP/1.0 502"));
        }
        assertEquals("401 The stream link expired.", failures.poll(5, TimeUnit.SECONDS));
        refused.close();

        // A real ticket from raw-ticket supplies the path the relay fetches.
        JSONObject ticket = Net.call(host.app, "POST", "api/live/raw-ticket",
                new JSONObject().put("id", "ch1")).json;
        StreamRelay relay = new StreamRelay(host.app, address + ticket.getString("path"), null,
                (code, message) -> failures.add(code + " " + message));
        // The relay serves one player at a time, so a second connection opened while the first is
        // served gets a 503.
        try (Socket first = player(relay); Socket second = player(relay)) {
            assertTrue(head(first, 200).startsWith("HTTP/1.0 200 OK"));
            assertTrue(head(second, 64).startsWith("HTTP/1.0 503"));
        }
        relay.close();
    }

    /** A player's request to the relay. */
    static Socket player(StreamRelay relay) throws IOException {
        // Connects to the port in the relay's localUrl and sends a bare HTTP/1.0 request, as a
        // media player would.
        Socket socket = new Socket("127.0.0.1", URI.create(relay.localUrl()).getPort());
        socket.getOutputStream().write("GET /live.ts HTTP/1.0\r\n\r\n".getBytes());
        return socket;
    }

    static String head(Socket socket, int bytes) throws IOException {
        // readNBytes waits for the count or the end of the stream, so callers ask only for enough
        // bytes to match a status line. ISO-8859-1 turns each byte into one character.
        return new String(socket.getInputStream().readNBytes(bytes), StandardCharsets.ISO_8859_1);
    }
}
