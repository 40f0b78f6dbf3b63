/*
 * Runs as a sticky foreground service that owns the app's notification channels and a repeating
 * status task. On API 26+, onCreate registers three channels, then posts the ongoing service
 * notification and starts StatusPoller on the main-thread handler. onDestroy removes that task and
 * releases any MediaPlayer. The fields are public, and the service passes itself to StatusPoller's
 * constructor.
 */
package com.valtenex.game;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public class EstadoService extends Service {

    public MediaPlayer mediaPlayer;
    public int lastMessageCount = -1;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean attackActive = false;
    public boolean checkInProgress = false;

    /**
     * On API 26+ the channel's settings decide importance, so NotificationHelper supplies the
     * builder. Older versions have no channels and take an explicit priority instead: MAX for
     * attacks, HIGH for messages, and LOW for the service or any other id.
     */
    public final Notification.Builder createNotificationBuilder(String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return app.core.NotificationHelper.newBuilder(this, channelId);
        }
        @SuppressWarnings("deprecation")
        Notification.Builder b = new Notification.Builder(this);
        // channelId must be non-null here, because equals is called on it.
        if (channelId.equals(CHANNEL_ATTACK)) {
            b.setPriority(Notification.PRIORITY_MAX);
        } else if (channelId.equals(CHANNEL_MESSAGES)) {
            b.setPriority(Notification.PRIORITY_HIGH);
        } else {
            b.setPriority(Notification.PRIORITY_LOW);
        }
        return b;
    }

    private static final int NOTIF_ID = 1;
    private static final String CHANNEL_SERVICE = "valtenex_servicio";
    private static final String CHANNEL_MESSAGES = "valtenex_mensajes";
    private static final String CHANNEL_ATTACK = "valtenex_ataques";

    /**
     * A single Runnable per service instance, so removeCallbacks in onDestroy matches the exact
     * object posted in onCreate.
     */
    public final app.core.StatusPoller tickTask = new app.core.StatusPoller(this, 0);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels are created before startForeground so the service notification's channel
        // exists. Recreating an existing channel keeps any settings the user changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // Canal del servicio en primer plano.
                app.core.NotificationHelper.doNothing();
                NotificationChannel srv = app.core.NotificationHelper.createServiceChannel(
                        getString(R.string.c_servicio));
                app.core.NotificationHelper.silence(srv);
                app.core.NotificationHelper.hideBadge(srv);
                nm.createNotificationChannel(srv);

                // Canal de mensajes.
                app.core.NotificationHelper.doNothing();
                NotificationChannel msgs = app.core.NotificationHelper.createMessageChannel(
                        getString(R.string.c_mensajes));
                msgs.setDescription(getString(R.string.c_mensajes_desc));
                app.core.NotificationHelper.enableVibration(msgs);
                nm.createNotificationChannel(msgs);

                // Canal de ataques, con patron de vibracion propio.
                app.core.NotificationHelper.doNothing();
                NotificationChannel atk = app.core.NotificationHelper.createAttackChannel(
                        getString(R.string.c_ataques));
                atk.setDescription(getString(R.string.c_ataques_desc));
                app.core.NotificationHelper.silence(atk);
                app.core.NotificationHelper.enableVibration(atk);
                // The pattern is in milliseconds: no delay, vibrate 400, pause 200, vibrate 400.
                atk.setVibrationPattern(new long[]{0, 400, 200, 400});
                app.core.NotificationHelper.bypassDnd(atk);
                nm.createNotificationChannel(atk);
            }
        }
        Notification notification = createNotificationBuilder(CHANNEL_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                .setContentTitle(getString(R.string.n_servicio_titulo))
                .setContentText(getString(R.string.n_servicio_texto))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
        // Promotes the service to the foreground under id 1. setOnlyAlertOnce keeps later updates
        // with the same id from alerting again.
        startForeground(NOTIF_ID, notification);
        // The first tick runs as soon as the main looper is free.
        handler.post(tickTask);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // never read, so a null intent on restart does no harm.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tickTask);
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception ignored) {}
            // Cleared so a second destroy path does not touch a released player.
            mediaPlayer = null;
        }
        super.onDestroy();
    }
}
