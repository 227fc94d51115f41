/*
 * Draws watermark text and a bottom message crawl over an activity's content view, driven by a
 * policy JSON object that a background fetch refreshes every minute. start attaches a
 * non-interactive FrameLayout holding three TextViews and posts two main-looper loops. poll
 * fetches policy off the main thread and stores it in the static latest, along with a server clock
 * offset. tick calls step once a second to hide, show and reposition stamps and to start the next
 * message. The schedule time, the shown targeted ids and the per-message run counts are static, so
 * they carry over when another instance starts; stop cancels everything and detaches the layer.
 */
package com.allalix.tv;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Watermark layer drawn over an activity's content. Three tiers:
 *
 * <ul>
 *   <li><b>Covert</b> — a near-transparent stamp of the fingerprint text at a
 *       random position.
 *   <li><b>Visible</b> — the fingerprint text shown on a schedule and for
 *       targeted fingerprints, with its own size / colour / background /
 *       opacity, at a random position.
 *   <li><b>Scrolling print</b> — messages crawling across the bottom, each at
 *       most three times unless forced.
 * </ul>
 *
 * One policy poll feeds all three; a single 1-second tick paces them.
 */
final class DrmOverlay {

    /** How the overlay fetches policy. */
    interface Fetcher { JSONObject fetch(String channelId) throws Exception; }

    /** The current channel id, passed to the policy fetch. */
    interface ChannelSource { String current(); }

    /**
     * Delay between policy fetches; each poll reschedules itself this far ahead whether or not its
     * fetch succeeds.
     */
    private static final long POLL_MS = 60_000;

    private final Activity activity;
    private final Fetcher fetcher;
    private final ChannelSource channel;
    /**
     * Main-looper handler: poll, tick, hideVisible and the applyCovert callback all run on the UI
     * thread through it, so stop can clear every one of them with a single call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private static final Random RANDOM = new Random();

    // Shared across instances so the schedule and run counts persist between
    // screens.
    private static volatile JSONObject latest;
    /**
     * Server clock minus device clock in milliseconds, set on each successful poll; adding it to
     * System.currentTimeMillis gives the server time that startAt and endAt are compared against.
     */
    private static long serverOffset;
    /**
     * Device-clock time of the next scheduled visible stamp; 0 means no instance has started yet
     * in this process.
     */
    private static long nextScheduledAt;
    /**
     * Ids of targeted fingerprints already shown, so each fires once per process even though the
     * policy is refetched every minute.
     */
    private static final Set<Integer> shownTargeted =
            new HashSet<>();
    /**
     * Message id mapped to how many times it has been scrolled; non-forced messages are skipped
     * once this reaches three.
     */
    private static final Map<Integer, Integer> messageRuns =
            new HashMap<>();

    private FrameLayout layer;
    private TextView covert;
    private TextView visible;
    private TextView ticker;
    /**
     * True while a ticker animation runs; step picks a new message only when this is false, and
     * the animation's end action clears it.
     */
    private boolean scrolling;
    /**
     * Device time at which the visible stamp should hide; step checks it every tick as well as the
     * posted hideVisible.
     */
    private long visibleUntil;
    private boolean running;

    DrmOverlay(Activity activity, Fetcher fetcher, ChannelSource channel) {
        this.activity = activity;
        this.fetcher = fetcher;
        this.channel = channel;
    }

    void start() {
        // A second start while running would attach a second layer and double the poll and tick
        // loops.
        if (running) return;
        running = true;
        attach();
        // First scheduled visible stamp shortly after the overlay first starts.
        if (nextScheduledAt == 0) {
            nextScheduledAt = System.currentTimeMillis() + 5_000;
        }
        // Posting poll before tick puts a fetch in flight first; step does nothing until latest is
        // set.
        handler.post(poll);
        handler.post(tick);
    }

    void stop() {
        running = false;
        // Passing null removes poll, tick and hideVisible together, so no loop survives stop.
        handler.removeCallbacksAndMessages(null);
        if (ticker != null) ticker.animate().cancel();
        scrolling = false;
        if (layer != null && layer.getParent() instanceof ViewGroup) {
            ((ViewGroup) layer.getParent()).removeView(layer);
        }
        // With the layer null, step, pending place and scroll callbacks all return early.
        layer = null;
    }

    // ---- Overlay layer ----------------------------------------------------

    private void attach() {
        ViewGroup root = activity.findViewById(android.R.id.content);
        layer = new FrameLayout(activity);
        // The layer takes no clicks, focus or accessibility, so taps and D-pad navigation reach
        // the content underneath.
        layer.setClickable(false);
        layer.setFocusable(false);
        layer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        covert = text(9);
        // Alpha 0x0B of 0xFF, roughly 4% opacity.
        covert.setTextColor(0x0BFFFFFF); // near-transparent white
        covert.setVisibility(View.GONE);
        // All stamps are anchored top-start, so the random translations from place are measured
        // from the layer's top-left corner.
        layer.addView(covert, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START));

        visible = text(12);
        visible.setPadding(dp(5), dp(2), dp(5), dp(2));
        visible.setShadowLayer(dp(2), 0, dp(1), 0x99000000);
        visible.setVisibility(View.GONE);
        layer.addView(visible, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START));

        ticker = text(18);
        ticker.setSingleLine(true);
        // No ellipsis plus horizontal scrolling let the single line lay out at its full text
        // width, which scroll uses as the distance to travel past the left edge.
        ticker.setEllipsize(null);
        ticker.setHorizontallyScrolling(true);
        ticker.setTextColor(Color.WHITE);
        ticker.setBackgroundColor(0xCC000000);
        ticker.setPadding(dp(12), dp(6), dp(12), dp(6));
        ticker.setVisibility(View.GONE);
        FrameLayout.LayoutParams tickerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START);
        tickerParams.bottomMargin = dp(24);
        layer.addView(ticker, tickerParams);

        root.addView(layer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Applies a policy already fetched by an earlier instance, so a new screen shows the
        // covert stamp without waiting for the next poll.
        applyCovert();
    }

    private TextView text(int sp) {
        TextView t = new TextView(activity);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setClickable(false);
        t.setFocusable(false);
        return t;
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding: at density 1.5, dp(5) is 7.5, which rounds to 8
        // rather than truncating to 7.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    // ---- 1-second tick ----------------------------------------------------

    private void step() {
        JSONObject d = latest;
        // Nothing to do before the first successful poll or after stop.
        if (d == null || layer == null) return;
        long now = System.currentTimeMillis();
        JSONObject fp = d.optJSONObject("fingerprint");

        // Hide an elapsed visible stamp.
        if (visible.getVisibility() == View.VISIBLE && now >= visibleUntil) {
            visible.setVisibility(View.GONE);
        }

        if (fp != null && !fp.optString("text").isEmpty()) {
            // Scheduled visible stamp (every 10 minutes by default).
            if (now >= nextScheduledAt) {
                // The interval is floored at 30 seconds (everySeconds 10 becomes 30, a missing
                // value 600) and counted from now, so time spent stopped yields one stamp, not a
                // burst.
                int every = Math.max(30, fp.optInt("everySeconds", 600));
                nextScheduledAt = now + every * 1000L;
                showVisible(fp, fp.optInt("showSeconds", 8));
            }
            // Targeted fingerprints not yet shown whose start time has passed.
            JSONArray fps = d.optJSONArray("fingerprints");
            // Targeted start times are server times, so device time is shifted by the last
            // measured offset.
            long serverNow = now + serverOffset;
            for (int i = 0; fps != null && i < fps.length(); i++) {
                JSONObject f = fps.optJSONObject(i);
                if (f == null || shownTargeted.contains(f.optInt("id"))) continue;
                long start = parseTime(f.optString("startAt"));
                // parseTime returns 0 for a missing or malformed startAt, so such an entry never
                // fires.
                if (start > 0 && start <= serverNow) {
                    shownTargeted.add(f.optInt("id"));
                    // A targeted entry only supplies the timing and duration; text, size, colour
                    // and opacity still come from the main fingerprint object.
                    showVisible(fp, f.optInt("showSeconds", 10));
                }
            }
        }

        // Message end times are checked in server time too; a new message starts only once the
        // current crawl has finished.
        if (!scrolling) nextMessage(d, now + serverOffset);
    }

    private void showVisible(JSONObject fp, int showSeconds) {
        // The visible stamp carries its own size/colour/opacity, independent
        // of the covert stamp.
        visible.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                Math.max(8, Math.min(24, fp.optInt("size", 12))));
        visible.setText(fp.optString("text"));
        visible.setTextColor(colour(fp.optString("color", "random"), true));
        String bg = fp.optString("background", "none");
        // "none" gives colour 0, fully transparent; any other value that isn't #RRGGBB gets a
        // random dark translucent panel.
        visible.setBackgroundColor("none".equals(bg) ? 0 : colour(bg, false));
        visible.setAlpha(Math.max(20, Math.min(100, fp.optInt("opacity", 60))) / 100f);
        visible.setVisibility(View.VISIBLE);
        // Duration is clamped to 2–120 seconds (showSeconds 8 gives 8000 ms); removing the pending
        // hide first keeps an earlier stamp's timer from cutting this one short.
        long ms = Math.max(2, Math.min(120, showSeconds)) * 1000L;
        visibleUntil = System.currentTimeMillis() + ms;
        handler.removeCallbacks(hideVisible);
        handler.postDelayed(hideVisible, ms);
        place(visible);
    }

    /**
     * Posted by showVisible as the timed hide; stop removes it with every other callback.
     */
    private final Runnable hideVisible = () -> {
        if (visible != null) visible.setVisibility(View.GONE);
    };

    private void applyCovert() {
        JSONObject d = latest;
        if (covert == null || d == null) return;
        JSONObject fp = d.optJSONObject("fingerprint");
        // covert defaults to on when the policy omits it, but empty fingerprint text always turns
        // the stamp off.
        boolean on = fp != null && fp.optBoolean("covert", true) && !fp.optString("text").isEmpty();
        covert.setText(on ? fp.optString("text") : "");
        covert.setVisibility(on ? View.VISIBLE : View.GONE);
        if (on) place(covert);
    }

    /** Drift to a fresh random position (top-left-origin translate). */
    private void place(final View v) {
        // Runs after layout so the view's size reflects its new text. The bottom 60 dp stay clear
        // for the ticker, and a view as large as the space stays at the origin because nextInt
        // needs a positive bound.
        v.post(() -> {
            if (layer == null) return;
            int maxX = Math.max(0, layer.getWidth() - v.getWidth());
            int maxY = Math.max(0, layer.getHeight() - v.getHeight() - dp(60));
            v.setTranslationX(maxX == 0 ? 0 : RANDOM.nextInt(maxX));
            v.setTranslationY(maxY == 0 ? 0 : RANDOM.nextInt(maxY));
        });
    }

    private static int colour(String value, boolean foreground) {
        // Only exact #RRGGBB strings are parsed; names, #AARRGGBB and shorthand forms all fall
        // through to a random colour.
        if (value != null && value.matches("#[0-9A-Fa-f]{6}")) {
            return Color.parseColor(value);
        }
        // Anything but a #RRGGBB value → a random colour.
        float h = RANDOM.nextInt(360);
        // Foreground colours use saturation 0.10–0.35 at full brightness and full alpha for pale,
        // readable text; backgrounds use saturation 0.6–1.0, brightness 0.15–0.40 and alpha 0x96.
        float s = foreground ? 0.1f + RANDOM.nextFloat() * 0.25f : 0.6f + RANDOM.nextFloat() * 0.4f;
        float v = foreground ? 1f : 0.15f + RANDOM.nextFloat() * 0.25f;
        return Color.HSVToColor(foreground ? 0xFF : 0x96, new float[]{h, s, v});
    }

    // ---- Scrolling message ------------------------------------------------

    private void nextMessage(JSONObject d, long serverNow) {
        // First message, in order, that hasn't ended and hasn't had its three
        // runs yet (forced messages always run).
        JSONArray msgs = d.optJSONArray("messages");
        // Scans in policy order every time, so an earlier eligible message always wins over later
        // ones.
        for (int i = 0; msgs != null && i < msgs.length(); i++) {
            JSONObject m = msgs.optJSONObject(i);
            if (m == null) continue;
            int id = m.optInt("id");
            long endAt = parseTime(m.optString("endAt"));
            // A missing or unparseable endAt gives 0, which means the message has no end.
            if (endAt > 0 && endAt <= serverNow) continue;
            int count = messageRuns.containsKey(id) ? messageRuns.get(id) : 0;
            // Forced messages are still counted, but the count never skips them, so a forced
            // message repeats on every pick while it comes first.
            if (!m.optBoolean("forced") && count >= 3) continue;
            // The run is counted when picked, before its animation completes, so a crawl
            // interrupted by stop still counts.
            messageRuns.put(id, count + 1);
            // Empty text makes scroll return without setting scrolling, so the next tick picks
            // this entry again and its count keeps rising until three runs skip it, unless forced.
            scroll(m.optString("text"));
            return;
        }
        // With no eligible message, the ticker stays hidden.
        ticker.setVisibility(View.GONE);
    }

    private void scroll(String text) {
        if (TextUtils.isEmpty(text) || layer == null) return;
        scrolling = true;
        ticker.setText(text);
        ticker.setVisibility(View.VISIBLE);
        // Posted so the ticker has been measured with its new text before its width is read.
        ticker.post(() -> {
            if (layer == null) return;
            float start = layer.getWidth();
            float end = -ticker.getWidth();
            // 12 ms per dp travelled, so short and long texts move at the same pace.
            float density = Math.max(1f, activity.getResources().getDisplayMetrics().density);
            // Travel runs from the layer's right edge to one text width past the left edge; a 1920
            // px layer with 1080 px of text at density 2 gives 3000 / 2 × 12 = 18000 ms, and
            // anything under 4000 ms is raised to 4000.
            long ms = (long) ((start - end) / density * 12);
            ticker.setTranslationX(start);
            ticker.animate()
                    .translationX(end)
                    .setDuration(Math.max(4000, ms))
                    .setInterpolator(new LinearInterpolator())
                    .withEndAction(() -> {
                        // Clearing scrolling here lets the next tick pick the following message.
                        scrolling = false;
                        if (ticker != null) ticker.setVisibility(View.GONE);
                    })
                    .start();
        });
    }

    // ---- Policy poll ------------------------------------------------------

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!running) return;
            // The channel id is read on the main thread before the fetch is handed to a worker
            // thread.
            final String channelId = channel == null ? null : channel.current();
            new Thread(() -> {
                try {
                    JSONObject policy = fetcher.fetch(channelId);
                    if (policy != null) {
                        // Example: a serverTime 1000 ms ahead of the device gives an offset of
                        // 1000; a missing serverTime gives an offset of about 0.
                        serverOffset = policy.optLong("serverTime", System.currentTimeMillis())
                                - System.currentTimeMillis();
                        // latest is volatile so step on the main thread sees the new policy;
                        // applyCovert is posted because views may only be changed on the main
                        // thread.
                        latest = policy;
                        handler.post(DrmOverlay.this::applyCovert);
                    }
                } catch (Exception ignored) {
                    // Keep the last-known policy; retry on the next poll.
                }
            }, "sonali-drm-overlay").start();
            // Rescheduled right after starting the thread, so polls keep a one-minute cadence
            // however long a fetch takes.
            handler.postDelayed(this, POLL_MS);
        }
    };

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running) return;
            // An exception from step is swallowed so the one-second loop keeps rescheduling
            // itself.
            try { step(); } catch (Exception ignored) { }
            handler.postDelayed(this, 1000L);
        }
    };

    /** Parse the first 19 characters of a UTC ISO-8601 timestamp; 0 if unparseable. */
    private static long parseTime(String iso) {
        // Only yyyy-MM-ddTHH:mm:ss is read, so fractional seconds and any zone suffix are ignored
        // and the time is always taken as UTC.
        if (iso == null || iso.length() < 19) return 0;
        try {
            // A fresh formatter per call, since SimpleDateFormat instances are not thread-safe.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            return fmt.parse(iso.substring(0, 19)).getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}
