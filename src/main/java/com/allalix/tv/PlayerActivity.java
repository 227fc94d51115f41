/*
 * Plays one live channel full screen. For each tune it asks the server for a stream ticket on a
 * worker thread and, for sdrm1 streams, loads a licence, then feeds the stream to libVLC through a
 * local StreamRelay. Every tune, error and stop raises the shared generation counter. Ticket
 * results, relay failures, libVLC events and delayed checks all carry the generation they began
 * under, so the UI thread drops anything from an older tune or from after onStop. onCreate builds
 * the views and player, onStart starts the overlay, updater and list check and then plays, and
 * onStop invalidates everything pending.
 */
package com.allalix.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Full-screen live TV playback with libVLC. The stream reaches libVLC
 * through a local {@link StreamRelay}, which also applies the sdrm1 licence.
 *
 * Remote keys:
 *   0–9   tune by channel number · CH▲/CH▼, Page Up/Down, ▲/▼ = change channel
 *   ◀/▶   audio boost · Menu = picture size · OK = info / options · Back = channel list
 */
public final class PlayerActivity extends Activity implements StreamRelay.Listener {

    /**
     * Key for the intent extra and for the saved state. onCreate only accepts ids made of "ch"
     * followed by one to four digits.
     */
    static final String EXTRA_CHANNEL = "channel";

    /**
     * How long the info bar stays up once a picture is showing, before hideInfo removes it.
     */
    private static final long INFO_VISIBLE_MS = 4_000L;

    // Without any picture (and no playback progress) by then, the tune is retried.
    private static final long    NO_PICTURE_TIMEOUT_MS = 15_000L;
    // Re-tunes of the same channel before the error is shown.
    private static final int     MAX_RETRIES         = 2;

    /**
     * Preference keys in the same preferences file that also holds the last, previous and recent
     * channels. Both stored values are clamped to 0–2 when read back.
     */
    private static final String KEY_PICTURE = "picture_mode";
    private static final String KEY_AUDIO_BOOST = "audio_boost";
    /**
     * Indexed by pictureMode. 0 uses the aspect-based choice in applyPicture, 1 is best fit and 2
     * is fit screen.
     */
    private static final String[] PICTURE_NAME = { "Auto (fill screen)", "Original", "Zoom" };
    // Player volume for each audio boost level.
    private static final int[] BOOST_VOLUME = { 100, 140, 180 };
    /**
     * Indexed by audioBoost and parallel to BOOST_VOLUME, so level 1 shows "High" and sets volume
     * 140.
     */
    private static final String[] BOOST_NAME = { "Normal", "High", "Max" };

    /**
     * Main-thread handler. Worker threads and libVLC events reach the views only through it, and
     * onStop and onDestroy clear everything pending on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The start cover hides the black video area from the start of each tune until the first video
     * output event.
     */
    private FrameLayout startCover;
    private ImageView coverLogo;
    private TextView coverName;
    private TextView coverNumber;
    private VLCVideoLayout videoLayout;
    private ImageView watermarkView;
    private ProgressBar spinner;
    private LinearLayout errorPanel;
    private TextView errorText;
    private LinearLayout infoBar;
    private TextView infoNumber;
    private TextView infoName;
    private TextView infoStatus;
    private TextView infoKeys;
    private ImageView infoLogo;
    private TextView numberOverlay;

    /**
     * Both stay null if LibVLC refuses every option set. start(), applyPicture and applyVolume
     * check player before using it.
     */
    private LibVLC vlc;
    private MediaPlayer player;
    /**
     * Created once in onStart, then started and stopped with the visible lifecycle.
     */
    private DrmOverlay overlay;
    private StreamRelay relay;
    private TvUpdater updater;
    /**
     * The licence handed to the current relay. playLink replaces it on every tune, with null for a
     * plain stream.
     */
    private volatile SdrmLicence drmLicence;

    /**
     * Empty until onStart reads Channels.all(). Every index use is checked against this list's
     * size.
     */
    private List<Channel> channels = Collections.emptyList();
    /**
     * Position of channelId in channels. It stays -1 until playCurrent resolves it.
     */
    private int index = -1;
    /**
     * Tune token, raised by start(), showError and onStop. Callbacks capture it and compare it on
     * the UI thread. For example, a ticket reply captured as 5 is ignored once a channel change
     * has raised it to 6. It is volatile because libVLC's event thread reads it.
     */
    private volatile int generation;
    /**
     * Re-tunes already used for the current channel. It is reset by tune(), playCurrent, OK on the
     * error panel and the first picture.
     */
    private int retries;
    private int pictureMode;
    private boolean showingPicture; // first picture → hide the start cover

    /**
     * Re-checks the channel list every 15 minutes while this screen is
     * open, and lets the updater check again too.
     */
    private static final long LIST_CHECK_MS = 15L * 60_000;
    /**
     * Posted by onStart and removed by onStop's removeCallbacksAndMessages. It re-posts itself, so
     * it runs every LIST_CHECK_MS only while the screen is visible.
     */
    private final Runnable listCheck = new Runnable() {
        @Override public void run()
        {
            // The network work happens on its own thread, so this runnable only starts it on the
            // UI thread.
            refreshChannelList();
            if (updater != null) updater.prefetch();
            handler.postDelayed(this, LIST_CHECK_MS);
        }
    };

    // Audio boost level (◀/▶), stored next to the picture mode.
    private int audioBoost = 1; // 0 Normal · 1 High · 2 Max

// ── Typed channel numbers ──────────────────────────────────────────────────
    private final StringBuilder typedNumber = new StringBuilder();

    /**
     * Hides the bar only when a picture is up and no error shows, so the status during tuning or
     * after a failure stays visible.
     */
    private final Runnable hideInfo = () -> {
        if (showingPicture && errorPanel.getVisibility() != View.VISIBLE)
            infoBar.setVisibility(View.GONE);
    };
    /**
     * Runs 1.5 s after the last digit. It consumes and clears the buffer, so the next digit starts
     * a new number.
     */
    private final Runnable tuneTypedNumber = () -> {
        String digits = typedNumber.toString();
        typedNumber.setLength(0);
        numberOverlay.setVisibility(View.GONE);
        int channelNumber;
        try
        {
            // onKeyDown caps the buffer at four digits, so the value fits in an int. The catch
            // covers an empty buffer.
            channelNumber = Integer.parseInt(digits);
        }
        catch (NumberFormatException ignored)
        {
            return;
        }
        // Looks the channel up by its number, not its list position. Typing 12 tunes the channel
        // numbered 12 wherever it sits in the list.
        int found = Channels.indexOfNumber(channels, channelNumber);
        // A lone "0" with no channel 0 goes back to the previous channel.
        if (found < 0 && "0".equals(digits)) previousChannel();
        else if (found >= 0) tune(found);
        else showInfo("No channel " + digits + " in your plan");
    };

    @Override protected void onCreate(Bundle saved)
    {
        super.onCreate(saved);
        // Load the device keys early so the first tune does not wait for them.
        DeviceKeys.warmUp(this);
        // The screen stays on while watching. FLAG_SECURE keeps the window out of screenshots and
        // off non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SECURE);
        // Saved state wins over the intent, so a recreated activity resumes the channel last
        // tuned, which onSaveInstanceState stores.
        channelId = getIntent().getStringExtra(EXTRA_CHANNEL);
        if (saved != null) channelId = saved.getString(EXTRA_CHANNEL, channelId);
        // Any other id closes the screen at once. streamUrl also puts this id into regular
        // expressions, so the check keeps pattern characters out of it.
        if (channelId == null || !channelId.matches("ch[0-9]{1,4}"))
        {
            finish();
            return;
        }
        // Views must exist before createPlayer attaches libVLC to videoLayout, and before
        // showError uses the error panel.
        buildScreen();
        createPlayer();
        loadWatermark();
    }

    private String channelId;

    /**
     * Builds the whole view tree in code. FrameLayout draws children in the order they are added:
     * video at the bottom, then watermark, cover, spinner, info bar, error panel, and the number
     * overlay on top.
     */
    private void buildScreen()
    {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        videoLayout = new VLCVideoLayout(this);
        root.addView(videoLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        watermarkView = new ImageView(this);
        watermarkView.setAdjustViewBounds(true);
        watermarkView.setVisibility(View.GONE);
        root.addView(watermarkView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // ── Branded start cover: no black screen at boot or on zap ──────────
        startCover = new FrameLayout(this);
        startCover.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[] { 0xFF1A2638, 0xFF0B1019, 0xFF05080D }));
        LinearLayout coverCenter = new LinearLayout(this);
        coverCenter.setOrientation(LinearLayout.VERTICAL);
        coverCenter.setGravity(Gravity.CENTER_HORIZONTAL);
        coverLogo = new ImageView(this);
        coverLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        coverCenter.addView(coverLogo, new LinearLayout.LayoutParams(
                Ui.dp(this, 220), Ui.dp(this, 120)));
        coverName = Ui.text(this, "", 34, Ui.TEXT);
        coverName.setTypeface(Typeface.DEFAULT_BOLD);
        coverName.setGravity(Gravity.CENTER);
        coverName.setPadding(0, Ui.dp(this, 14), 0, 0);
        coverCenter.addView(coverName);
        coverNumber = Ui.text(this, "", 18, Ui.ACCENT);
        coverNumber.setGravity(Gravity.CENTER);
        coverCenter.addView(coverNumber);
        // Centred, then lifted by the bottom margin so the logo and name sit above the middle,
        // clear of the spinner.
        LayoutParams coverLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        coverLp.bottomMargin = Ui.dp(this, 200);
        startCover.addView(coverCenter, coverLp);
        // Hidden until start() shows it for a tune.
        startCover.setVisibility(View.GONE);
        root.addView(startCover, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        spinner = new ProgressBar(this);
        LayoutParams sp = new LayoutParams(Ui.dp(this, 56), Ui.dp(this, 56), Gravity.CENTER);
        // Pushed below the centre so it sits under the cover's logo and name.
        sp.topMargin = Ui.dp(this, 70);
        root.addView(spinner, sp);

        // ── Info bar (bottom left), auto-hides while watching ──────────────
        infoBar = new LinearLayout(this);
        infoBar.setGravity(Gravity.CENTER_VERTICAL);
        infoBar.setBackground(Ui.box(this, 0xDD0B111D, 16, 0x33FFFFFF, 1));
        int ip = Ui.dp(this, 18);
        // Equal padding on three sides, with a wider right edge after the text.
        infoBar.setPadding(ip, ip, Ui.dp(this, 28), ip);
        infoLogo = new ImageView(this);
        infoLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        infoBar.addView(infoLogo, new LinearLayout.LayoutParams(Ui.dp(this, 72), Ui.dp(this, 72)));
        LinearLayout infoText = new LinearLayout(this);
        infoText.setOrientation(LinearLayout.VERTICAL);
        infoText.setPadding(Ui.dp(this, 18), 0, 0, 0);
        infoNumber = Ui.text(this, "", 16, Ui.ACCENT);
        infoName = Ui.text(this, "", 26, Ui.TEXT);
        infoName.setTypeface(Typeface.DEFAULT_BOLD);
        infoStatus = Ui.text(this, "", 15, Ui.MUTED);
        infoKeys = Ui.text(this,
                "▲▼ change channel   ·   0 last channel   ·   OK options   ·   Back channel list",
                13, 0x99FFFFFF);
        infoKeys.setPadding(0, Ui.dp(this, 6), 0, 0);
        infoText.addView(infoNumber);
        infoText.addView(infoName);
        infoText.addView(infoStatus);
        infoText.addView(infoKeys);
        infoBar.addView(infoText);
        LayoutParams ibp = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START);
        ibp.setMargins(Ui.dp(this, 48), 0, 0, Ui.dp(this, 40));
        root.addView(infoBar, ibp);

        // ── Error panel ────────────────────────────────────────────────────
        errorPanel = new LinearLayout(this);
        errorPanel.setOrientation(LinearLayout.VERTICAL);
        errorPanel.setGravity(Gravity.CENTER);
        errorPanel.setBackground(Ui.box(this, 0xEE121C23, 16, 0x55FFFFFF, 1));
        errorPanel.setPadding(Ui.dp(this, 32), Ui.dp(this, 24), Ui.dp(this, 32), Ui.dp(this, 24));
        errorText = Ui.text(this, "", 20, Ui.TEXT);
        errorText.setGravity(Gravity.CENTER);
        errorPanel.addView(errorText);
        TextView errorHint = Ui.text(this,
                "Press OK to try again · Up/Down to change channel · Back for the guide", 15, Ui.ACCENT);
        errorHint.setGravity(Gravity.CENTER);
        errorHint.setPadding(0, Ui.dp(this, 14), 0, 0);
        errorPanel.addView(errorHint);
        errorPanel.setVisibility(View.GONE);
        // Fixed width, centred over the video.
        root.addView(errorPanel, new FrameLayout.LayoutParams(
                Ui.dp(this, 720), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // ── Typed-number overlay ───────────────────────────────────────────
        numberOverlay = Ui.text(this, "", 48, Ui.TEXT);
        numberOverlay.setTypeface(Typeface.DEFAULT_BOLD);
        numberOverlay.setBackground(Ui.box(this, 0xEE111824, 14, Ui.ACCENT, 2));
        numberOverlay.setPadding(Ui.dp(this, 28), Ui.dp(this, 10), Ui.dp(this, 28), Ui.dp(this, 10));
        numberOverlay.setVisibility(View.GONE);
        LayoutParams np = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        // Top-right corner, away from the info bar at the bottom left.
        np.setMargins(0, Ui.dp(this, 36), Ui.dp(this, 48), 0);
        root.addView(numberOverlay, np);

        setContentView(root);
    }

    /**
     * Creates libVLC and the media player once per activity, after reading the saved audio boost.
     * Any failure, including every option set being refused, leaves player null and shows the
     * error panel, and all later playback steps then do nothing.
     */
    private void createPlayer()
    {
        try
        {
            // Clamped to 0–2 so a stored out-of-range value cannot index past BOOST_VOLUME or
            // BOOST_NAME.
            audioBoost = Math.max(0, Math.min(2,
                    getSharedPreferences("sonali_tv_browse", MODE_PRIVATE).getInt(KEY_AUDIO_BOOST, 1)));
            // Compressor that evens out loudness between channels.
            List<String> leveller = Arrays.asList(
                    "--audio-filter=compressor",
                    "--compressor-threshold=-20",
                    "--compressor-ratio=4",
                    "--compressor-knee=4",
                    "--compressor-makeup-gain=8");
            // Option sets tried in order until LibVLC accepts one:
            // full preset, then caching + compressor, then caching only.
            List<List<String>> attempts = new ArrayList<>();
            // The richest set: caching, automatic yadif deinterlacing, time stretch and the
            // compressor.
            ArrayList<String> full = new ArrayList<>(Arrays.asList(
                    "--network-caching=1500",
                    // Automatic deinterlacing (yadif) for interlaced sources.
                    "--deinterlace=-1",
                    "--deinterlace-mode=yadif",
                    "--audio-time-stretch"));
            full.addAll(leveller);
            attempts.add(full);
            ArrayList<String> legacy = new ArrayList<>(Arrays.asList(
                    "--network-caching=1500"));
            legacy.addAll(leveller);
            attempts.add(legacy);
            // The last resort keeps only the network cache.
            attempts.add(new ArrayList<>(Arrays.asList("--network-caching=1500")));
            Throwable cause = null;
            for (List<String> args : attempts)
            {
                try
                {
                    // Each attempt gets its own copy of the list. The first constructor that
                    // returns ends the loop, so vlc holds the richest set that was accepted.
                    vlc = new LibVLC(this, new ArrayList<>(args));
                    break;
                }
                catch (Throwable t)
                {
                    cause = t;
                }
            }
            // Rethrows the last failure into the outer catch. That catch takes any Throwable, so
            // errors from native loading also end in the error panel.
            if (vlc == null) throw cause;
            player = new MediaPlayer(vlc);
            // Attached with no subtitle view and no texture view.
            player.attachViews(videoLayout, null, false, false);
            // Read and clamped here, but only applied once the first picture arrives.
            pictureMode = Math.max(0, Math.min(2,
                    getSharedPreferences("sonali_tv_browse", MODE_PRIVATE).getInt(KEY_PICTURE, 0)));
            // Best fit is the starting scale; onPlayerEvent switches to the saved mode at the
            // first picture.
            player.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);
            player.setEventListener(event ->
            {
                final int type = event.type;
                // TimeChanged fires continuously during playback. The progressing flag, which
                // start() resets, lets only one through per tune, so the UI thread is not flooded.
                if (type == MediaPlayer.Event.TimeChanged)
                {
                    // Only the first progress event of a tune is passed on.
                    if (progressing) return;
                    progressing = true;
                }
                else if (type != MediaPlayer.Event.Vout
                        && type != MediaPlayer.Event.EndReached
                        && type != MediaPlayer.Event.EncounteredError) return;
                // Events arrive on libVLC's thread; hand them to the UI thread
                // tagged with the tune they belong to.
                final int seen = generation;
                // The output count is read here, on libVLC's thread, because only plain values are
                // passed on.
                final int outputs = type == MediaPlayer.Event.Vout ? event.getVoutCount() : 0;
                // Posting keeps every view and state change on the UI thread, where onPlayerEvent
                // compares the tag with the current generation.
                handler.post(() -> onPlayerEvent(seen, type, outputs));
            });
        }
        catch (Throwable t)
        {
            // Stays null so start(), applyPicture and applyVolume skip their work.
            player = null;
            showError("This TV could not start the video player.");
        }
    }

    @Override protected void onStart()
    {
        super.onStart();
        // The overlay fetches its data through overlayFor and reads channelId each time, so it
        // follows channel changes.
        if (overlay == null)
            overlay = new DrmOverlay(this, this::overlayFor, () -> channelId);
        overlay.start();
        // Set before playback starts, because every posted result checks started before acting.
        started = true;
        if (updater == null) updater = new TvUpdater(this);
        updater.prefetch();
        // onStop clears all handler callbacks, so each visible period runs a single chain of
        // checks.
        handler.postDelayed(listCheck, LIST_CHECK_MS);
        channels = Channels.all();
        // With no cached list, the list is loaded first. Otherwise playback starts at once from
        // the cached list.
        if (channels.isEmpty()) loadChannelsThenPlay();
        else playCurrent();
    }

    private boolean started;

    /**
     * Reloads the channel list in the background when the server reports a
     * change. A failed check or load leaves the current list as it is.
     */
    private void refreshChannelList()
    {
        new Thread(() ->
        {
            // When the server reports no change, nothing is loaded and the UI thread is not
            // touched.
            if (!Channels.changedOnServer(this)) return;
            try { Channels.load(this); }
            catch (Exception e) { return; } // say nothing — the screen is still playing
            handler.post(() ->
            {
                // The screen may have stopped or be finishing while the load ran.
                if (!started || isFinishing()) return;
                List<Channel> fresh = Channels.all();
                // An empty fresh list is ignored, so the current one stays in place.
                if (fresh.isEmpty()) return;
                channels = fresh;
                // For example, if the current channel was at position 7 and the new list has five
                // entries without it, index becomes min(7, 4) = 4. channelId still holds the old
                // id.
                int found = Channels.indexOf(fresh, channelId);
                // The current channel vanished from the plan: keep the
                // position, clamped to the new list.
                index = found >= 0 ? found : Math.max(0, Math.min(index, channels.size() - 1));
            });
        }, "sonali-player-list-check").start();
    }

    /**
     * Loads the channel list off the UI thread. Back on the UI thread it sends an expired session
     * to login, shows a network error, or plays. It is used at start when no list is cached, and
     * by OK on the error panel when the list is empty.
     */
    private void loadChannelsThenPlay()
    {
        showLoading("Loading channels…");
        new Thread(() ->
        {
            boolean expired = false;
            String networkError = null;
            // SessionExpired is caught before the general Exception, so an expired session is not
            // reported as a network fault.
            try { Channels.load(this); }
            catch (Channels.SessionExpired e) { expired = true; }
            catch (Exception e) { networkError = "Cannot reach the server. Check the TV's internet connection."; }
            final boolean fExpired = expired;
            final String fError = networkError;
            handler.post(() ->
            {
                // Results that arrive after onStop, or while finishing, are dropped.
                if (!started || isFinishing()) return;
                if (fExpired)
                {
                    openLogin();
                    return;
                }
                if (fError != null)
                {
                    showError(fError);
                    return;
                }
                channels = Channels.all();
                playCurrent();
            });
        }, "sonali-player-load").start();
    }

    /**
     * Resolves channelId to a list position. An id missing from the plan falls back to the first
     * channel, and an empty plan shows an error instead of tuning.
     */
    private void playCurrent()
    {
        index = Channels.indexOf(channels, channelId);
        if (index < 0)
        {
            if (channels.isEmpty())
            {
                showError("No channels are in your plan.");
                return;
            }
            index = 0;
        }
        // A new tune gets the full retry allowance.
        retries = 0;
        start();
    }

    /** 0 on the remote: back to the channel you came FROM. */
    private void previousChannel()
    {
        SharedPreferences prefs = getSharedPreferences("sonali_tv_browse", MODE_PRIVATE);
        // start() writes previous_channel whenever a different channel is tuned.
        String previous = prefs.getString("previous_channel", "");
        int i = Channels.indexOf(channels, previous);
        // Does nothing if the stored id is not in the list or is the channel already playing.
        if (i >= 0 && i != index) tune(i);
        else showInfo("No previous channel yet");
    }

    private void tune(int newIndex)
    {
        if (channels.isEmpty()) return;
        // Wraps in both directions. With 10 channels, tune(10) gives 0 and tune(-1) gives ((-1 %
        // 10) + 10) % 10 = 9, so channel up and down cycle through the list.
        index = ((newIndex % channels.size()) + channels.size()) % channels.size();
        retries = 0;
        start();
    }

    /**
     * Begins a tune of channels[index]. It records history, shows the cover and info bar,
     * invalidates older callbacks, and stops the old stream, then fetches the ticket and licence
     * on a worker thread. Only the final UI-thread post acts on the result, and only if no newer
     * tune, error or stop happened meanwhile. retryOrFail also calls it, with retries already
     * raised.
     */
    private void start()
    {
        // Nothing to do without a player, or with an index outside the current list.
        if (player == null || index < 0 || index >= channels.size()) return;
        final Channel ch = channels.get(index);
        // Remember last, previous and recent channels when a channel is tuned.
        SharedPreferences prefs = getSharedPreferences("sonali_tv_browse", MODE_PRIVATE);
        SharedPreferences.Editor edit
                = prefs.edit().putString("last_channel", ch.id);
        // previous_channel is written only on a real channel change, so retries and re-tunes leave
        // it alone.
        if (channelId != null && !channelId.equals(ch.id))
            edit.putString("previous_channel", channelId);
        try
        {
            // recent_channels is a JSON array of channel ids, newest first.
            JSONArray recent = new JSONArray(
                    prefs.getString("recent_channels", "[]"));
            JSONArray fresh = new JSONArray().put(ch.id);
            // Puts the new id first, copies the older ids except that one, and stops at 12. For
            // example, [a, b, c] with b tuned gives [b, a, c].
            for (int i = 0; i < recent.length() && fresh.length() < 12; i++)
                if (!ch.id.equals(recent.optString(i))) fresh.put(recent.optString(i));
            edit.putString("recent_channels", fresh.toString());
        }
        catch (Exception e)
        {
            // A stored value that does not parse restarts the list with just the current channel.
            edit.putString("recent_channels", new JSONArray().put(ch.id).toString());
        }
        edit.apply();
        // Set before the worker starts, so the overlay and the licence fallback in playLink use
        // the new channel.
        channelId = ch.id;
        coverName.setText(ch.name);
        coverNumber.setText("CH " + ch.number);
        coverLogo.setImageDrawable(null);
        LogoLoader.get(this).load(coverLogo, Channels.logoUrl(this, ch), Ui.dp(this, 220));
        startCover.setVisibility(View.VISIBLE);
        // Captured before the thread starts. Every post from this tune compares against it.
        final int gen = ++generation;
        // The old player output and relay are stopped before the new ticket is requested.
        stopPlayback();
        showingPicture = false;
        // Reset so the first TimeChanged of the new tune is passed on again.
        progressing = false;
        errorPanel.setVisibility(View.GONE);
        // A retries value above 0 means retryOrFail made this call.
        showInfoFor(ch, retries > 0 ? "Reconnecting…" : "Tuning…");
        spinner.setVisibility(View.VISIBLE);

        new Thread(() ->
        {
            // Ask the server for a raw stream ticket that may use sdrm1.
            String url = null;
            boolean sdrm = false;
            int authStatus = 0;
            String message = null;
            try
            {
                // Asks for a ticket for this channel and lists sdrm1 as the only DRM the client
                // takes.
                Net.Reply reply = Net.call(this, "POST", "api/live/raw-ticket",
                        new JSONObject().put("id", ch.id).put("drm",
                                new JSONArray().put("sdrm1")));
                // A 401 is acted on back on the UI thread, where the session is cleared and login
                // opened.
                if (reply.code == 401) authStatus = 401;
                else if (reply.code == 403 || reply.code == 429)
                    message = reply.error(reply.code == 429
                            ? "Your plan's device limit is reached."
                            : "This channel is not in your plan.");
                else if (reply.code != 200 || reply.json == null)
                    message = reply.error("This channel is not available right now.");
                else
                {
                    // The link must match one of the two accepted shapes for this channel id.
                    url = streamUrl(reply.json, ch.id);
                    String drm = reply.json.optString("drm", "");
                    // A ticket naming any DRM other than sdrm1 counts as an invalid link. An empty
                    // drm field means a plain stream.
                    if (!drm.isEmpty() && !"sdrm1".equals(drm)) url = null;
                    sdrm = "sdrm1".equals(drm);
                    if (url == null) message = "The server sent an invalid stream link.";
                }
            }
            catch (SSLException e)
            {
                // TLS failures are reported apart from other network errors, with a hint about the
                // clock.
                message = "Secure connection failed. Check the TV's date and time.";
            }
            catch (Exception e)
            {
                message = "Cannot reach the server. Check the TV's internet connection.";
            }
            // An sdrm1 stream gets its licence before playback starts.
            SdrmLicence drmLicence = null;
            // The licence is loaded only for an sdrm1 ticket that passed every earlier check.
            if (url != null && sdrm && message == null
                    && authStatus != 401)
            {
                // The first tune may have to wait for the device keys.
                if (!DeviceKeys.ready())
                    handler.post(() ->
                    {
                        if (started && gen == generation)
                            infoStatus.setText("Preparing secure playback (first time only)…");
                    });
                // SdrmLicence requests the licence through fetchLicence, which posts to the
                // licence endpoint.
                drmLicence = new SdrmLicence(this, ch.id, this::fetchLicence);
                try
                {
                    drmLicence.load();
                }
                catch (SdrmLicence.Refused e)
                {
                    // A 401 refusal is treated like an expired session. Other refusals show the
                    // refusal's message.
                    if (e.code == 401) authStatus = 401;
                    else message = e.getMessage();
                }
                catch (Exception e)
                {
                    // Not fatal here: the licence still goes to the relay.
                }
            }
            // Final copies for the UI-thread lambda.
            final boolean drm = sdrm, expired = authStatus == 401;
            final String failure = message, playUrl = url;
            final SdrmLicence prepared = drmLicence;
            handler.post(() ->
            {
                // Drops the result of a tune that was replaced, failed or stopped while the
                // requests ran.
                if (!started || gen != generation) return;
                if (expired)
                {
                    // The stored session is cleared, then login replaces this screen.
                    Net.clearSession(this);
                    openLogin();
                }
                else if (failure != null) showError(failure);
                else playLink(gen, playUrl, drm, prepared);
            });
        }, "sonali-ticket").start();
    }

    /**
     * Accepts only the two expected ticket shapes for this channel: a full
     * HTTPS {@code url} or a server-relative {@code path}. Anything else is null.
     */
    private String streamUrl(JSONObject json, String channelId)
    {
        String url = json.optString("url", "");
        if (url.matches("https://[A-Za-z0-9.:\\[\\]-]+/live/" + channelId
                + "\\.ts\\?t=[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")) return url;
        String path = json.optString("path", "");
        // A relative path must carry a 43-character ticket from the URL-safe alphabet. It is then
        // joined to Net.server.
        if (path.matches("api/live/raw/" + channelId + "\\.ts\\?ticket=[A-Za-z0-9_-]{43}"))
            return Net.server(this) + path;
        return null;
    }

    /**
     * Routes the ticket link through a new local StreamRelay, points libVLC at the relay's local
     * URL, and arms the no-picture timeout. It is called on the UI thread only for the current
     * generation.
     */
    private void playLink(final int gen, String link, boolean drm, SdrmLicence licence)
    {
        boolean ok;
        try
        {
            // A plain stream gets no licence. An sdrm1 stream whose load threw gets a new licence
            // object, which the relay then uses.
            if (!drm) licence = null;
            else if (licence == null) licence = new SdrmLicence(this, channelId, this::fetchLicence);
            drmLicence = licence;
            // Relay failures come back through onRelayFailed only while this tune is current, so
            // a closing relay's failure is not taken for the next tune's.
            relay = new StreamRelay(this, link, drmLicence,
                    (code, reason) -> { if (gen == generation) onRelayFailed(code, reason); });
            ok = true;
        }
        catch (Exception e)
        {
            ok = false;
        }
        if (!ok)
        {
            showError("This TV could not open a local connection for the player.");
            return;
        }
        // libVLC only ever sees the relay's local URL, never the ticket link.
        Media media = new Media(vlc, Uri.parse(relay.localUrl()));
        // Hardware decoding is enabled but not forced.
        media.setHWDecoderEnabled(true, false);
        media.addOption(":network-caching=1500");
        player.setMedia(media);
        // The player keeps its own reference to the media, so this one is released at once.
        media.release();
        player.play();
        // After NO_PICTURE_TIMEOUT_MS, if this tune still has no picture, progress means a
        // sound-only channel. Without progress, the tune is retried.
        handler.postDelayed(() ->
        {
            if (started && gen == generation && !showingPicture)
            {
                if (progressing)
                {
                    // Playback runs but no video output: an audio-only channel.
                    spinner.setVisibility(View.GONE);
                    infoStatus.setText("Live (sound only)");
                }
                else retryOrFail("No picture from this channel.");
            }
        }, NO_PICTURE_TIMEOUT_MS);
    }

    /**
     * {@link StreamRelay.Listener}. An expired link and other failures are
     * retried; 403/429 end playback with the server's reason.
     */
    @Override public void onRelayFailed(final int code, final String reason)
    {
        // The generation is captured when the relay reports, and compared again on the UI thread.
        final int gen = generation;
        handler.post(() ->
        {
            if (!started || gen != generation) return;
            // Only a 401 whose reason mentions expiry gets the expiry text. Any other 401 falls to
            // the generic retry below.
            if (code == 401 && reason.contains("expired")) retryOrFail("The stream link expired.");
            else if (code == 403 || code == 429)
                showError(reason.isEmpty()
                        ? (code == 429 ? "Your plan's device limit is reached."
                                : "Your access to this channel has ended.")
                        : reason);
            else retryOrFail(reason.isEmpty() ? "The live stream stopped." : reason);
        });
    }

    /**
     * True once a TimeChanged event has been seen for the current tune. libVLC's thread sets it,
     * while the UI thread and the timeout read it.
     */
    private volatile boolean progressing;

    /** Player events on the UI thread; events of an older tune are ignored. */
    private void onPlayerEvent(int gen, int type, int outputs)
    {
        if (!started || gen != generation) return;
        // A Vout event with zero outputs does nothing here.
        if (type == MediaPlayer.Event.Vout && outputs > 0)
        {
            // First picture: apply volume and picture size, then show the video.
            applyVolume();
            applyPicture();
            showingPicture = true;
            // A working picture restores the allowance, so a later drop gets two fresh retries.
            retries = 0;
            spinner.setVisibility(View.GONE);
            startCover.setVisibility(View.GONE);
            errorPanel.setVisibility(View.GONE);
            infoStatus.setText("Live");
            handler.removeCallbacks(hideInfo);
            handler.postDelayed(hideInfo, INFO_VISIBLE_MS);
        }
        else if (type == MediaPlayer.Event.TimeChanged)
        {
            // Volume is also applied on the first progress, so sound-only channels get the boost
            // too.
            applyVolume();
            if (!showingPicture) infoStatus.setText("Starting…");
        }
        else if (type == MediaPlayer.Event.EndReached
                || type == MediaPlayer.Event.EncounteredError)
        {
            // A live stream never ends on its own.
            retryOrFail("The live stream stopped.");
        }
    }

    /** Re-tunes the channel up to MAX_RETRIES times before showing the error. */
    private void retryOrFail(String why)
    {
        // With MAX_RETRIES at 2, a channel is tried three times in all, the first tune and two
        // re-tunes, before the reason is shown.
        if (retries < MAX_RETRIES)
        {
            retries++;
            // start() raises generation again, so callbacks from the failed attempt are dropped.
            start();
        }
        else showError(why);
    }

    /**
     * Fetches the watermark settings and image on a worker thread, then places the image over the
     * video at the corner and size from the reply. Any failure or mismatch leaves the watermark
     * hidden.
     */
    private void loadWatermark()
    {
        new Thread(() ->
        {
            try
            {
                Net.Reply r = Net.call(this, "GET", "api/watermark", null);
                // A failed request or disabled config leaves the view hidden.
                if (r.code != 200 || r.json == null || !r.json.optBoolean("enabled")) return;
                JSONObject cfg = r.json;
                String url = cfg.optString("url", "");
                // Canonical endpoint only. Never contact an arbitrary host.
                if (!url.matches("/watermark\\.png(\\?v=\\d+)?")) return;
                // Dropping the leading slash gives a server-relative path, like the other requests
                // in this class.
                final Bitmap bitmap = Net.image(this, url.substring(1), 900);
                if (bitmap == null) return;
                handler.post(() ->
                {
                    if (isFinishing()) return;
                    watermarkView.setImageBitmap(bitmap);
                    // Opacity is a percent clamped to 20–100. The default 70 gives alpha 0.7, and
                    // 5 would become 0.2.
                    watermarkView.setAlpha(Math.max(20,
                            Math.min(100, cfg.optInt("opacity", 70))) / 100f);
                    View root = (View) watermarkView.getParent();
                    // Posted on the root so its measured width and height are known before they
                    // are used.
                    root.post(() ->
                    {
                        String position = cfg.optString("position", "top-right");
                        // Any position not starting with "top" means bottom, and any not ending
                        // with "right" means left.
                        boolean top = position.startsWith("top");
                        boolean right = position.endsWith("right");
                        int size = Math.max(5, Math.min(30, cfg.optInt("size", 12)));
                        // Size is a percent of the root width, clamped to 5–30. On a 1920-wide
                        // root, the default 12 gives 230 px.
                        int width = Math.round(root.getWidth() * size / 100f);
                        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                                width, ViewGroup.LayoutParams.WRAP_CONTENT,
                                (top ? Gravity.TOP : Gravity.BOTTOM)
                                | (right ? Gravity.END : Gravity.START));
                        // On 1920×1080 the side margin is 58 and the vertical margin 54. Each
                        // applies only to the edges the image is anchored to.
                        int margin = Math.round(root.getWidth() * 0.03f);
                        int vertical = Math.round(root.getHeight() * 0.05f);
                        p.setMargins(right ? 0 : margin, top ? vertical : 0,
                                right ? margin : 0, top ? 0 : vertical);
                        watermarkView.setLayoutParams(p);
                        watermarkView.setVisibility(View.VISIBLE);
                    });
                });
            }
            catch (Exception e)
            {
                // Optional branding: playback does not depend on it.
            }
        }, "sonali-watermark").start();
    }

    /**
     * Gives DrmOverlay the overlay settings for a channel, or for no channel when null. Any reply
     * other than 200 yields null, and exceptions go back to the caller.
     */
    private JSONObject overlayFor(String channel) throws Exception
    {
        Net.Reply r = Net.call(this, "GET", "api/drm/overlay"
                + (channel == null ? "" : "?channel=" + channel), null);
        return r.code == 200 ? r.json : null;
    }

    /**
     * Posts a licence request body from SdrmLicence and returns the reply JSON. A non-200 or empty
     * reply becomes Refused with the status code, which start() checks for 401.
     */
    private JSONObject fetchLicence(JSONObject body) throws Exception
    {
        Net.Reply r = Net.call(this, "POST", "api/drm/license", body);
        if (r.code != 200 || r.json == null)
            throw new SdrmLicence.Refused(r.code, r.error("The channel's licence was refused."));
        return r.json;
    }

    // ── Remote / keyboard ──────────────────────────────────────────────────

    /** OK while the info bar is showing: picture size and audio boost. */
    private void openOptions()
    {
        // The menu shows the current values. Choosing a row opens a single-choice picker for that
        // setting.
        String[] actions = { "Picture size: " + PICTURE_NAME[pictureMode],
                "Audio boost: " + BOOST_NAME[audioBoost] };
        new AlertDialog.Builder(this)
                .setTitle("Options")
                .setItems(actions, (d, which) ->
        {
            if (which == 0)
            {
                new AlertDialog.Builder(this).setTitle("Picture size")
                        .setSingleChoiceItems(PICTURE_NAME, pictureMode, (picker, mode) ->
                {
                    // Saved at once and applied to the running player.
                    pictureMode = mode;
                    getSharedPreferences("sonali_tv_browse", MODE_PRIVATE).edit().putInt(KEY_PICTURE, pictureMode).apply();
                    applyPicture();
                    picker.dismiss();
                    showInfo("Picture: " + PICTURE_NAME[pictureMode]);
                }).show();
            }
            else
            {
                new AlertDialog.Builder(this).setTitle("Audio boost")
                        .setSingleChoiceItems(BOOST_NAME, audioBoost, (picker, level) ->
                {
                    // Saved at once and applied through applyVolume, just like the ◀/▶ keys.
                    audioBoost = level;
                    getSharedPreferences("sonali_tv_browse", MODE_PRIVATE).edit()
                            .putInt(KEY_AUDIO_BOOST, audioBoost).apply();
                    applyVolume();
                    picker.dismiss();
                    showInfo("Audio boost: " + BOOST_NAME[audioBoost]);
                }).show();
            }
        }).setNegativeButton("Close", null).show();
    }

    /**
     * Applies the saved picture size to the player. Mode 0 picks a scale from the current track's
     * shape.
     */
    private void applyPicture()
    {
        if (player == null) return;
        if (pictureMode == 1) player.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);
        else if (pictureMode == 2) player.setVideoScale(MediaPlayer.ScaleType.SURFACE_FIT_SCREEN);
        else
        {
            // Auto: near-16:9 video keeps its aspect, anything else fills the screen.
            float ratio = 0f;
            try
            {
                IMedia.VideoTrack vt = player.getCurrentVideoTrack();
                if (vt != null && vt.width > 0 && vt.height > 0)
                {
                    // The sample aspect ratio corrects non-square pixels. Missing values count as
                    // square.
                    float sar = vt.sarNum > 0 && vt.sarDen > 0 ? (float) vt.sarNum / vt.sarDen : 1f;
                    // For example, 720×576 with SAR 64/45 gives 1024/576 ≈ 1.78, which is inside
                    // 1.7–1.82, so best fit keeps its shape. With square pixels the same size
                    // gives 1.25 and fills the screen.
                    ratio = vt.width * sar / vt.height;
                }
            }
            catch (Throwable ignored) { }
            // When the track cannot be read, ratio stays 0, which selects fill.
            boolean likely169 = ratio > 1.7f && ratio < 1.82f;
            player.setVideoScale(likely169 ? MediaPlayer.ScaleType.SURFACE_BEST_FIT
                    : MediaPlayer.ScaleType.SURFACE_FILL);
        }
    }

    private void applyVolume()
    {
        // Level 1 sets volume 140, above libVLC's normal 100.
        if (player != null) player.setVolume(BOOST_VOLUME[audioBoost]);
    }

    @Override public boolean onKeyDown(int key, KeyEvent event)
    {
        // A non-negative value means a digit key.
        int digit = BrowseActivity.digit(key);
        if (digit >= 0)
        {
            // Digits past the fourth are dropped, but they still restart the wait.
            if (typedNumber.length() < 4) typedNumber.append(digit);
            numberOverlay.setText(typedNumber.toString());
            numberOverlay.setVisibility(View.VISIBLE);
            handler.removeCallbacks(tuneTypedNumber);
            // Each digit restarts the 1.5 s wait, so 1 then 2 typed quickly tunes channel 12.
            handler.postDelayed(tuneTypedNumber, 1_500);
            return true;
        }
        if (key == KeyEvent.KEYCODE_CHANNEL_UP || key == KeyEvent.KEYCODE_PAGE_UP
                || key == KeyEvent.KEYCODE_DPAD_UP)
        {
            // Up moves to the next list position, and tune() wraps it around.
            if (!channels.isEmpty()) tune(index + 1);
        }
        else if (key == KeyEvent.KEYCODE_CHANNEL_DOWN || key == KeyEvent.KEYCODE_PAGE_DOWN
                || key == KeyEvent.KEYCODE_DPAD_DOWN)
        {
            if (!channels.isEmpty()) tune(index - 1);
        }
        else if (key == KeyEvent.KEYCODE_LAST_CHANNEL)
            previousChannel();
        else if (key == KeyEvent.KEYCODE_MENU)
        {
            // Menu cycles the modes 0 → 1 → 2 → 0 and saves the choice.
            pictureMode = (pictureMode + 1) % 3;
            getSharedPreferences("sonali_tv_browse", MODE_PRIVATE).edit().putInt(KEY_PICTURE, pictureMode).apply();
            applyPicture();
            showInfo("Picture: " + PICTURE_NAME[pictureMode] + "   (Menu to change)");
        }
        else if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT)
        {
            // Left and right step the boost up or down and stop at Normal and Max instead of
            // wrapping.
            audioBoost = Math.max(0, Math.min(2, audioBoost
                    + (key == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1)));
            getSharedPreferences("sonali_tv_browse", MODE_PRIVATE).edit()
                    .putInt(KEY_AUDIO_BOOST, audioBoost).apply();
            applyVolume();
            showInfo("Audio boost: " + BOOST_NAME[audioBoost]
                    + "   (◀ ▶ to change)");
        }
        else if (key == KeyEvent.KEYCODE_INFO)
            showInfo(showingPicture ? "Live" : "Tuning…");
        else if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_NUMPAD_ENTER)
        {
            // OK retries after an error, opens options while the info bar
            // shows, and otherwise brings the info bar back.
            if (errorPanel.getVisibility() == View.VISIBLE)
            {
                // An error with an empty list means the list load failed, so OK reloads it.
                // Otherwise OK re-tunes with a full retry allowance.
                retries = 0;
                if (channels.isEmpty()) loadChannelsThenPlay();
                else start();
            }
            else if (infoBar.getVisibility() == View.VISIBLE) openOptions();
            else showInfo((showingPicture ? "Live" : "Tuning…") + "   ·   OK: options");
        }
        else return super.onKeyDown(key, event);
        return true;
    }

    @Override protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // onCreate reads this back, so a recreated screen resumes the last tuned channel.
        outState.putString(EXTRA_CHANNEL, channelId);
    }

    // ── Status bar ─────────────────────────────────────────────────────────

    private void showInfoFor(Channel ch, String status)
    {
        // The number line reads like "CH 12 · News · ★ · 9:05 PM", with category and star only
        // when present.
        String category = ch.category.isEmpty() ? "" : "  ·  " + ch.category;
        // Fixed 12-hour English time.
        String now = new SimpleDateFormat("h:mm a", Locale.ENGLISH).format(new Date());
        boolean favourite = Favourites.has(this, ch.id);
        infoNumber.setText("CH " + ch.number + category
                + (favourite ? "  ·  ★" : "") + "  ·  " + now);
        infoName.setText(ch.name);
        infoStatus.setText(status);
        LogoLoader.get(this).load(infoLogo, Channels.logoUrl(this, ch), Ui.dp(this, 72));
        infoBar.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideInfo);
        // While tuning, the bar stays up until the first picture schedules the hide.
        if (showingPicture) handler.postDelayed(hideInfo, INFO_VISIBLE_MS);
    }

    private void showInfo(String status)
    {
        // Does nothing while index is unresolved or outside the list.
        if (index >= 0 && index < channels.size()) showInfoFor(channels.get(index), status);
    }

    private void showLoading(String status)
    {
        spinner.setVisibility(View.VISIBLE);
        infoStatus.setText(status);
    }

    private void showError(String message)
    {
        // Stops the player and relay first, so no stream keeps running behind the error panel.
        stopPlayback();
        ++generation; // drop pending callbacks of the stopped tune
        spinner.setVisibility(View.GONE);
        startCover.setVisibility(View.GONE);
        errorText.setText(message);
        errorPanel.setVisibility(View.VISIBLE);
        // The bar shows the channel with "Not playing" and, since no picture is shown, stays up.
        if (index >= 0 && index < channels.size()) showInfoFor(channels.get(index), "Not playing");
    }

    private void stopPlayback()
    {
        // The pending auto-hide is cancelled, so the bar stays up for the next tune or error.
        handler.removeCallbacks(hideInfo);
        if (player != null) player.stop();
        if (relay != null)
        {
            relay.close();
            // Set to null so a second stop does nothing.
            relay = null;
        }
    }

    private void openLogin()
    {
        // CLEAR_TOP removes any activities above an existing login screen in the task, and this
        // screen finishes itself.
        startActivity(new Intent(this, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    @Override protected void onStop()
    {
        // Leaving the screen stops playback and drops everything still pending.
        if (overlay != null) overlay.stop();
        started = false;
        // Raising generation and clearing the handler drops every result still pending. onStart
        // later posts a fresh list check and plays again.
        ++generation;
        handler.removeCallbacksAndMessages(null);
        stopPlayback();
        super.onStop();
    }

    /** Static art has no reason to stay resident beside the video decoder. */
    @Override public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Logo caches are trimmed only at RUNNING_LOW and above.
        if (level >= TRIM_MEMORY_RUNNING_LOW) LogoLoader.get(this).trim();
    }

    @Override protected void onDestroy()
    {
        // The event listener is removed before the stop so no more events get posted, and the
        // player is released before the LibVLC instance it came from.
        handler.removeCallbacksAndMessages(null);
        if (relay != null) relay.close();
        if (player != null)
        {
            player.setEventListener(null);
            player.stop();
            player.detachViews();
            player.release();
            player = null;
        }
        if (vlc != null)
        {
            vlc.release();
            vlc = null;
        }
        super.onDestroy();
    }
}
