/*
 * Drives PlayerActivity with remote-key steps against the test server. It covers tuning with
 * channel up and down, digit entry and the last-channel key, picture mode and audio boost, a
 * refused ticket and an expired session, retries before an error shows, which ticket shapes
 * streamUrl accepts, and reloading a changed channel list while keeping the channel. Results are
 * read from the screen text, from the engine found by reflection, and from the "sonali_tv_browse"
 * preferences, where the player stores last, previous and recent channels and its picture and
 * audio settings.
 */
package com.allalix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.videolan.libvlc.MediaPlayer;

public class PlayerTest extends AppTest {

    /** Signs in and opens the first channel, until its picture shows. */
    private PlayerActivity watch() throws Exception {
        signIn();
        host.step("DPAD_CENTER");
        // A channel name followed by "Live" on screen is the sign that playback started.
        until(() -> screen().contains("Dhaka News 24\nLive"));
        return (PlayerActivity) host.top();
    }

    private SharedPreferences prefs() {
        return host.app.getSharedPreferences("sonali_tv_browse", 0);
    }

    @Test
    public void aChannelFromTheListPlaysAndChannelUpTunesTheNext() throws Exception {
        watch();
        host.step("CHANNEL_UP");
        until(() -> screen().contains("World Report HD\nLive"));
        // CHANNEL_UP from ch1 tunes ch2 and saves ch2 as last and ch1 as previous.
        assertEquals("ch2", prefs().getString("last_channel", ""));
        assertEquals("ch1", prefs().getString("previous_channel", ""));
    }

    @Test
    public void numbersPreviousChannelAndWrapping() throws Exception {
        watch();
        // CHANNEL_DOWN from the first channel wraps round to Kids Corner.
        host.step("CHANNEL_DOWN");
        until(() -> screen().contains("Kids Corner\nLive"));
        // A digit followed by a one-second pause tunes by number: 4 gives Football Plus, and 9 has
        // no channel, so only a message appears.
        host.step("4");
        host.step("wait:1");
        until(() -> screen().contains("Football Plus\nLive"));
        host.step("9");
        host.step("wait:1");
        assertTrue(screen().contains("No channel 9 in your plan"));
        // 0 brings back Kids Corner.
        host.step("0");
        host.step("wait:1");
        until(() -> screen().contains("Kids Corner\nLive"));
        // LAST_CHANNEL swaps back to Football Plus. recent_channels is a JSON array holding each
        // visited channel once, most recent first.
        host.step("LAST_CHANNEL");
        until(() -> screen().contains("Football Plus\nLive"));
        assertEquals("[\"ch4\",\"ch7\",\"ch1\"]", prefs().getString("recent_channels", ""));
    }

    @Test
    public void pictureSizeAndAudioBoostAreSavedAndApplied() throws Exception {
        PlayerActivity player = watch();
        MediaPlayer engine = ReflectionHelpers.getField(player, "player");
        // After the second MENU press the engine scale is fit-screen and picture_mode reads 2.
        host.step("MENU");
        assertEquals(MediaPlayer.ScaleType.SURFACE_BEST_FIT, engine.getVideoScale());
        host.step("MENU");
        assertEquals(MediaPlayer.ScaleType.SURFACE_FIT_SCREEN, engine.getVideoScale());
        assertEquals(2, prefs().getInt("picture_mode", -1));
        // Two DPAD_LEFT presses leave the volume at the normal 100, with audio_boost saved as 0.
        host.step("DPAD_LEFT");
        host.step("DPAD_LEFT");
        assertEquals(100, engine.getVolume());
        assertEquals(0, prefs().getInt("audio_boost", -1));

        // OK opens a list dialog; item 1 leads to a second list, whose item 2 sets the volume to
        // 180 and audio_boost to 2.
        host.step("DPAD_CENTER");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Idling runs the posted click handling before the next dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(180, engine.getVolume());
        assertEquals(2, prefs().getInt("audio_boost", -1));
    }

    @Test
    public void aRefusedTicketShowsTheServerMessageAndOkTunesAgain() throws Exception {
        watch();
        // Reads channels.json as served and flips ch2's available flag to false in place. The
        // replace matches only the file's exact spacing and field order.
        String channels = new String(java.nio.file.Files.readAllBytes(
                new java.io.File(data, "channels.json").toPath()), "UTF-8");
        write("channels.json", channels.replace("\"category\": \"News\", \"logo\": \"/channel-logos/ch2.png\", \"available\": true",
                "\"category\": \"News\", \"logo\": \"/channel-logos/ch2.png\", \"available\": false"));
        host.step("CHANNEL_UP");
        // Tuning the now-unavailable ch2 shows the server's refusal and "Not playing".
        until(() -> screen().contains("This channel isn't part of your package."));
        assertTrue(screen().contains("Not playing"));
        // With the file restored, OK on the error tunes ch2 again.
        write("channels.json", channels);
        host.step("DPAD_CENTER");
        until(() -> screen().contains("World Report HD\nLive"));

        // With a stale session, the next tune ends on the login screen.
        host.app.getSharedPreferences("sonali_tv", 0).edit().putString("session", "stale").commit();
        host.step("CHANNEL_UP");
        until(() -> host.top() instanceof LoginActivity);
    }

    @Test
    public void failuresAreRetriedTwiceThenShown() throws Exception {
        PlayerActivity player = watch();
        // A single relay failure is retried, so its message doesn't appear.
        player.onRelayFailed(401, "The stream link expired.");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen().contains("The stream link expired."));
        // Three retryOrFail calls use up the retries, and the third one puts the message on
        // screen.
        for (int i = 0; i < 3; i++) {
            ReflectionHelpers.callInstanceMethod(player, "retryOrFail",
                    ClassParameter.from(String.class, "The live stream stopped."));
        }
        assertTrue(screen().contains("The live stream stopped."));
        // OK on the error retunes the channel.
        host.step("DPAD_CENTER");
        until(() -> screen().contains("Dhaka News 24\nLive"));
        // A 429 with an empty message shows the device-limit text.
        player.onRelayFailed(429, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen().contains("Your plan's device limit is reached."));
    }

    @Test
    public void streamUrlAcceptsTheTwoTicketShapesOnly() throws Exception {
        // Nothing needs to listen on port 9. The address is only the base that relative ticket
        // paths resolve against, and the activity is only created, not started.
        address = "http://127.0.0.1:9/";
        Net.setServer(host.app, address);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, new Intent(host.app,
                PlayerActivity.class).putExtra(PlayerActivity.EXTRA_CHANNEL, "ch1")).create().get();
        String ticket = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJ0123456";
        // Accepted: an https URL for ch1's .ts with a port and a ticket containing ".", "_" and
        // "-", returned unchanged; and a relative raw path with a 43-character ticket, resolved
        // against the server.
        assertEquals("https://cdn.example:443/live/ch1.ts?t=abc.d_e-f",
                streamUrl(player, new JSONObject().put("url", "https://cdn.example:443/live/ch1.ts?t=abc.d_e-f")));
        assertEquals(address + "api/live/raw/ch1.ts?ticket=" + ticket,
                streamUrl(player, new JSONObject().put("path", "api/live/raw/ch1.ts?ticket=" + ticket)));
        // Rejected: plain http, another channel's file, a short ticket, and a path with a leading
        // slash.
        assertNull(streamUrl(player, new JSONObject().put("url", "http://cdn.example/live/ch1.ts?t=abc.def")));
        assertNull(streamUrl(player, new JSONObject().put("url", "https://cdn.example/live/ch2.ts?t=abc.def")));
        assertNull(streamUrl(player, new JSONObject().put("path", "api/live/raw/ch1.ts?ticket=short")));
        assertNull(streamUrl(player, new JSONObject().put("path", "/api/live/raw/ch1.ts?ticket=" + ticket)));
    }

    private static String streamUrl(PlayerActivity player, JSONObject ticket) {
        // Calls the private streamUrl with the ticket JSON and channel ch1.
        return ReflectionHelpers.callInstanceMethod(player, "streamUrl",
                ClassParameter.from(JSONObject.class, ticket), ClassParameter.from(String.class, "ch1"));
    }

    @Test
    public void aChangedListOnTheServerIsReloadedKeepingTheChannel() throws Exception {
        watch();
        // Renames ch1 through the catalog file. Fifteen simulated minutes on the main looper are
        // enough for the player's list refresh to pick it up.
        write("channel-catalog.json", "[{\"id\": \"ch1\", \"name\": \"Dhaka News\"}]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        until(() -> Channels.all().get(0).name.equals("Dhaka News"));
        host.step("wait:1");
        // INFO shows channel 1 still tuned under its new name.
        host.step("INFO");
        assertTrue(screen().contains("CH 1"));
        assertTrue(screen().contains("Dhaka News\nLive"));
    }
}
