/*
 * Keeps the app up to date from a JSON feed without disturbing playback. fetch() reads the feed on
 * a background thread, at most hourly and one at a time. readFeed() validates the feed and picks
 * the APK for this device's ABI. downloadVerified() streams that APK to a temporary file while
 * hashing it, checks its size, SHA-256, package name and version code, and only then renames it
 * into place. The result sits in static fields shared by all instances, so any later check() can
 * offer it. offerReady(), requestInstall() and install() run on the UI thread: they show the
 * dialog, handle the unknown-sources permission, and launch the system installer.
 */
package com.allalix.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * In-app updater: reads the update feed, downloads the APK in the
 * background, checks its size, SHA-256, package name and version
 * against the feed, and hands the verified file to the system
 * installer.
 */
final class TvUpdater {

    /**
     * Counted from the last feed read that produced a valid entry, because lastCheck is not
     * updated when readFeed returns null or throws.
     */
    private static final long CHECK_INTERVAL_MS = 60L * 60 * 1000;
    /**
     * Quiet period after "Later". During it offerReady returns true without showing anything.
     */
    private static final long ASK_AGAIN_MS = 6L * 60 * 60 * 1000;
    private static final long MAX_APK_BYTES = 250L * 1024 * 1024;

    /**
     * These fields are static, so state survives a new activity and its new TvUpdater, but only
     * for the life of the process.
     */
    private static long lastCheck;
    private static long declinedAt;
    /**
     * Set before the worker starts and cleared in its finally block, so a second fetch while one
     * runs returns at once.
     */
    private static volatile boolean busy;
    // Last downloaded and verified update.
    private static volatile File readyFile;
    private static volatile int readyVersion;
    private static volatile String readyName;
    private final Activity activity;
    private final Context context;
    /**
     * Per instance: holds the file while the user is on the permission screen, so the next check()
     * on this instance can finish the install.
     */
    private File pendingInstall;

    /**
     * A validated feed entry. Its url is absolute, built from the server base and the checked APK
     * path.
     */
    private static final class Update {
        final int versionCode;
        final String versionName;
        final long bytes;
        final String sha256;
        final String url;

        Update(int versionCode, String versionName, long bytes, String sha256, String url) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.bytes = bytes;
            this.sha256 = sha256;
            this.url = url;
        }
    }

    TvUpdater(Activity activity) {
        this.activity = activity;
        context = activity.getApplicationContext();
    }

    /**
     * An install waiting on the permission screen goes first once the
     * permission is there; failing that, a downloaded update is
     * offered or the download begins.
     */
    void check() {
        // While the permission is still missing, check() neither offers nor fetches.
        if (pendingInstall != null) {
            if (Build.VERSION.SDK_INT >= 26
                    && !activity.getPackageManager().canRequestPackageInstalls()) {
                return;   // still waiting on the permission screen
            }
            File file = pendingInstall;
            pendingInstall = null;
            install(file);
            return;
        }
        // A true result also covers the quiet period, so no fetch happens while the user has asked
        // to wait.
        if (offerReady()) return;
        fetch(true);
    }

    /** Download only: never shows any dialog. */
    void prefetch() {
        fetch(false);
    }

    private void fetch(boolean offerWhenReady) {
        long now = System.currentTimeMillis();
        // Example: a call 30 minutes after lastCheck gives 1,800,000 < 3,600,000 and returns. With
        // lastCheck still 0, the first call always passes.
        if (busy || now - lastCheck < CHECK_INTERVAL_MS) return;
        busy = true;
        new Thread(() -> {
            try {
                Update update = readFeed();
                if (update == null) return;
                lastCheck = System.currentTimeMillis();
                // Feed versions up to this build's own are ignored, and offerReady applies the same
                // bound.
                if (update.versionCode <= BuildConfig.VERSION_CODE) return;
                // Already verified for this exact version: no
                // re-download.
                if (readyFile != null && readyVersion == update.versionCode
                        && readyFile.exists()) return;
                // The ready fields change only after a file passed every check. A throw leaves the
                // previous values in place.
                readyFile = downloadVerified(update);
                readyVersion = update.versionCode;
                readyName = update.versionName;
            } catch (Exception ignored) {
                // A failed check must never disturb watching.
            } finally {
                busy = false;
            }
            // The early returns above skip this, so the dialog follows only a fresh download or a
            // failure, and offerReady re-checks the state itself.
            if (offerWhenReady) activity.runOnUiThread(this::offerReady);
        }, "sonali-update").start();
    }

    private boolean offerReady() {
        File file = readyFile;
        // A false result tells check() to go on and fetch.
        if (file == null || !file.exists()
                || readyVersion <= BuildConfig.VERSION_CODE || !alive()) return false;
        if (System.currentTimeMillis() - declinedAt < ASK_AGAIN_MS) return true;
        new AlertDialog.Builder(activity)
                .setTitle("Sonali+ TV " + readyName + " is ready")
                .setMessage("The update is downloaded. Install it now? It takes a few seconds.")
                .setPositiveButton("Install now", (d, w) -> requestInstall(file))
                .setNegativeButton("Later",
                        (d, w) -> declinedAt = System.currentTimeMillis())
                .show();
        return true;
    }

    private boolean alive() {
        // A dialog needs an activity that is neither finishing nor destroyed.
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    private Update readFeed() throws Exception {
        String base = Net.server(context);
        HttpURLConnection connection = Net.open(context, base + "updates/tv-latest.json", 8_000);
        try {
            // A non-200 answer gives null, which leaves lastCheck unchanged, so the next call
            // tries again.
            if (connection.getResponseCode() != 200) return null;
            JSONObject feed = new JSONObject(Net.readText(connection.getInputStream(), 16 * 1024));
            if (!BuildConfig.APPLICATION_ID.equals(feed.optString("packageName"))) return null;
            int versionCode = feed.getInt("versionCode");
            String versionName = feed.getString("versionName");
            JSONObject apks = feed.getJSONObject("apks");
            // The APK of the first supported ABI wins; the universal
            // one is the fallback.
            JSONObject apk = null;
            // SUPPORTED_ABIS lists the device's ABIs in order of preference, so the most preferred
            // one listed in the feed is chosen.
            for (String abi : Build.SUPPORTED_ABIS) {
                apk = apks.optJSONObject(abi);
                if (apk != null) break;
            }
            if (apk == null) apk = apks.optJSONObject("universal");
            if (apk == null) return null;
            String apkPath = apk.getString("apk");
            long bytes = apk.getLong("bytes");
            // Lowercased to match the lowercase output of hex().
            String sha256 = apk.getString("sha256").toLowerCase();
            // The path pattern allows exactly one file name under updates/ with no further
            // slashes, so the APK always comes from the same server as the feed.
            if (versionCode < 1 || versionName.length() > 30
                    || bytes < 1 || bytes > MAX_APK_BYTES
                    || !sha256.matches("[a-f0-9]{64}")
                    || !apkPath.matches("updates/[A-Za-z0-9._-]+\\.apk")) return null;
            return new Update(versionCode, versionName, bytes, sha256, base + apkPath);
        } finally {
            connection.disconnect();
        }
    }

    private File updateDir() {
        File dir;
        // From API 24 the installer is given a content URI, so the private cache works. Older
        // installers open the file by path, which uses the external cache, or the files directory
        // when there is none.
        if (Build.VERSION.SDK_INT >= 24) {
            dir = new File(context.getCacheDir(), "updates");
        } else {
            File base = context.getExternalCacheDir();
            dir = new File(base == null ? context.getFilesDir() : base, "updates");
        }
        // Returns null when the folder cannot be created, and downloadVerified turns that into an
        // error.
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }

    private File downloadVerified(Update update) throws Exception {
        File dir = updateDir();
        if (dir == null) throw new IllegalStateException("No storage");
        // The download goes to update.part, and only a file that passed every check is renamed to
        // update.apk.
        File part = new File(dir, "update.part");
        File apk = new File(dir, "update.apk");
        HttpURLConnection connection = Net.open(context, update.url, 20_000);
        try {
            if (connection.getResponseCode() != 200) throw new IllegalStateException("APK unavailable");
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    // Example: with bytes 1000 and reads of 600, the second read brings the total
                    // to 1200 and throws before writing.
                    if (total > update.bytes) throw new IllegalStateException("Too large");
                    sha256.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                }
                // Flushed to disk before the checks and the rename.
                out.getFD().sync();
            }
            // A download shorter than announced fails here too, because the totals must match
            // exactly.
            if (total != update.bytes || !hex(sha256.digest()).equals(update.sha256)) {
                throw new IllegalStateException("Checksum mismatch");
            }
            // The file must be this app at the version the feed announced.
            PackageInfo info = context.getPackageManager()
                    .getPackageArchiveInfo(part.getAbsolutePath(), 0);
            if (info == null || !context.getPackageName().equals(info.packageName)
                    || info.versionCode != update.versionCode) {
                throw new IllegalStateException("Wrong app");
            }
            // Removes the old file first because renameTo may not replace an existing file.
            if (apk.exists() && !apk.delete()) throw new IllegalStateException("Busy");
            if (!part.renameTo(apk)) throw new IllegalStateException("Move failed");
            if (Build.VERSION.SDK_INT < 24) {
                apk.setReadable(true, false);
                // The installer opens the file by path here, so it and
                // the folders above it inside the app's data must be
                // reachable.
                for (File d = dir; d != null
                        && d.getAbsolutePath().startsWith(context.getFilesDir().getParent());
                        d = d.getParentFile()) {
                    d.setExecutable(true, false);
                }
            }
        } finally {
            connection.disconnect();
            // After a successful rename the part file is gone. On any throw this removes the
            // partial download.
            if (part.exists()) //noinspection ResultOfMethodCallIgnored
                part.delete();
        }
        return apk;
    }

    private void requestInstall(File apk) {
        if (Build.VERSION.SDK_INT >= 26
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            // Kept so that check(), run after the user returns from settings, installs once the
            // permission has been granted.
            pendingInstall = apk;
            new AlertDialog.Builder(activity)
                    .setTitle("Allow Sonali+ TV to install updates")
                    .setMessage("Turn on \"Allow from this source\" on the next screen, then press Back.")
                    .setPositiveButton("Open settings", (d, w) -> {
                        try {
                            activity.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            // No settings screen exists, so the pending install is dropped and the
                            // user is sent to a manual download.
                            pendingInstall = null;
                            new AlertDialog.Builder(activity)
                                    .setTitle("Install the update by hand")
                                    .setMessage("This TV has no setting for app installs. Download the new version from the Sonali website.")
                                    .setPositiveButton("OK", null).show();
                        }
                    })
                    .setNegativeButton("Later", (d, w) -> pendingInstall = null)
                    .show();
            return;
        }
        install(apk);
    }

    private void install(File apk) {
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT >= 24) {
                intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                // The data URI comes from UpdateProvider rather than from apk, and the read grant
                // lets the installer open it.
                intent.setData(UpdateProvider.uriFor(activity));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            }
            // Needed because the intent may start outside the current task; both API branches get
            // it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            new AlertDialog.Builder(activity)
                    .setTitle("Install unavailable")
                    .setMessage("This TV could not open the install screen. Download the new version from the Sonali website.")
                    .setPositiveButton("OK", null).show();
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // Two lowercase digits per byte, for example -1 masked to 0xff gives "ff", so a 32-byte
        // SHA-256 gives the 64 characters the feed check expects.
        for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }
}
