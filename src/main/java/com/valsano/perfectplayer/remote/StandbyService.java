/*
 * Runs the remote server as a foreground service with a persistent notification. The first start
 * command creates the notification channel on Android 8 and later, builds a notification whose
 * turn-off action broadcasts to BootupReceiver, enters the foreground and starts PprServer with
 * the default ActivityLaunchCallback. Clients bound in the same process reach the instance through
 * LocalBinder and can call restart to swap in their own listener, and onDestroy stops the server.
 */
package com.valsano.perfectplayer.remote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import app.tallanex.PprServer;
import app.tallanex.ServerListener;

import com.lotus.live.R;
import com.valsano.perfectplayer.BootupReceiver;

public class StandbyService extends Service {

    public class LocalBinder extends Binder {
        public StandbyService getService() {
            return StandbyService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Set after the first onStartCommand so later start requests neither rebuild the notification
     * nor start the server again.
     */
    private boolean started = false;

    /**
     * Creates a Notification Channel for a Foreground Service (required for
     * >= Android Oreo (Android 8)).
     *
     * @return notification channel ID.
     */
    private String createChannel() {
        final String channelId = "perfect_cast_service";
        final String channelName = "Perfect Cast Service";
        // IMPORTANCE_NONE keeps this channel's notifications from showing in the shade.
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(chan);
        }
        return channelId;
    }

    private void stopCasting() {
        PprServer.stop();
    }

    private void startCasting(ServerListener listener) {
        // A null listener falls back to ActivityLaunchCallback, so remote play and button events
        // just open the main activity.
        if (listener == null) {
            listener = new ActivityLaunchCallback(this);
        }
        PprServer.start(this, Looper.getMainLooper(), listener);
    }

    public void restart(ServerListener listener) {
        // The server is stopped before starting again so it picks up the given listener; passing
        // null restores the default callback.
        stopCasting();
        startCasting(listener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stopCasting();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!started) {
            // Stays empty below Android 8, where channels do not exist and the compat builder
            // ignores the channel ID.
            String channelId = "";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channelId = createChannel();
            }

            // Creating stop casting action
            Intent stopCastingIntent = new Intent(this, BootupReceiver.class);
            stopCastingIntent.setAction("disable_perfect_remote");
            stopCastingIntent.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; the turn-off
            // button sends this broadcast carrying the disable action.
            PendingIntent stopCastingPendingIntent = PendingIntent.getBroadcast(this, 0, stopCastingIntent, PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Action stopCastingAction = new NotificationCompat.Action.Builder(0, getString(R.string.text_turn_off), stopCastingPendingIntent).a();

            // Creating notification
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);

            notificationBuilder.a(true);
            notificationBuilder.a((CharSequence) "Perfect Cast Receiver");
            notificationBuilder.b(R.drawable.ic_perfect_player);
            notificationBuilder.a(-2);
            notificationBuilder.a("service");
            notificationBuilder.a(stopCastingAction);

            Notification notification = notificationBuilder.a();

            startForeground(101, notification);
            startCasting(null);

            started = true;
        }
        // START_STICKY asks the system to recreate the service if it is killed; the new instance
        // starts with started false and repeats the whole setup.
        return START_STICKY;
    }

}
