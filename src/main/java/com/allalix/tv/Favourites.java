/*
 * Keeps favourite channel ids in a static insertion-ordered set, lazily filled from a JSON array
 * in shared preferences and replaced by the server list whenever load succeeds. has and count read
 * the set under the class lock. toggle flips an id locally and saves it at once, then on a
 * background thread, one toggle at a time, re-reads the server library, applies the same change to
 * the server's list, writes the whole document back and adopts the merged list locally. Both load
 * and a finished toggle overwrite the local set with server data, so the server's list wins once
 * it is reachable.
 */
package com.allalix.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Favourite channels, kept in the `savedChannels` field of the user library
 * document (`api/user/library`), with a local-prefs mirror so the state shows
 * even when the server is unreachable.
 *
 * The library document is written whole, so every change is a
 * read-modify-write that carries `savedTitles` and `watchProgress` back
 * alongside the updated `savedChannels`.
 */
final class Favourites {

    private static final String KEY = "favourites";
    /**
     * Shared by all callers; every access goes through the Favourites class monitor.
     */
    private static final Set<String> ids = new LinkedHashSet<>();
    /**
     * Set after the first prefs read or after load replaces the set, so stored prefs are parsed at
     * most once per process.
     */
    private static boolean readLocal;
    /**
     * Held by each toggle's background read-modify-write, so overlapping toggles take turns and
     * none writes back a list that misses another's change.
     */
    private static final ReentrantLock writing = new ReentrantLock();

    private Favourites() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("sonali_tv_browse", Context.MODE_PRIVATE);
    }

    static synchronized boolean has(Context context, String channelId) {
        readLocal(context);
        return ids.contains(channelId);
    }

    /** How many channels are favourited. */
    static synchronized int count(Context context) {
        readLocal(context);
        return ids.size();
    }

    private static void readLocal(Context context) {
        if (readLocal) return;
        readLocal = true;
        try {
            // A corrupt stored value keeps whatever was added before the failure; the flag is
            // already set, so no reread is tried.
            JSONArray arr = new JSONArray(prefs(context).getString(KEY, "[]"));
            for (int i = 0; i < arr.length(); i++) ids.add(arr.getString(i));
        } catch (Exception ignored) { }
    }

    private static void saveLocal(Context context) {
        // apply writes in the background, so saving never blocks a caller that holds the lock.
        prefs(context).edit().putString(KEY, new JSONArray(ids).toString()).apply();
    }

    /**
     * Take the account-wide list as truth when the server has a library and
     * mirror it to local prefs. A failed read leaves both untouched.
     */
    static void load(Context context) {
        try {
            Net.Reply reply = Net.call(context, "GET", "api/user/library", null);
            // A failed request, a signed-out user or an account without a library leaves the local
            // list as it is rather than emptying it.
            if (reply.code != 200 || reply.json == null
                    || !reply.json.optBoolean("hasLibrary")) return;
            JSONArray arr = reply.json.optJSONArray("savedChannels");
            synchronized (Favourites.class) {
                // Marking prefs as read stops a later readLocal from adding stale stored ids on
                // top of the server list.
                readLocal = true;
                ids.clear();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) ids.add(arr.optString(i));
                }
                saveLocal(context);
            }
        } catch (Exception ignored) {
            // Transient — keep whatever is cached.
        }
    }

    /**
     * Flip the favourite for a channel and return the new on/off state. The
     * local flip happens first; the whole library is then written back on a
     * background thread without waiting for it.
     */
    static boolean toggle(Context context, String channelId) {
        final boolean on;
        synchronized (Favourites.class) {
            readLocal(context);
            // remove returning true means the channel was a favourite, so this toggle turns it
            // off.
            if (ids.remove(channelId)) {
                on = false;
            } else {
                ids.add(channelId);
                on = true;
            }
            saveLocal(context);
        }
        // Application context so the write doesn't keep the calling screen alive.
        Context app = context.getApplicationContext();
        new Thread(() -> {
            writing.lock();
            try {
                Net.Reply reply = Net.call(app, "GET", "api/user/library", null);
                if (reply.code != 200 || reply.json == null) return;
                // LinkedHashSet keeps the server's order and drops duplicate ids.
                LinkedHashSet<String> merged = new LinkedHashSet<>();
                JSONArray arr = reply.json.optJSONArray("savedChannels");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) merged.add(arr.optString(i));
                }
                // Apply the user's choice to the server's current list rather
                // than replacing it.
                if (on) merged.add(channelId);
                else merged.remove(channelId);

                JSONArray titles = reply.json.optJSONArray("savedTitles");
                JSONObject progress = reply.json.optJSONObject("watchProgress");
                // savedTitles and watchProgress are copied back unchanged, with empty defaults
                // when absent, because the PUT replaces the whole document.
                JSONObject body = new JSONObject()
                        .put("savedTitles", titles != null ? titles : new JSONArray())
                        .put("savedChannels", new JSONArray(merged))
                        .put("watchProgress", progress != null ? progress : new JSONObject());
                Net.call(app, "PUT", "api/user/library", body);
                // The local set becomes the merged server list, which can also add or drop
                // channels changed on other devices.
                synchronized (Favourites.class) {
                    ids.clear();
                    ids.addAll(merged);
                    saveLocal(app);
                }
            } catch (Exception ignored) {
                // Offline or not signed in; the local state stays.
            } finally {
                writing.unlock();
            }
        }, "sonali-favourites").start();
        return on;
    }
}
