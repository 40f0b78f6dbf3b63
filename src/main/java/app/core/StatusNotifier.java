/*
 * Runs on the service's handler with one result from StatusPoller and turns it into alerts. It
 * first clears the in-flight flag. On success it compares the result with the message count and
 * attack state kept from the previous successful check. A rise in messages posts a message
 * notification. Entering an attack posts an attack notification and starts a looping alarm, and
 * leaving one stops the alarm and removes that notification. A failed check leaves the stored
 * values untouched.
 */
package app.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import com.valtenex.game.EstadoService;
import com.valtenex.game.MainActivity;
import com.valtenex.game.R;

public final class StatusNotifier implements Runnable {
    public final StatusPoller poller;
    public final boolean underAttack;
    public final int messageCount;
    public final boolean success;

    public StatusNotifier(StatusPoller poller, boolean success, int messageCount, boolean underAttack) {
        this.poller = poller;
        this.success = success;
        this.messageCount = messageCount;
        this.underAttack = underAttack;
    }

    @Override
    public final void run() {
        EstadoService svc = poller.service;
        // Cleared before the success test, so a failed check still lets the next poll tick start a
        // new one.
        svc.checkInProgress = false;
        if (!success) {
            return;
        }
        // Notify only when the message count grew since the last known value
        if (svc.lastMessageCount >= 0 && messageCount > svc.lastMessageCount) {
            // A negative stored count only gets recorded, with no alert. With stored 3, a new
            // count of 5 notifies, while 3 or 2 does not.
            boolean enabled = true;
            // From Android 13, if notifications are disabled or the manager is missing, the alert
            // is skipped, but the count below is still stored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                NotificationManager nm = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm == null || !nm.areNotificationsEnabled()) {
                    enabled = false;
                }
            }
            if (enabled) {
                Intent intent = new Intent(svc, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 11 with FLAG_UPDATE_CURRENT reuses one PendingIntent for repeated
                // message alerts, and Android 12 and later require the mutability flag.
                PendingIntent pendingIntent = PendingIntent.getActivity(svc, 11, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Notification.Builder builder = svc.createNotificationBuilder("valtenex_mensajes")
                        .setSmallIcon(android.R.drawable.sym_action_email)
                        .setLargeIcon(BitmapFactory.decodeResource(svc.getResources(), R.drawable.logo_valtenex))
                        .setContentTitle(svc.getString(R.string.n_mensaje_titulo))
                        .setContentText(svc.getString(R.string.n_mensaje_texto, messageCount))
                        .setStyle(new Notification.BigTextStyle()
                                .bigText(svc.getString(R.string.n_mensaje_texto, messageCount)))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                NotificationManager nm = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);
                // Id 2 means a newer message alert replaces the previous one.
                nm.notify(2, builder.build());
            }
        }
        // Stored on every successful check, decreases included, so a later rise is measured from
        // the latest count.
        svc.lastMessageCount = messageCount;
        // attackActive holds the attack state from the last successful check. The alert and alarm start
        // only on entering an attack, and stop only on leaving one.
        if (underAttack && !svc.attackActive) {
            // Same permission check as above; the alarm below still starts when notifications are
            // off.
            boolean canNotify = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                NotificationManager nm = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm == null || !nm.areNotificationsEnabled()) {
                    canNotify = false;
                }
            }
            if (canNotify) {
                Intent intent = new Intent(svc, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 12 keeps this PendingIntent apart from the message one.
                PendingIntent pendingIntent = PendingIntent.getActivity(svc, 12, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // The vibration pattern is 0 ms delay, 400 ms on, 200 ms off, 400 ms on.
                Notification.Builder builder = svc.createNotificationBuilder("valtenex_ataques")
                        .setSmallIcon(android.R.drawable.ic_dialog_alert)
                        .setLargeIcon(BitmapFactory.decodeResource(svc.getResources(), R.drawable.logo_valtenex))
                        .setContentTitle(svc.getString(R.string.n_ataque_titulo))
                        .setContentText(svc.getString(R.string.n_ataque_texto))
                        .setStyle(new Notification.BigTextStyle()
                                .bigText(svc.getString(R.string.n_ataque_texto)))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setVibrate(new long[] {0L, 400L, 200L, 400L});
                NotificationManager nm = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);
                // Id 3 is the one cancelled when the attack ends.
                nm.notify(3, builder.build());
            }
            // Looping alarm sound while the attack lasts
            if (svc.mediaPlayer == null) {
                try {
                    // MediaPlayer.create returns null when the resource cannot be prepared, so
                    // null is checked as well as exceptions.
                    // The attributes go to create, because they are ignored once it has prepared.
                    AudioAttributes attrs = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();
                    // This overload of create needs an audio session id, taken fresh from
                    // AudioManager.
                    svc.mediaPlayer = MediaPlayer.create(svc, R.raw.alarma_ataque, attrs,
                            ((AudioManager) svc.getSystemService(Context.AUDIO_SERVICE)).generateAudioSessionId());
                    if (svc.mediaPlayer != null) {
                        svc.mediaPlayer.setLooping(true);
                        svc.mediaPlayer.start();
                    }
                } catch (Exception e) {
                    // A failure leaves mediaPlayer null, so the next entry into an attack tries
                    // again.
                    svc.mediaPlayer = null;
                }
            }
        } else if (!underAttack && svc.attackActive) {
            // Stop and release errors are ignored, and the field is always reset, so a later
            // attack builds a new player.
            if (svc.mediaPlayer != null) {
                try {
                    svc.mediaPlayer.stop();
                    svc.mediaPlayer.release();
                } catch (Exception ignored) {
                }
                svc.mediaPlayer = null;
            }
            NotificationManager nm = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(3);
        }
        // Updated on every successful check, so the entry and exit tests above always compare
        // against the latest result.
        svc.attackActive = underAttack;
    }
}
