/*
 * Tests the overlay drawn over playback. It covers the fingerprint line with user name and device
 * id, the watermark image with its opacity and corner, a watermark the server disables, and how
 * many times each ticker message runs. The message test builds DrmOverlay on a bare Activity with
 * a fixed policy and a supplier that always reports ch1, then advances the main looper in
 * simulated seconds.
 */
package com.allalix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class OverlayTest extends AppTest {

    /**
     * Signs in, plays the first channel and reads the player's watermarkView by reflection.
     */
    private ImageView watch() throws Exception {
        signIn();
        host.step("DPAD_CENTER");
        until(() -> screen().contains("Dhaka News 24\nLive"));
        return ReflectionHelpers.getField(host.top(), "watermarkView");
    }

    @Test
    public void aPlayingChannelShowsTheFingerprintAndTheWatermark() throws Exception {
        ImageView watermark = watch();
        until(() -> screen().contains("viewer · " + Net.deviceId(host.app)));
        until(() -> watermark.getVisibility() == View.VISIBLE);
        assertNotNull(watermark.getDrawable());
        // Expects an opacity of 0.7, placed in the top end corner of the frame.
        assertEquals(0.7f, watermark.getAlpha(), 0.001f);
        assertEquals(Gravity.TOP | Gravity.END, ((FrameLayout.LayoutParams) watermark.getLayoutParams()).gravity);
    }

    @Test
    public void aDisabledWatermarkStaysHidden() throws Exception {
        serve();
        // A policy with enabled false must keep the watermark hidden.
        write("watermark.json", "{\"enabled\": false, \"url\": \"/watermark.png\"}");
        ImageView watermark = watch();
        // Two more seconds give the watermark time to appear if it were going to.
        host.step("wait:2");
        assertEquals(View.GONE, watermark.getVisibility());
    }

    @Test
    public void messagesRunThreeTimesUnlessForcedAndNoneAfterItsEnd() throws Exception {
        JSONObject policy = new JSONObject("{\"messages\": ["
                + "{\"id\": 11, \"text\": \"Ended\", \"endAt\": \"2020-01-01T00:00:00Z\"},"
                + "{\"id\": 12, \"text\": \"Three times\", \"endAt\": \"2099-01-01T00:00:00Z\"},"
                + "{\"id\": 13, \"text\": \"Always\", \"forced\": true}]}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The policy function ignores the channel it is given and always returns the same JSON.
        DrmOverlay overlay = new DrmOverlay(activity, channel -> policy, () -> "ch1");
        overlay.start();
        // 120 rounds each advance the main looper by one simulated second, with a short real sleep
        // between idles.
        for (int i = 0; i < 120; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // messageRuns is a static map from message id to run count. Message 11, whose end has
        // passed, never ran; 12 ran exactly three times; the forced message 13 kept repeating and
        // is the text left on the ticker.
        Map<Integer, Integer> runs = ReflectionHelpers.getStaticField(DrmOverlay.class, "messageRuns");
        assertFalse(runs.containsKey(11));
        assertEquals(3, (int) runs.get(12));
        assertTrue(runs.get(13) > 1);
        assertEquals("Always", ((TextView) ReflectionHelpers.getField(overlay, "ticker")).getText().toString());

        // After stop, the activity's content frame holds no views added by the overlay.
        overlay.stop();
        assertEquals(0, ((FrameLayout) activity.findViewById(android.R.id.content)).getChildCount());
    }
}
