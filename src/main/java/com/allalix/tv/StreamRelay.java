/*
 * Serves one local HTTP endpoint for the player and relays an upstream stream to it, decrypting
 * through SdrmDecoder when a licence is given. The constructor binds a loopback server socket and
 * starts an accept thread. The first connection gets its own serving thread, which reads the
 * player's request, opens the upstream, answers with an HTTP/1.0 MPEG-TS response and copies the
 * body until either side ends. Any later connection is refused with 503. Failures reach the
 * listener at most once and never after close(), which tears down the server, the player socket
 * and the upstream connection from another thread.
 */
package com.allalix.tv;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * Serves one local MPEG-TS endpoint for the player: it fetches the
 * upstream stream and relays it, decrypting it first when a licence
 * is given.
 */
final class StreamRelay implements Closeable {

    /**
     * The code is the upstream HTTP status, the code carried by SdrmLicence.Refused, or 0 for
     * local and connection failures.
     */
    interface Listener { void onRelayFailed(int code, String message); }

    private final Context context;
    private final String upstreamUrl;
    private final SdrmLicence licence;
    private final Listener listener;
    private final ServerSocket server;
    /**
     * Volatile because close() sets it from another thread while the accept and copy loops read
     * it.
     */
    private volatile boolean closed;
    /**
     * Published so that close() can close the player socket and unblock a serving thread that is
     * stuck in a read or a write.
     */
    private volatile Socket client;
    private volatile HttpURLConnection upstream;
    /**
     * Set only on the accept thread, so each relay serves at most one stream.
     */
    private boolean served;
    /**
     * Guarded by the synchronized fail(), so the listener hears at most one failure.
     */
    private boolean reported;

    StreamRelay(Context context, String upstreamUrl, SdrmLicence licence, Listener listener)
            throws IOException {
        this.context = context.getApplicationContext();
        this.upstreamUrl = upstreamUrl;
        this.licence = licence;
        this.listener = listener;
        // Port 0 lets the system pick a free port, and the loopback bind keeps the endpoint
        // reachable only from this device; the backlog is 2.
        server = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
        // If no player connects within 20 seconds, accept throws SocketTimeoutException. After a
        // stream has started, that same timeout ends the accept loop silently.
        server.setSoTimeout(20000);
        // The port is already bound here, so localUrl() is valid as soon as the constructor
        // returns.
        new Thread(this::run, "sonali-relay").start();
    }

    String localUrl() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/live.ts";
    }

    private void run() {
        while (!closed) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (SocketTimeoutException e) {
                if (!served) fail(0, "The player did not start. Try again.");
                return;
            } catch (IOException e) {
                // This also covers the exception that close() triggers by closing the server
                // socket.
                return;
            }
            if (served) {
                reject(socket);
                continue;
            }
            served = true;
            client = socket;
            new Thread(() -> serve(socket), "sonali-relay-stream").start();
        }
    }

    private void serve(Socket socket) {
        HttpURLConnection connection = null;
        boolean answered = false;
        try {
            // The 10-second timeout applies to reads from the player, which bounds how long
            // readRequestHeaders can wait.
            socket.setSoTimeout(10_000);
            // The request is consumed but never inspected, so any path works; it must be read
            // before the response is written.
            readRequestHeaders(socket.getInputStream());
            connection = Net.open(context, upstreamUrl, 15_000);
            // Exposed before the blocking getResponseCode() so that close() can disconnect a hung
            // upstream.
            upstream = connection;
            int status = connection.getResponseCode();
            if (status != 200) {
                InputStream error = connection.getErrorStream();
                String message = "";
                if (error != null) {
                    try {
                        // The message is the optional "error" field of a JSON error body, read up
                        // to 4096 by Net.readText; anything else leaves it empty.
                        message = new JSONObject(Net.readText(error, 4096).trim())
                                .optString("error", "");
                    } catch (Exception ignored) { /* not JSON */ }
                }
                // The player receives its 502 before the listener is told, with the upstream
                // status as the failure code.
                writeStatus(socket, "502 Bad Gateway");
                fail(status, message);
                return;
            }
            // Keys are loaded only after the upstream has answered 200. A Refused thrown here or
            // while pumping ends up in the catch below.
            if (licence != null && !licence.hasKeys()) licence.load();
            OutputStream response = socket.getOutputStream();
            // There is no Content-Length, so the player sees the end of the body when the socket
            // is closed in the finally block.
            response.write(("HTTP/1.0 200 OK\r\n" +
                    "Content-Type: video/mp2t\r\n" +
                    "Cache-Control: no-store\r\n" +
                    "Connection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            answered = true;
            byte[] chunk = new byte[64 * 1024];
            try (InputStream in = connection.getInputStream()) {
                if (licence == null) {
                    int n;
                    while (!closed && (n = in.read(chunk)) != -1) response.write(chunk, 0, n);
                } else {
                    // The decoder reads from the upstream and writes to the player itself; its
                    // position callback is ignored.
                    new SdrmDecoder(licence).pump(in, response, position -> { });
                }
            }
            // A cleanly closed upstream is also a stream end.
            if (!closed) fail(0, "The live stream stopped.");
        } catch (SdrmLicence.Refused e) {
            // A refusal while pumping comes after the 200 header, so no second status is sent.
            if (!answered) writeStatus(socket, "502 Bad Gateway");
            fail(e.code, e.getMessage());
        } catch (Exception e) {
            // An SSLException gets a hint about the device clock, and every other error gets a
            // generic message. Errors raised after close() are not reported.
            if (!closed) fail(0, e instanceof SSLException
                    ? "Secure connection failed. Check the TV's date and time."
                    : "The connection to the server was lost.");
        } finally {
            if (connection != null) connection.disconnect();
            closeQuietly(socket);
        }
    }

    private static void readRequestHeaders(InputStream in) throws IOException {
        int window = 0;
        int n;
        int total = 0;
        while ((n = in.read()) != -1) {
            total++;
            if (total > 16_384) throw new IOException("Request too large");
            // Keeps the last four bytes read: "\r\n\r\n" makes the window 0x0d0a0d0a, and a bare
            // "\n\n" leaves 0x0a0a in its low 16 bits. More than 16384 bytes without either ending
            // throws.
            window = (window << 8) | (n & 0xff);
            if (window == 0x0d0a0d0a || (window & 0xffff) == 0x0a0a) return;
        }
        // The player hung up before finishing its headers.
        throw new IOException("The player closed the connection.");
    }

    private static void writeStatus(Socket socket, String status) {
        try {
            socket.getOutputStream().write(("HTTP/1.0 " + status + "\r\n" +
                    "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        } catch (IOException ignored) { /* player already gone */ }
    }

    private static void reject(Socket socket) {
        writeStatus(socket, "503 Service Unavailable");
        closeQuietly(socket);
    }

    /**
     * Synchronized because both the accept thread and the serving thread call it.
     */
    private synchronized void fail(int code, String message) {
        if (reported || closed) return;
        reported = true;
        listener.onRelayFailed(code, message);
    }

    @Override
    public void close() {
        closed = true;
        closeQuietly(server);
        Socket socket = client;
        if (socket != null) closeQuietly(socket);
        HttpURLConnection connection = upstream;
        // Disconnecting runs on its own thread so that close() does not wait on it.
        if (connection != null) new Thread(connection::disconnect, "sonali-relay-close").start();
    }

    private static void closeQuietly(Closeable closeable) {
        try { closeable.close(); } catch (IOException ignored) { /* best effort */ }
    }
}
