/*
 * The start: runs the app in Robolectric, its host. It starts the stand-in server from stubs/ on a
 * loopback port unless -Dserver names another, points the app's server setting at it, launches the
 * manifest's launcher activity, then applies the input steps of -Dsteps (comma-separated key names
 * such as DPAD_DOWN, DPAD_CENTER, BACK, MENU or 5, "text:..." typed into the focused field, and
 * "wait:N" for N more seconds, "grant:installs" for the user turning on installs from this app in
 * the settings screen), letting the main looper and real time run after each. It prints
 * the resumed activity and its visible texts after each step and writes a PNG screenshot of the
 * window at the end (-Dscreenshot, target/screenshot.png by default). Once the app's last activity
 * has finished, it says so and stops there, with no screenshot. Activities that the app
 * starts are created and stacked as Android would, with CLEAR_TOP honoured; an intent for another
 * app (settings, installer) stands for a system screen over the app until Back.
 */
package com.allalix.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.allalix.tv.stub.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvHost {

    final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Set<Activity> stopped = new HashSet<>();
    /** Intents that left the app (settings, installer), newest last. */
    final List<Intent> external = new ArrayList<>();
    /** The system screen that such an intent opened over the app, until Back leaves it. */
    private Intent outside;
    StandInServer stub;
    private static final Map<Integer, Integer> FOCUS_DIRECTIONS = Map.of(
            KeyEvent.KEYCODE_DPAD_UP, View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN, View.FOCUS_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT, View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, View.FOCUS_RIGHT);

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(TvHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        launch(System.getProperty("server", ""));
        show("start");
        for (String step : System.getProperty("steps", "").split(",")) {
            if (step.trim().isEmpty()) continue;
            step(step.trim());
            if (stack.isEmpty()) {
                System.out.println("[" + step.trim() + "] the app closed");
                break;
            }
            show(step.trim());
        }
        if (!stack.isEmpty()) screenshot(new File(System.getProperty("screenshot", "target/screenshot.png")));
        if (stub != null) stub.stop();
    }

    /**
     * Android's HttpURLConnection is OkHttp's, which reads the body of any error reply; the JDK's
     * drops a 401's body after a streamed request. Once a process.
     */
    static synchronized void androidNetworking() {
        if (okHttp) return;
        okHttp = true;
        URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
    }

    private static boolean okHttp;

    /** Points the app at the server given, or at a new stand-in server, and opens the launcher. */
    void launch(String server) throws Exception {
        androidNetworking();
        // Frames come at the display's pace, so an animation doesn't run the clock ahead.
        ShadowChoreographer.setPaused(true);
        if (server.isEmpty()) {
            stub = StandInServer.fromProject();
            server = "http://127.0.0.1:" + stub.start(0) + "/";
        }
        Net.setServer(app, server);
        // A TV is driven by its remote, never by touch.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle(3_000);
    }

    /** One input step, then the looper and real time run for a while. */
    void step(String step) throws Exception {
        if (step.startsWith("wait:")) {
            settle(Integer.parseInt(step.substring(5)) * 1_000L);
            return;
        }
        Dialog dialog = shownDialog();
        boolean onDialog = dialog != null;
        Window window = onDialog ? dialog.getWindow() : top().getWindow();
        if (step.equals("grant:installs")) {
            // What the user turns on in the settings screen that the app opened.
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        } else if (outside != null) {
            if (step.equals("BACK")) outside = null;
        } else if (step.startsWith("text:")) {
            ((EditText) window.getCurrentFocus()).append(step.substring(5));
        } else {
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + step);
            boolean handled = false;
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent event = new KeyEvent(action, code);
                handled |= onDialog ? dialog.dispatchKeyEvent(event) : top().dispatchKeyEvent(event);
            }
            // Arrow keys that nothing takes move the focus, as the window's input stage does.
            int direction = FOCUS_DIRECTIONS.getOrDefault(code, 0);
            View focused = window.getCurrentFocus();
            View next = handled || direction == 0 || focused == null ? null : focused.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        }
        settle(1_000);
    }

    Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper alongside real time, following the activities that the app starts. */
    void settle(long millis) throws Exception {
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            follow();
        }
    }

    private void follow() throws Exception {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) open(next);
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (!controller.get().isFinishing()) continue;
            if (!stopped.remove(controller.get())) controller.pause().stop();
            controller.destroy();
            stack.remove(i);
        }
        if (outside == null && !stack.isEmpty() && stopped.remove(top())) {
            stack.get(stack.size() - 1).restart().resume();
        }
    }

    private void open(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            external.add(intent);
            System.out.println("  -> sent to the system: " + intent);
            if (stopped.add(top())) stack.get(stack.size() - 1).pause().stop();
            outside = intent;
            return;
        }
        Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() == type) {
                    for (int j = i; j < stack.size(); j++) stack.get(j).get().finish();
                    break;
                }
            }
        }
        if (!stack.isEmpty() && !top().isFinishing() && stopped.add(top())) {
            stack.get(stack.size() - 1).pause().stop();
        }
        stack.add(Robolectric.buildActivity(type, intent).setup());
    }

    private void show(String step) {
        System.out.println("[" + step + "] " + top().getClass().getSimpleName()
                + (outside == null ? "" : ", under the system screen " + outside.getAction()));
        for (String line : texts(top().getWindow().getDecorView(), new ArrayList<>())) {
            System.out.println("  " + line);
        }
        Dialog dialog = shownDialog();
        if (dialog != null) {
            System.out.println("  dialog: " + String.join(" | ", texts(dialog.getWindow().getDecorView(),
                    new ArrayList<>())));
        }
        View focused = (dialog != null ? dialog.getWindow() : top().getWindow()).getCurrentFocus();
        if (focused != null) System.out.println("  focus: " + String.join(" ", texts(focused, new ArrayList<>())));
    }

    /** The dialog in front of the activity, if one shows. */
    static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static List<String> texts(View view, List<String> out) {
        if (!view.isShown()) return out;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            boolean secret = (text.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0;
            String shown = text.getText().toString().replace('\n', ' ');
            if (!shown.isEmpty()) out.add(secret ? shown.replaceAll(".", "•") : shown);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
        return out;
    }

    private void screenshot(File file) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = shownDialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - window.getWidth()) / 2f,
                    (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
