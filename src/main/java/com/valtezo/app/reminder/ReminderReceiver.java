/*
 * Handles each reminder alarm. It decodes the slot from the Intent and shows a notification if the
 * user has reminders enabled. It then re-arms every alarm through ReminderScheduler so the daily
 * cycle continues. The text comes from ReminderMessages. Each slot's requestCode serves as both
 * the notification id and the request code of the tap intent that opens MainActivity.
 */
package com.valtezo.app.reminder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.valtezo.app.R;
import com.valtezo.app.data.SessionManager;
import com.valtezo.app.ui.MainActivity;

/**
 * Reçoit l'alarme AlarmManager et affiche la notification locale.
 * Re-schedule automatiquement (pour qu'elle se répète le lendemain).
 */
public class ReminderReceiver extends BroadcastReceiver {

    public static final String EXTRA_SLOT = "slot";
    public static final String CHANNEL_ID = "valtezo_reminders";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String slotName = intent.getStringExtra(EXTRA_SLOT);
        ReminderScheduler.Slot slot;
        try {
            // A null extra or an unknown name makes valueOf throw; the receiver then returns
            // without rescheduling anything.
            slot = ReminderScheduler.Slot.valueOf(slotName);
        } catch (Exception e) {
            return;
        }

        SessionManager s = new SessionManager(ctx);

        // Garde-fou : reminders désactivés côté user → ne montre rien
        if (s.isRemindersEnabled()) {
            // The reschedule below runs whether or not reminders are enabled, so disabling them
            // here suppresses the display but leaves the alarms firing.
            showNotification(ctx, slot, s.getStreak());
        }

        // Re-schedule pour le lendemain (AlarmManager setExactAndAllowWhileIdle ne répète pas seul)
        ReminderScheduler.scheduleAll(ctx);
    }

    private void showNotification(Context ctx, ReminderScheduler.Slot slot, int streak) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // The channel is created before the permission check, so it exists even when the
        // notification itself is skipped.
        ensureChannel(nm);

        // Permission POST_NOTIFICATIONS Android 13+ — vérif soft (l'app continue à fonctionner sinon)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // Without the permission nothing is posted, but onReceive still reschedules, so
                // the alarm keeps firing every day.
                return;
            }
        }

        ReminderMessages.Content content = ReminderMessages.pick(slot, streak);

        Intent openApp = new Intent(ctx, MainActivity.class);
        openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The slot's requestCode keeps one distinct PendingIntent per slot, and FLAG_IMMUTABLE
        // meets the requirement since Android 12 to declare mutability.
        PendingIntent pi = PendingIntent.getActivity(
            ctx, slot.requestCode, openApp,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(content.title)
            .setContentText(content.body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(content.body))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // Each slot reuses the same id, so a second morning reminder replaces an unread one
        // instead of stacking.
        nm.notify(slot.requestCode, builder.build());
    }

    public static void ensureChannel(NotificationManager nm) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel existing = nm.getNotificationChannel(CHANNEL_ID);
        // An existing channel is left untouched, so later edits to the name or description here do
        // not reach devices where the channel was already created.
        if (existing != null) return;
        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID,
            "Rappels de révision",
            NotificationManager.IMPORTANCE_DEFAULT
        );
        ch.setDescription("Rappels quotidiens pour réviser sur Quiz Ayiti");
        nm.createNotificationChannel(ch);
    }
}
