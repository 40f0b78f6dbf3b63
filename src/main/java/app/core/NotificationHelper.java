/*
 * Static helpers over Android's notification channel and builder APIs. Three channels are created
 * under fixed ids: one low-importance channel for the service, and two high-importance channels
 * for messages and attacks. The message and attack ids match those StatusNotifier builds its
 * notifications with. The remaining methods each set one channel option or start a foreground
 * service.
 */
package app.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.valtenex.game.MainActivity;

public abstract class NotificationHelper {
    public static NotificationChannel createServiceChannel(String name) {
        return new NotificationChannel("valtenex_servicio", name, NotificationManager.IMPORTANCE_LOW);
    }

    public static void silence(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    public static void doNothing() {}

    public static void startService(MainActivity activity, Intent intent) {
        // On Android 8.0 and later, a service started this way must call startForeground soon
        // after it starts, or the system stops it.
        activity.startForegroundService(intent);
    }

    public static Notification.Builder newBuilder(Context ctx, String channelId) {
        return new Notification.Builder(ctx, channelId);
    }

    public static NotificationChannel createMessageChannel(String name) {
        return new NotificationChannel("valtenex_mensajes", name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void bypassDnd(NotificationChannel channel) {
        channel.setBypassDnd(true);
    }

    public static NotificationChannel createAttackChannel(String name) {
        return new NotificationChannel("valtenex_ataques", name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void enableVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }
}
