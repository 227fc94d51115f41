/*
 * Checks the in-app updater from both sides, using a built APK under target/updates. A verified
 * update is offered, install permission is requested through settings, and the APK is handed to
 * the package installer through UpdateProvider's content URI with read permission. A feed naming
 * another package or carrying a wrong SHA-256 is neither offered nor saved to the cache.
 */
package com.allalix.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class UpdateTest extends AppTest {

    private static final File APK = new File("target/updates/sonali-tv-1.18.apk");

    /**
     * Clicks a button on the newest dialog, then settles 200 ms for the work it triggers.
     */
    private void press(int button) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.settle(200);
    }

    @Test
    public void aVerifiedUpdateIsOfferedAndHandedToTheInstaller() throws Exception {
        serve();
        // Putting the APK in the updates directory makes version 1.18 available to the signed-in
        // app.
        Files.copy(APK.toPath(), new File(updates, APK.getName()).toPath());
        signIn();
        until(() -> dialog().contains("Sonali+ TV 1.18 is ready"));
        // Accepting the update brings up a second dialog asking for install permission, because
        // installs aren't allowed yet.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialog().contains("Allow Sonali+ TV to install updates"));
        press(DialogInterface.BUTTON_POSITIVE);
        // The last intent sent out of the app opens this package's unknown-sources setting.
        Intent settings = host.external.get(host.external.size() - 1);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.allalix.tv", settings.getDataString());

        // After installs are granted and BACK returns to the app, the install intent follows.
        host.step("grant:installs");
        host.step("BACK");
        Intent install = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals(UpdateProvider.uriFor(host.app), install.getData());
        // The read grant lets the installer open the content URI. The provider reports the
        // package-archive type and serves the APK byte for byte.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("application/vnd.android.package-archive", host.app.getContentResolver().getType(install.getData()));
        try (InputStream served = host.app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(APK.toPath()), served.readAllBytes());
        }
    }

    @Test
    public void aFeedWithAWrongPackageOrChecksumIsNeverOffered() throws Exception {
        // Clearing readyFile and lastCheck lets check() run now and keeps an earlier download from
        // counting.
        ReflectionHelpers.setStaticField(TvUpdater.class, "readyFile", null);
        ReflectionHelpers.setStaticField(TvUpdater.class, "lastCheck", 0L);
        byte[] apk = Files.readAllBytes(APK.toPath());
        // Gives the digest as 64 hex digits, padding the leading zeros that BigInteger drops.
        String sha256 = String.format("%064x", new java.math.BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk)));
        // Pairs of package name and checksum: another package with the correct checksum, then this
        // package with a checksum altered by replacing every copy of its first digit (with 'b' if
        // it is 'a', otherwise with 'a').
        String[] feeds = {"com.allalix.other", sha256, "com.allalix.tv", sha256.replace(sha256.charAt(0), sha256.charAt(0) == 'a' ? 'b' : 'a')};
        for (int i = 0; i < feeds.length; i += 2) {
            JSONObject feed = new JSONObject().put("packageName", feeds[i]).put("versionCode", 19)
                    .put("versionName", "1.18").put("apks", new JSONObject().put("universal", new JSONObject()
                            .put("apk", "updates/u.apk").put("bytes", apk.length).put("sha256", feeds[i + 1])));
            HttpServer feedServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            feedServer.createContext("/", x -> {
                // Paths ending in .json return the feed, and any other path returns the real APK,
                // so the download itself would succeed.
                byte[] body = x.getRequestURI().getPath().endsWith(".json") ? feed.toString().getBytes() : apk;
                x.sendResponseHeaders(200, body.length);
                try (OutputStream out = x.getResponseBody()) {
                    out.write(body);
                }
            });
            feedServer.start();
            Net.setServer(host.app, "http://127.0.0.1:" + feedServer.getAddress().getPort() + "/");
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // Each round runs a fresh check on a bare activity and waits 2 s, then expects no
            // dialog and no update.apk in the cache.
            new TvUpdater(activity).check();
            host.settle(2_000);
            feedServer.stop(0);
            assertEquals("", dialog());
            assertFalse(new File(host.app.getCacheDir(), "updates/update.apk").exists());
        }
    }
}
