/*
 * Holds the AES keys for one channel, keyed by period number in a sorted map trimmed to the eight
 * highest periods. load sends this device's public key through the supplied Fetcher, checks the
 * reply's scheme and channel, and unwraps each key through DeviceKeys.decrypt before merging it
 * in. key and prefetch call load again when a period is missing. The map is guarded by this
 * object's monitor, and the fingerprint settings are volatile fields that load writes for other
 * threads to read.
 */
package com.allalix.tv;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.io.IOException;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches channel keys wrapped for this device's key pair and caches the newest eight periods.
 *
 * <p>The next period is prefetched in the background so a boundary does not stall the decoder.
 * A period without a key simply has no entry: the decoder rejects those frames.
 */
final class SdrmLicence {
    interface Fetcher {
        JSONObject fetch(JSONObject body) throws Exception;
    }

    /** The server refused the licence. */
    static final class Refused extends IOException {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Context context;
    private final String channelId;
    private final Fetcher fetcher;
    /**
     * Sorted by period, so firstKey is the oldest and lastKey the newest period held; accessed
     * only under synchronized(this).
     */
    private final TreeMap<Integer, byte[]> keys = new TreeMap<>();

    /**
     * Set only under the monitor and cleared by the prefetch thread, so at most one background
     * prefetch runs at a time.
     */
    private volatile boolean prefetching;

    /** Optional user fingerprint; empty until the server supplies one. */
    volatile String fingerprintText = "";
    volatile int fingerprintEverySeconds = 600;
    volatile int fingerprintShowSeconds = 8;

    SdrmLicence(Context context, String channelId, Fetcher fetcher) {
        // Keeps the application context, so a long-lived licence does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.channelId = channelId;
        this.fetcher = fetcher;
    }

    /** Requests the keys for this channel and stores them. */
    void load() throws Exception {
        DeviceKeys device = DeviceKeys.get(context);
        JSONObject request = new JSONObject()
                .put("channelId", channelId)
                .put("publicKey", Base64.encodeToString(device.publicKey.getEncoded(), Base64.NO_WRAP))
                .put("padding", device.padding)
                .put("appVersion", "1.17")
                .put("model", (Build.MANUFACTURER + " " + Build.MODEL).trim());

        JSONObject reply = fetcher.fetch(request);
        // optString returns empty for a missing field, so a reply without a scheme or channel also
        // fails this check.
        if (!"sdrm1".equals(reply.optString("scheme")) || !channelId.equals(reply.optString("channelId"))) {
            throw new IOException("The server sent an unexpected licence.");
        }

        JSONArray received = reply.getJSONArray("keys");
        TreeMap<Integer, byte[]> fresh = new TreeMap<>();
        for (int i = 0; i < received.length(); i++) {
            JSONObject entry = received.getJSONObject(i);
            // Each key must unwrap to 16 bytes. One bad entry aborts the whole load before
            // anything is merged, because fresh is added to keys only afterwards.
            byte[] key = device.decrypt(Base64.decode(entry.getString("key"), Base64.DEFAULT));
            if (key.length != 16) {
                throw new IOException("The server sent an invalid key.");
            }
            fresh.put(entry.getInt("period"), key);
        }
        synchronized (this) {
            // Overwrites periods already held. Example: holding periods 1..8 and receiving 9 and
            // 10 leaves 3..10.
            keys.putAll(fresh);
            // Keep only the newest eight periods.
            while (keys.size() > 8) {
                keys.remove(keys.firstKey());
            }
        }

        JSONObject print = reply.optJSONObject("fingerprint");
        if (print != null) {
            fingerprintText = print.optString("text", "");
            // The interval is at least 30 seconds and the display time between 2 and 60; missing
            // fields fall back to 600 and 8.
            fingerprintEverySeconds = Math.max(30, print.optInt("everySeconds", 600));
            fingerprintShowSeconds = Math.max(2, Math.min(60, print.optInt("showSeconds", 8)));
        }
    }

    /** Returns the key for {@code period}, loading it on demand. Null outside what was granted. */
    byte[] key(int period) throws Exception {
        synchronized (this) {
            byte[] cached = keys.get(period);
            if (cached != null) {
                return cached;
            }
            // Example: with keys up to period 10, periods 11 and 12 trigger a load, 13 returns
            // null, and any uncached period up to 10 returns null, since it was trimmed or never
            // granted.
            if (keys.isEmpty()) {
                // Nothing granted yet: fall through and load.
            } else if (period <= keys.lastKey() || period > keys.lastKey() + 2) {
                // Outside the window: only the two periods after the newest key are loaded on demand.
                return null;
            }
        }
        // Runs outside the lock, so network traffic does not block hasKeys or other lookups.
        // Failures propagate through the decoder out of pump.
        load();
        synchronized (this) {
            // Still null when the server did not grant this period.
            return keys.get(period);
        }
    }

    /** True once any key was granted. */
    synchronized boolean hasKeys() {
        return !keys.isEmpty();
    }

    /** Fetches the next period in the background so a boundary never stalls the stream. */
    void prefetch(int period) {
        synchronized (this) {
            // Checking and setting under the lock means two frames cannot both start a thread.
            if (prefetching || keys.containsKey(period + 1)) {
                return;
            }
            prefetching = true;
        }
        new Thread(() -> {
            try {
                load();
            } catch (Exception ignored) {
                // Best effort — the on-demand key() call will surface a real failure.
            } finally {
                // Cleared in finally, so a failed load still allows a later prefetch.
                prefetching = false;
            }
        }, "sonali-drm-prefetch").start();
    }
}
