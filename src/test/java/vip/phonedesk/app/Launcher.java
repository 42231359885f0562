package vip.phonedesk.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in Robolectric and does the host's part, no more: launches MainActivity, prints
 * its status and log, types -Dcode into the pairing notification's reply, taps the update
 * notification, allows installing unknown apps unless -Dinstalls=off, and hands the activities
 * that the app starts to it (Robolectric reports a committed install session as succeeded).
 * Not run by mvn test; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty("base") != null) {
            app.getSharedPreferences("phonedesk", 0).edit().putString("base", System.getProperty("base")).commit();
        }
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(!"off".equals(System.getProperty("installs")));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        TextView status = c.get().findViewById(R.id.status), log = c.get().findViewById(R.id.log);
        String shown = "", logged = "";
        Set<Notification> seen = new HashSet<>();
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 60);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!status.getText().toString().equals(shown)) System.out.println("status: " + (shown = status.getText().toString()));
            if (log.getText().length() > logged.length()) {
                System.out.print(log.getText().toString().substring(logged.length()));
                logged = log.getText().toString();
            }
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (!seen.add(n)) continue;
                System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                if (n.actions != null && System.getProperty("code") != null) {
                    reply(app, n, System.getProperty("code"));
                } else if (n.contentIntent != null) {
                    n.contentIntent.send();
                }
            }
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) {
                    c.newIntent(i);
                } else {
                    System.out.println("opened: " + i);
                }
            }
            Thread.sleep(200);
        }
        c.pause().stop().destroy();
    }

    /** Types the code into the pairing notification's inline reply, as the user does. */
    static void reply(Application app, Notification n, String code) throws Exception {
        NotificationCompat.Action pair = NotificationCompat.getAction(n, 0);
        Intent typed = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence(PairingReceiver.KEY_CODE, code);
        RemoteInput.addResultsToIntent(pair.getRemoteInputs(), typed, results);
        pair.getActionIntent().send(app, 0, typed);
    }
}
