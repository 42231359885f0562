package vip.phonedesk.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

/**
 * Asks for Wireless debugging's 6-digit pairing code in a notification with an inline reply,
 * and pairs with the code that the user types there.
 */
public class PairingReceiver extends BroadcastReceiver {
    static final String PAIR_CHANNEL = "pairing";
    static final int PAIR_NOTIF_ID = 8;
    static final String KEY_CODE = "code";

    /** Puts up the pairing notification; {@code error} replaces its text after a failed try. */
    static void ask(Context ctx, String error) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        nm.createNotificationChannel(new NotificationChannel(
            PAIR_CHANNEL, "Pairing", NotificationManager.IMPORTANCE_HIGH));
        // Mutable, so that the system can add the typed code to it.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 5, new Intent(ctx, PairingReceiver.class),
            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action pair = new NotificationCompat.Action.Builder(R.drawable.ic_stat, "Pair", pi)
            .addRemoteInput(new RemoteInput.Builder(KEY_CODE).setLabel("6-digit code").build())
            .build();
        nm.notify(PAIR_NOTIF_ID, new NotificationCompat.Builder(ctx, PAIR_CHANNEL)
            .setContentTitle("Pair SablePhone with Wireless debugging")
            .setContentText(error != null ? error : "Open Wireless debugging, tap \"Pair device with "
                + "pairing code\", then type the code here.")
            .setSmallIcon(R.drawable.ic_stat)
            .addAction(pair)
            .setPriority(NotificationCompat.PRIORITY_HIGH).build());
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        Bundle reply = RemoteInput.getResultsFromIntent(intent);
        CharSequence typed = reply == null ? null : reply.getCharSequence(KEY_CODE);
        String code = typed == null ? "" : typed.toString().trim();
        Context app = ctx.getApplicationContext();
        PendingResult result = goAsync();
        new Thread(() -> {
            try {
                new AdbLink(app, null).pair(code);
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(PAIR_NOTIF_ID);
                // Paired: the app connects and starts the screen session.
                app.startActivity(new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                ask(app, e.getMessage());
            } finally {
                result.finish();
            }
        }, "pairing").start();
    }
}
