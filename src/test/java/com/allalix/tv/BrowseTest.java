package com.allalix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class BrowseTest extends AppTest {

    @Test
    public void signInChecksItsFieldsThenTheListOpensAChannel() throws Exception {
        host.launch(serve());
        assertTrue(host.top() instanceof LoginActivity);
        host.step("DPAD_DOWN");
        host.step("ENTER");
        assertTrue(screen().contains("Enter your username and password."));
        host.step("DPAD_UP");
        host.step("text:viewer");
        host.step("DPAD_DOWN");
        host.step("text:wrong");
        EditText address = ReflectionHelpers.getField(host.top(), "server");
        address.setText("");
        host.step("ENTER");
        assertTrue(screen().contains("Enter the server address."));
        address.setText(this.address);
        host.step("ENTER");
        until(() -> screen().contains("Wrong username or password."));

        ((EditText) ReflectionHelpers.getField(host.top(), "password")).setText("sonali-demo");
        host.step("ENTER");
        until(() -> host.top() instanceof BrowseActivity && screen().contains("Kids Corner"));
        String list = screen();
        assertTrue(list.contains("World Report HD"));
        assertFalse(list.contains("Classic Films"));
        assertTrue(list.contains("Favourites (1)"));
        assertTrue(list.contains("Cricket Live\n★"));

        host.step("DPAD_LEFT");
        host.step("DPAD_DOWN");
        assertTrue(screen().contains("World Report HD"));
        assertFalse(screen().contains("Cricket Live"));
        host.step("DPAD_RIGHT");
        Channel focused = (Channel) host.top().getWindow().getCurrentFocus().getTag();
        assertEquals("News", focused.category);
        host.step("DPAD_CENTER");
        assertTrue(host.top() instanceof PlayerActivity);
        assertEquals(focused.id, host.top().getIntent().getStringExtra(PlayerActivity.EXTRA_CHANNEL));
    }

    @Test
    public void aFavouriteReachesTheServerLibraryAndDigitsOpenAChannel() throws Exception {
        signIn();
        host.step("MENU");
        assertTrue(screen().contains("Dhaka News 24\n★"));
        assertTrue(screen().contains("Favourites (2)"));
        until(() -> library().toString().contains("\"savedChannels\":[\"ch3\",\"ch1\"]"));
        assertEquals("[\"the-river-season-1\"]", library().getJSONArray("savedTitles").toString());
        // Two toggles at once both reach the server and stay in the local list.
        Favourites.toggle(host.app, "ch2");
        Favourites.toggle(host.app, "ch4");
        until(() -> library().toString().contains("\"savedChannels\":[\"ch3\",\"ch1\",\"ch2\",\"ch4\"]")
                && Favourites.count(host.app) == 4);

        host.step("6");
        host.step("wait:1");
        assertTrue(screen().contains("No channel 6 in your plan"));
        host.step("7");
        host.step("wait:1");
        assertEquals("ch7", host.top().getIntent().getStringExtra(PlayerActivity.EXTRA_CHANNEL));
    }

    @Test
    public void aSessionTheServerNoLongerKnowsGoesToSignIn() throws Exception {
        signIn();
        host.step("DPAD_CENTER");
        host.app.getSharedPreferences("sonali_tv", 0).edit().putString("session", "stale").commit();
        host.step("BACK");
        until(() -> host.top() instanceof LoginActivity);
    }

    @Test
    public void digitsOfTheRemoteAndTheNumberPad() {
        assertEquals(0, BrowseActivity.digit(KeyEvent.KEYCODE_0));
        assertEquals(9, BrowseActivity.digit(KeyEvent.KEYCODE_NUMPAD_9));
        assertEquals(-1, BrowseActivity.digit(KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(-1, BrowseActivity.digit(KeyEvent.KEYCODE_NUMPAD_DOT));
    }

    private JSONObject library() {
        try {
            return Net.call(host.app, "GET", "api/user/library", null).json;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
