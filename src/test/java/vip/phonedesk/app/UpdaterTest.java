package vip.phonedesk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update check and install, against an update server on loopback that serves stubs/update. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] apk = read(new File("stubs/update/app.apk"));
    private final AtomicInteger served = new AtomicInteger();
    private volatile String latest;
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app/latest.json", x -> reply(x, latest.getBytes()));
        server.createContext("/app.apk", x -> reply(x, apk));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() { server.stop(0); }

    private void reply(com.sun.net.httpserver.HttpExchange x, byte[] body) throws java.io.IOException {
        served.incrementAndGet();
        x.sendResponseHeaders(200, body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }

    private static byte[] read(File f) {
        try { return Files.readAllBytes(f.toPath()); } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** Waits until the server has answered n requests, and a moment for the app to act on them. */
    private void awaitServed(int n) throws Exception {
        PhoneStandIn.await(5, () -> served.get() >= n);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notifiesOncePerNewerVersion() throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        latest = "{\"versionCode\": 14, \"versionName\": \"1.4\"}";
        Updater.checkAndNotify(app, base);
        awaitServed(1);
        assertNull(shadowOf(nm).getNotification(Updater.UPDATE_NOTIF_ID));
        latest = new String(read(new File("stubs/update/app/latest.json")));
        Updater.checkAndNotify(app, base);
        PhoneStandIn.await(5, () -> shadowOf(nm).getNotification(Updater.UPDATE_NOTIF_ID) != null);
        nm.cancelAll();
        Updater.checkAndNotify(app, base);
        awaitServed(3);
        assertNull(shadowOf(nm).getNotification(Updater.UPDATE_NOTIF_ID));
        latest = "{\"versionCode\": 16, \"versionName\": \"1.6\"}";
        Updater.checkAndNotify(app, base);
        PhoneStandIn.await(5, () -> shadowOf(nm).getNotification(Updater.UPDATE_NOTIF_ID) != null);
    }

    @Test
    public void installsTheServedApkThroughACommittedSession() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Updater.downloadAndInstall(app, base, () -> { throw new AssertionError("fallback"); });
        PhoneStandIn.await(5, () -> shadowOf(app).getBroadcastIntents().stream()
            .anyMatch(sent -> Updater.INSTALL_ACTION.equals(sent.getAction())));
        assertEquals(1, served.get());
    }

    @Test
    public void confirmsAPendingInstall() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        new InstallResultReceiver().onReceive(app, new Intent(Updater.INSTALL_ACTION)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void opensTheSettingAndFallsBackWhenInstallsAreNotAllowed() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        CountDownLatch fallback = new CountDownLatch(1);
        Updater.downloadAndInstall(app, base, fallback::countDown);
        assertTrue(fallback.await(5, TimeUnit.SECONDS));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(served.get() > 0);
    }
}
