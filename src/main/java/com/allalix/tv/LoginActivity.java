/*
 * Shows a centred card with username, password and server fields and signs in on a background
 * thread. signIn validates the input, stores the server address and clears any old session before
 * calling the login endpoint. A 200 reply counts as success only if Net then reports a session.
 * The result is posted back through the main handler, which either opens BrowseActivity and
 * finishes or shows an error and moves focus to the field most likely at fault.
 */
package com.allalix.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * Username/password sign-in against `api/auth/login`.
 */
public final class LoginActivity extends Activity {

    private EditText username;
    private EditText password;
    private EditText server;
    private TextView message;
    private Button signIn;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True from the start of a request until its result is handled on the main thread; with the
     * disabled button it keeps a second request from starting.
     */
    private boolean busy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceKeys.warmUp(this);
        // A password field must never be screenshotted or readable off a
        // recents thumbnail.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        Net.prepareTls(this);

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 36);
        col.setPadding(pad, pad, pad, pad);
        col.setBackground(Ui.box(this, Ui.SURFACE, 18, 0x22FFFFFF, 1));

        col.addView(Ui.text(this, "Sonali+ TV", 30, Ui.TEXT));
        TextView sub = Ui.text(this, "Sign in with the username and password from your operator.",
                16, Ui.MUTED);
        sub.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 18));
        col.addView(sub);

        username = field("Username", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        password = field("Password", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        server = field("Server address", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_URI);
        // Prefilled with the stored address, so a repeat sign-in only needs credentials.
        server.setText(Net.server(this));
        password.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The Done action, or Enter from a keyboard or remote, on the password field submits
        // without moving focus to the button.
        password.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                signIn();
                return true;
            }
            return false;
        });

        col.addView(label("Username"));
        col.addView(username);
        col.addView(label("Password"));
        col.addView(password);
        col.addView(label("Server"));
        col.addView(server);

        signIn = Ui.button(this, "Sign in");
        // The button spans the card's width.
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bp.topMargin = Ui.dp(this, 22);
        col.addView(signIn, bp);
        signIn.setOnClickListener(v -> signIn());

        TextView tvId = Ui.text(this, "This TV's device ID: " + Net.deviceId(this), 13, Ui.MUTED);
        tvId.setPadding(0, Ui.dp(this, 12), 0, 0);
        col.addView(tvId);

        message = Ui.text(this, "", 16, Ui.DANGER);
        message.setPadding(0, Ui.dp(this, 14), 0, 0);
        col.addView(message);

        // Centre the card.
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        row.setBackgroundColor(Ui.BG);
        // The card is fixed at 520 dp wide with wrapped height, centred in a row that fills the
        // scroll view.
        row.addView(col, new LinearLayout.LayoutParams(Ui.dp(this, 520),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        ScrollView scroll = new ScrollView(this);
        // fillViewport stretches the row to the screen height, so the card is centred vertically
        // when it is shorter than the screen.
        scroll.setFillViewport(true);
        scroll.addView(row);
        setContentView(scroll);

        username.requestFocus();
    }

    private TextView label(String text) {
        TextView t = Ui.text(this, text, 14, Ui.MUTED);
        t.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 4));
        return t;
    }

    private EditText field(String hint, int inputType) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setSingleLine(true);
        e.setInputType(inputType);
        e.setTextSize(18);
        e.setTextColor(Ui.TEXT);
        e.setHintTextColor(Ui.MUTED);
        e.setBackground(Ui.focusable(this, 0xFF0A101B));
        int p = Ui.dp(this, 12);
        e.setPadding(p, p, p, p);
        return e;
    }

    private void signIn() {
        if (busy) return;
        String u = username.getText().toString().trim();
        // The password is not trimmed; spaces are sent exactly as typed.
        String p = password.getText().toString();
        String s = server.getText().toString().trim();
        if (u.isEmpty() || p.isEmpty()) {
            message.setText("Enter your username and password.");
            return;
        }
        if (s.isEmpty()) {
            message.setText("Enter the server address.");
            return;
        }
        busy = true;
        signIn.setEnabled(false);
        message.setTextColor(Ui.MUTED);
        message.setText("Signing in…");
        // The address is stored before the request, so it is kept even if sign-in fails; the old
        // session is cleared so hasSession afterwards reflects only this login.
        Net.setServer(this, s);
        Net.clearSession(this);

        new Thread(() -> {
            String error;
            try {
                Net.Reply reply = Net.call(this, "POST", "api/auth/login",
                        new JSONObject().put("username", u).put("password", p));
                if (reply.code == 200) {
                    // A 200 reply without a resulting session is still treated as a failure.
                    error = Net.hasSession(this) ? null
                            : "The server did not start a session. Check the server address.";
                } else {
                    error = reply.error("Sign-in failed (" + reply.code + ").");
                }
            } catch (SSLException ssl) {
                error = "Secure connection failed. Check the server address and the TV's date and time.";
            } catch (Exception e) {
                error = "Cannot reach the server. Check the TV's internet connection and the server address.";
            }
            final String e = error;
            handler.post(() -> {
                // If the activity is closing by the time the reply arrives, the result is dropped.
                if (isFinishing()) return;
                busy = false;
                signIn.setEnabled(true);
                if (e == null) {
                    // CLEAR_TOP removes any activities above an existing BrowseActivity, and
                    // finish removes this screen so back does not return to sign-in.
                    startActivity(new Intent(this, BrowseActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                    return;
                }
                message.setTextColor(Ui.DANGER);
                message.setText(e);
                // A likely address problem sends the user back to the server
                // field; anything else to the password.
                if (e.contains("server")) server.requestFocus();
                else password.requestFocus();
            });
        }, "sonali-login").start();
    }

    @Override
    public void onBackPressed() {
        // The sign-in screen is the root — backing out just goes home.
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        // Removes any pending result post so it cannot run after destruction; the login thread
        // itself keeps going.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
