package vip.phonedesk.app;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

/** Wireless debugging's switch, which the app may turn once WRITE_SECURE_SETTINGS was granted over adb. */
public class DebugSwitch {
    private static final String ADB_WIFI_ENABLED = "adb_wifi_enabled";

    /** Turns Wireless debugging on when it is off; returns whether it is on afterwards. */
    static boolean ensureOn(Context ctx) {
        ContentResolver cr = ctx.getContentResolver();
        try {
            if (Settings.Global.getInt(cr, ADB_WIFI_ENABLED, 0) != 1) {
                Settings.Global.putInt(cr, ADB_WIFI_ENABLED, 1);
            }
            return Settings.Global.getInt(cr, ADB_WIFI_ENABLED, 0) == 1;
        } catch (SecurityException e) {
            return false;
        }
    }
}
