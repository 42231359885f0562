/*
 * Two background tasks. One fetches a JSON release description from the given base address and,
 * when its versionCode is above this build's, hands the versionName to a callback. The other
 * streams the newest APK into a PackageInstaller session and commits it. checkAndNotify joins the
 * first to a notification that reopens MainActivity with an update extra. The notifiedVersion
 * preference and the fixed notification id carry state between checks. Check errors are swallowed
 * silently, while install errors run the caller's fallback.
 */
package vip.phonedesk.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Checks for a newer app version and puts up a notification for it. Tapping it
 * downloads the new APK and installs it through PackageInstaller, without a
 * prompt where the system allows that.
 */
public class Updater {

    /**
     * Set as the action of the intent the installer sends to InstallResultReceiver after commit.
     */
    public static final String INSTALL_ACTION = "vip.phonedesk.app.INSTALL_RESULT";
    public static final String UPDATE_CHANNEL = "updates";
    /**
     * A fixed id makes a later update notification replace an earlier one instead of stacking
     * beside it.
     */
    public static final int UPDATE_NOTIF_ID = 7;

    /** Check, and put up a notification if a newer version is available. */
    public static void checkAndNotify(Context ctx, String base) {
        check(ctx, base, new Found() {
            @Override public void newVersion(String versionName) {
                SharedPreferences sp = ctx.getSharedPreferences("phonedesk", Context.MODE_PRIVATE);
                // Notify only once per version.
                if (versionName.equals(sp.getString("notifiedVersion", ""))) return;
                // Saved before the notification is posted, so if nm turns out null this version
                // still counts as notified and is not retried on the next check.
                sp.edit().putString("notifiedVersion", versionName).apply();

                NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm == null) return;
                // Creating a channel that already exists changes nothing, so doing this on every
                // new version is harmless.
                nm.createNotificationChannel(new NotificationChannel(
                    UPDATE_CHANNEL, "Updates", NotificationManager.IMPORTANCE_HIGH));
                // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and delivers the update
                // extra to it rather than starting a second copy.
                Intent open = new Intent(ctx, MainActivity.class).putExtra("update", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pi = PendingIntent.getActivity(ctx, 3, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                Notification n = new NotificationCompat.Builder(ctx, UPDATE_CHANNEL)
                    .setContentTitle("SablePhone " + versionName + " is ready")
                    .setContentText("Tap to update. It takes a few seconds.")
                    .setSmallIcon(R.drawable.ic_stat)
                    .setContentIntent(pi).setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH).build();
                nm.notify(UPDATE_NOTIF_ID, n);
            }
        });
    }

    public interface Found { void newVersion(String versionName); }

    /**
     * The callback runs on the update-check thread, not the main thread. For example, versionCode
     * 15 calls newVersion, while a missing versionCode reads as 0 and a non-200 reply returns
     * without calling it.
     */
    public static void check(Context ctx, String base, Found cb) {
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(base + "/app/latest.json").openConnection();
                c.setConnectTimeout(10000); c.setReadTimeout(10000);
                if (c.getResponseCode() != 200) { c.disconnect(); return; }
                JSONObject j = new JSONObject(new String(AdbLink.readAll(c.getInputStream()), "UTF-8"));
                int code = j.optInt("versionCode", 0);
                // 14 is the versionCode of this build.
                if (code > 14 && cb != null) {
                    cb.newVersion(j.optString("versionName", ""));
                }
            } catch (Exception ignored) {}
        }, "update-check").start();
    }

    /**
     * Download the newest APK and hand it to the system installer. If installing
     * apps isn't allowed yet, open the matching settings screen instead. On any
     * failure the fallback runs.
     */
    public static void downloadAndInstall(Context ctx, String base, Runnable launchFallbackApk) {
        new Thread(() -> {
            PackageInstaller.Session session = null;
            try {
                // Without install permission the settings screen opens and the fallback also runs;
                // this attempt ends there, so installing needs another call after the user grants
                // it.
                if (!ctx.getPackageManager().canRequestPackageInstalls()) {
                    ctx.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + ctx.getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    if (launchFallbackApk != null) launchFallbackApk.run();
                    return;
                }
                HttpURLConnection c = (HttpURLConnection) new URL(base + "/app.apk").openConnection();
                c.setConnectTimeout(15000); c.setReadTimeout(60000);
                if (c.getResponseCode() != 200) { c.disconnect(); if (launchFallbackApk != null) launchFallbackApk.run(); return; }
                // getContentLength gives -1 when the server sends no length; then no size hint is
                // set and openWrite is told the length is unknown.
                int size = c.getContentLength();
                PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                if (size > 0) params.setSize(size);
                // Ask to install without a user prompt where the system allows it (Android 12+).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    params.setRequireUserAction(
                        PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                }
                // The session only exists after createSession, so failures before this line skip
                // abandon in the catch and only run the fallback.
                int id = installer.createSession(params);
                session = installer.openSession(id);
                try (InputStream in = c.getInputStream();
                     OutputStream out = session.openWrite("phonedesk.apk", 0, size)) {
                    AdbLink.copy(in, out);
                    session.fsync(out);
                }
                // A system app also adds the APK's .idsig file if the server has one;
                // without it the install goes ahead anyway.
                if ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    try {
                        HttpURLConnection sc = (HttpURLConnection) new URL(base + "/app.apk.idsig").openConnection();
                        sc.setConnectTimeout(15000); sc.setReadTimeout(60000);
                        if (sc.getResponseCode() == 200) {
                            // A missing length gives -1 here as well, which openWrite accepts as
                            // unknown.
                            int sigSize = sc.getContentLength();
                            try (InputStream in = sc.getInputStream();
                                 OutputStream out = session.openWrite("phonedesk.apk.idsig", 0, sigSize)) {
                                AdbLink.copy(in, out);
                                session.fsync(out);
                            }
                        } else sc.disconnect();
                    } catch (Exception ignored) {}
                }
                Intent result = new Intent(ctx, InstallResultReceiver.class)
                    .setAction(INSTALL_ACTION);
                // From Android 12 a PendingIntent must state its mutability; MUTABLE lets the
                // installer add its status extras to the broadcast.
                int resultFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? PendingIntent.FLAG_MUTABLE : 0;
                PendingIntent resultPi = PendingIntent.getBroadcast(ctx, 9, result,
                    resultFlag | PendingIntent.FLAG_UPDATE_CURRENT);
                // commit returns at once and the outcome arrives later at InstallResultReceiver,
                // so close only releases this process's handle to the session.
                session.commit(resultPi.getIntentSender());
                session.close();
            } catch (Exception e) {
                // Abandoning drops whatever was already written into the session, so a failed
                // download leaves no half-staged install behind.
                if (session != null) session.abandon();
                if (launchFallbackApk != null) launchFallbackApk.run();
            }
        }, "update-install").start();
    }
}
