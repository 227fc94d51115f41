/*
 * Handles the app's HTTP traffic. Every request goes through open, which resolves relative paths
 * against the server stored in shared preferences and adds the device id and session headers.
 * Before the first request, open also installs the extra TLS roots once on older releases. call
 * sends a JSON body, picks up any session cookie from the reply, reads the capped body and wraps
 * it in a Reply. image fetches and subsamples pictures through the same open. The session value
 * and the server address live in one private preferences file, so a session stored by one reply is
 * sent with the next request.
 */
package com.allalix.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * All server traffic, so the session cookie and the TLS handling behave identically everywhere.
 *
 * <h3>TLS</h3>
 *
 * <p>Before API 25 the platform trust store may not contain the ISRG roots, so a plain
 * {@code https://} request can fail on those devices.
 *
 * <p>On those devices the two bundled ISRG roots (see {@code raw/isrg_root_x1}) are added as extra
 * trust anchors. The trust manager delegates to the system store first, so this only ever
 * <em>adds</em> trust anchors. Certificate verification stays on.
 *
 * <h3>Session</h3>
 *
 * <p>The server hands out a {@code sonali_session} cookie. {@link HttpURLConnection} keeps no
 * cookie jar, so this class keeps the value itself and sends it back on every request to the
 * configured server.
 */
final class Net {
    /**
     * Name of the private preferences file that holds both the session and the server address.
     * Every accessor goes through prefs, so they all read the same file.
     */
    private static final String PREFS = "sonali_tv";
    private static final String KEY_SESSION = "session";
    private static final String KEY_SERVER = "server";

    private Net() {
    }

    /**
     * Uses the application context, so every caller sees the same preferences whichever context it
     * passes in.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The configured server (always normalised, always ending in {@code /}). */
    static String server(Context context) {
        String saved = prefs(context).getString(KEY_SERVER, "");
        // A missing or empty saved value falls back to the built-in default, which is normalised
        // like typed input, so callers always get a scheme and a trailing slash.
        return normalise(saved.isEmpty() ? BuildConfig.DEFAULT_SERVER_URL : saved);
    }

    static void setServer(Context context, String raw) {
        // Stores the normalised form, so server() and the cookie prefix check in open later
        // compare against exactly this string.
        prefs(context).edit().putString(KEY_SERVER, normalise(raw)).apply();
    }

    /** Accepts whatever an operator types: trims, adds a missing scheme and a trailing slash. */
    static String normalise(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (!value.startsWith("http://") && !value.startsWith("https://")) {
            value = "https://" + value;
        }
        if (!value.endsWith("/")) {
            value = value + "/";
        }
        return value;
    }

    /** Per-device id sent with every request. */
    static String deviceId(Context context) {
        // ANDROID_ID can be null or empty; both cases map to the literal "unknown", so every such
        // device sends the same id.
        String android = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (android == null || android.isEmpty()) {
            android = "unknown";
        }
        // Locale.ROOT keeps the upper-casing independent of the device language, so the same
        // ANDROID_ID always gives the same header value.
        return ("TV-" + android).toUpperCase(Locale.ROOT);
    }

    static boolean hasSession(Context context) {
        // Only checks that a value is stored. Whether the server still accepts it shows up later
        // as a 401 in call, which clears it.
        return !prefs(context).getString(KEY_SESSION, "").isEmpty();
    }

    static void clearSession(Context context) {
        prefs(context).edit().remove(KEY_SESSION).apply();
    }

    /** Adds the bundled ISRG roots on older devices — see the class notes. */
    static synchronized void prepareTls(Context context) {
        // tlsReady is set before the work starts, so a failure inside the try is never retried.
        // The method is synchronized, so concurrent first requests install the socket factory at
        // most once.
        if (tlsReady) {
            return;
        }
        tlsReady = true;
        // From API 25 on, the default SSLContext is left untouched.
        if (Build.VERSION.SDK_INT >= 25) {
            return;
        }
        // Any failure while reading the roots or building the context is swallowed and leaves the
        // platform defaults in place; tlsReady stays true, so it is not attempted again.
        try {
            // An empty in-memory key store (loaded with null) that ends up holding only the two
            // bundled roots, under the aliases isrg0 and isrg1.
            KeyStore pinned = KeyStore.getInstance(KeyStore.getDefaultType());
            pinned.load(null, null);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            int[] roots = {R.raw.isrg_root_x1, R.raw.isrg_root_x2};
            for (int i = 0; i < roots.length; i++) {
                try (InputStream stream = context.getResources().openRawResource(roots[i])) {
                    pinned.setCertificateEntry("isrg" + i, factory.generateCertificate(stream));
                }
            }

            // With a null store the factory uses the platform trust store; with pinned it trusts
            // exactly the bundled roots.
            X509TrustManager system = trustManager(null);
            X509TrustManager bundled = trustManager(pinned);

            // Normal validation first; the bundled roots are only consulted when the platform
            // itself rejects the chain. The chain is still fully verified.
            X509TrustManager combined = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    system.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        system.checkServerTrusted(chain, authType);
                    } catch (CertificateException tooOldToKnow) {
                        // Reached only when the system manager rejects the chain. If the bundled
                        // roots reject it too, that exception propagates and the handshake fails.
                        bundled.checkServerTrusted(chain, authType);
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // Reports the system issuers only, not the bundled roots.
                    return system.getAcceptedIssuers();
                }
            };

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{combined}, null);
            // Replaces the process-wide default for every HttpsURLConnection created afterwards,
            // not only those made by open.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception blocked) {
            // Fall back to the platform defaults.
        }
    }

    private static X509TrustManager trustManager(KeyStore store) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new IllegalStateException("No X509 trust manager");
    }

    /**
     * Read and written only inside the synchronized prepareTls.
     */
    private static boolean tlsReady;

    /** Relative paths resolve against the configured server. */
    static HttpURLConnection open(Context context, String target, int timeoutMs) throws IOException {
        prepareTls(context);
        // Targets with an explicit http or https scheme are used unchanged; anything else is
        // appended to the normalised server, so a leading slash in target would produce a double
        // slash.
        String url = target.startsWith("http://") || target.startsWith("https://") ? target : server(context) + target;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The same value bounds both connecting and each read.
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", "SonaliTV/1.17 (Android " + Build.VERSION.RELEASE + ")");
        connection.setRequestProperty("X-Device-Id", deviceId(context));

        // Only ever send the session back to our own server — never to a third party.
        String session = prefs(context).getString(KEY_SESSION, "");
        // The cookie is attached only when the URL starts with the full configured server string.
        // Because that string always ends in a slash, a longer hostname that merely shares a
        // prefix does not match.
        if (!session.isEmpty() && url.startsWith(server(context))) {
            connection.setRequestProperty("Cookie", "sonali_session=" + session);
        }
        return connection;
    }

    /**
     * Result of call: the status code, the raw body, and that body parsed as a JSON object when it
     * is one, otherwise null.
     */
    static final class Reply {
        final int code;
        final String text;
        final JSONObject json;

        Reply(int code, String text) {
            this.code = code;
            this.text = text;
            JSONObject parsed = null;
            try {
                // An empty body or a JSON array also throws here, leaving json null.
                parsed = new JSONObject(text);
            } catch (Exception ignored) {
                // Not JSON — callers that expect JSON check for null.
            }
            this.json = parsed;
        }

        /** Best-effort human message out of any error body. */
        String error(String fallback) {
            // Reads a string "error" field. A missing field, an empty value or a non-JSON body all
            // return the fallback.
            String message = json == null ? "" : json.optString("error", "");
            return message.isEmpty() ? fallback : message;
        }
    }

    /**
     * One JSON request and its full reply. The reply body is read whole, capped at 4 MB.
     */
    static Reply call(Context context, String method, String path, JSONObject body) throws IOException {
        // Twelve-second timeouts for API calls, against eight seconds for images.
        HttpURLConnection connection = open(context, path, 12000);
        try {
            connection.setRequestMethod(method);
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // Sends the exact byte count as Content-Length instead of buffering the body; it
                // must be set before getOutputStream is called.
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(data);
                }
            }

            // Sends the request if needed and waits for the status, which must be known before
            // choosing which stream to read.
            int code = connection.getResponseCode();
            // Runs for every status, so a cookie set or cleared on an error reply still takes
            // effect.
            rememberSession(context, connection);

            // Bodies for status 400 and above come from the error stream, which may be null when
            // there is no body; that case gives empty text.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // 4 << 20 is 4,194,304 bytes; a larger body makes readText throw IOException.
            String text = in == null ? "" : readText(in, 4 << 20);
            // Runs after rememberSession, so a 401 discards even a cookie the server set on that
            // same reply.
            if (code == 401) {
                clearSession(context);
            }
            return new Reply(code, text);
        } finally {
            // In finally, so the connection is released even when writing, reading or parsing
            // throws.
            connection.disconnect();
        }
    }

    private static void rememberSession(Context context, HttpURLConnection connection) {
        // The status line is returned under a null key and is skipped. Names are compared ignoring
        // case.
        Map<String, List<String>> headers = connection.getHeaderFields();
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() == null || !"set-cookie".equalsIgnoreCase(entry.getKey())) {
                continue;
            }
            for (String cookie : entry.getValue()) {
                // Only cookies starting exactly with sonali_session= count, and the value ends at
                // the first semicolon. Example: "sonali_session=abc; Path=/" stores "abc", while
                // "sonali_session=; Max-Age=0" leaves an empty value.
                if (!cookie.startsWith("sonali_session=")) {
                    continue;
                }
                String value = cookie.substring("sonali_session=".length());
                int semicolon = value.indexOf(';');
                if (semicolon >= 0) {
                    value = value.substring(0, semicolon);
                }
                if (value.isEmpty()) {
                    // The server is clearing the cookie.
                    clearSession(context);
                } else {
                    // apply writes to disk asynchronously but updates the in-memory preferences at
                    // once, so the next open already sends the new value.
                    prefs(context).edit().putString(KEY_SESSION, value).apply();
                }
            }
        }
    }

    /** Reads at most {@code maxBytes}; throws rather than buffering an unbounded amount. */
    static String readText(InputStream in, int maxBytes) throws IOException {
        // The try-with-resources closes the caller's stream on every path, including the size
        // failure.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The check runs before each write, so a body of exactly maxBytes is accepted and
                // one byte more throws. Decoding happens only once all bytes are in, so a UTF-8
                // character split across reads stays intact.
                if (out.size() + read > maxBytes) {
                    throw new IOException("Response too large");
                }
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Downloads an image of at most 512 KB and decodes it subsampled by powers of two while both
     * edges stay at least {@code maxPixels}. The sampling happens in the options, before the
     * bitmap is allocated.
     */
    static Bitmap image(Context context, String url, int maxPixels) {
        HttpURLConnection connection = null;
        try {
            connection = open(context, url, 8000);
            // A declared length over 512 KB is refused before any reading. An unknown length is
            // reported as -1 and passes, so the loop below enforces the same cap as it reads.
            if (connection.getResponseCode() != 200 || connection.getContentLength() > 512 * 1024) {
                return null;
            }
            byte[] bytes;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (out.size() + read > 512 * 1024) {
                        return null;
                    }
                    out.write(buffer, 0, read);
                }
                bytes = out.toByteArray();
            }

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // Decodes only the dimensions, without allocating pixels. Undecodable data leaves them
            // non-positive, which is rejected next.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size while halving once more still keeps both edges at or above
            // maxPixels. Example: 1920x1080 with maxPixels 300 goes to 2 (960x540); 4 would give
            // 480x270, whose height fails, so the size stays 2.
            while (bounds.outWidth / (options.inSampleSize * 2) >= maxPixels && bounds.outHeight / (options.inSampleSize * 2) >= maxPixels) {
                options.inSampleSize *= 2;
            }
            // An OutOfMemoryError from this decode is caught together with exceptions and also
            // returns null.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (Exception | OutOfMemoryError ignored) {
            // A missing image must never crash the screen — it simply stays blank.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
