package com.valsano.perfectplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valsano.perfectplayer.remote.StandbyService;

/**
 * Receives the "Turn off" action of the StandbyService notification, which turns the remote off,
 * and the boot broadcast, which opens MainActivity when pref_key_autostart_at_bootup is set.
 */
public class BootupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        // The process may have been started by this broadcast, before MainActivity set its prefs.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        switch (intent.getAction()) {
            case "disable_perfect_remote":
                prefs.edit().putBoolean("pref_key_enable_perfect_remote", false).apply();
                // A bound service outlives stopService: the running program lets go of it first.
                if (MainActivity.instance != null) MainActivity.instance.unbindStandby();
                context.stopService(new Intent(context, StandbyService.class));
                break;
            case Intent.ACTION_BOOT_COMPLETED:
                if (prefs.getBoolean("pref_key_autostart_at_bootup", false)) {
                    Intent start = new Intent(context, MainActivity.class);
                    // NEW_TASK is required because a receiver context is not an Activity.
                    start.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(start);
                }
                break;
        }
    }
}
