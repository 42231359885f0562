package vip.phonedesk.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static vip.phonedesk.app.PhoneStandIn.await;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app's start, pairing by the notification's reply, and the screen session. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @After
    public void disconnect() { new AdbLink(app, null).disconnect(); }

    private Notification pairing() { return shadowOf(nm).getNotification(PairingReceiver.PAIR_NOTIF_ID); }

    @Test
    public void pairsByTheNotificationThenShowsTheScreenSession() throws Exception {
        // The update check goes to this machine, where nothing answers, not to the app's own server.
        app.getSharedPreferences("phonedesk", 0).edit().putString("base", "http://127.0.0.1:1").commit();
        try (PhoneStandIn phone = new PhoneStandIn("--pair")) {
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            await(20, () -> pairing() != null);
            Launcher.reply(app, pairing(), "000000");
            await(20, () -> "Pairing failed. Check the 6-digit code."
                .equals(pairing().extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
            Launcher.reply(app, pairing(), phone.code);
            await(20, () -> pairing() == null);
            Intent reopen = shadowOf(app).getNextStartedActivity();
            while (reopen.getComponent() == null) reopen = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
            c.newIntent(reopen);
            TextView status = c.get().findViewById(R.id.status);
            await(20, () -> status.getText().toString().matches("video: [1-9]\\d* packets.*"));
            c.pause().stop().destroy();
            AdbLink link = new AdbLink(app, null);
            await(20, () -> PhoneStandIn.servers(link).isEmpty());
        }
    }
}
