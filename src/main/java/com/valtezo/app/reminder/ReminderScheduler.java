/*
 * Arms one exact wake-up alarm per Slot, each set for the next occurrence of that slot's hour and
 * minute in Haiti time. scheduleAll and cancelAll both build their PendingIntents through
 * pendingIntentFor, so each one matches the PendingIntent already registered for that slot. That
 * match lets a new set replace the old alarm and lets cancel find it. ReminderReceiver calls
 * scheduleAll after every alarm, which makes the reminders repeat daily.
 */
package com.valtezo.app.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Programme les rappels locaux via AlarmManager.
 *
 * 3 créneaux par défaut : 8h30 / 14h00 / 19h30 (heure d'Haïti).
 * Si l'heure est déjà passée aujourd'hui, l'alarme est programmée
 * pour le lendemain à la même heure. Re-programmée après chaque déclenchement
 * (dans ReminderReceiver).
 *
 * Android 12+ : SCHEDULE_EXACT_ALARM requis. Si pas accordé, aucun rappel n'est programmé.
 */
public final class ReminderScheduler {

    /** Les 3 créneaux horaires de rappel. */
    public enum Slot {
        /**
         * requestCode values must stay distinct, because they keep apart each slot's alarm
         * PendingIntent, tap intent and notification id.
         */
        MATIN(1001, 8, 30),
        APRES_MIDI(1002, 14, 0),
        SOIR(1003, 19, 30);

        public final int requestCode;
        public final int hour;
        public final int minute;

        Slot(int requestCode, int hour, int minute) {
            this.requestCode = requestCode;
            this.hour = hour;
            this.minute = minute;
        }
    }

    /** TZ Haïti — utilisée pour interpréter les heures de rappel. */
    private static final String TZ_HAITI = "America/Port-au-Prince";

    /**
     * Programme / re-programme tous les créneaux. Idempotent — appelable à chaud.
     */
    public static void scheduleAll(Context ctx) {
        for (Slot slot : Slot.values()) {
            scheduleOne(ctx, slot);
        }
    }

    /** Annule tous les rappels. À appeler quand l'utilisateur désactive l'option. */
    public static void cancelAll(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        for (Slot slot : Slot.values()) {
            // Cancelling works by matching the PendingIntent rebuilt with the same requestCode and
            // target receiver.
            am.cancel(pendingIntentFor(ctx, slot));
        }
    }

    private static void scheduleOne(Context ctx, Slot slot) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        // Android 12+ : vérifier le droit SCHEDULE_EXACT_ALARM
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // When the permission is denied, nothing is armed and the call returns quietly; a
            // later scheduleAll is needed to arm the slot once it is granted.
            if (!am.canScheduleExactAlarms()) {
                // Pas accordé : on ne crashe pas, on ne schedule simplement pas (clean skip).
                return;
            }
        }

        long triggerAt = nextTriggerMillis(slot.hour, slot.minute);
        PendingIntent pi = pendingIntentFor(ctx, slot);

        try {
            // exact + allow while idle = se déclenche même en mode Doze
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        } catch (SecurityException ignored) {
            // Permission retirée entre le check et le schedule. Rien à faire.
        }
    }

    private static PendingIntent pendingIntentFor(Context ctx, Slot slot) {
        Intent intent = new Intent(ctx, ReminderReceiver.class);
        // The slot is stored as its enum name, which ReminderReceiver converts back with valueOf.
        // Renaming a constant makes alarms already armed under the old name get dropped when they
        // fire.
        intent.putExtra(ReminderReceiver.EXTRA_SLOT, slot.name());
        // FLAG_UPDATE_CURRENT updates the extras of an existing matching PendingIntent instead of
        // creating a second one.
        return PendingIntent.getBroadcast(
            ctx, slot.requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Prochain déclenchement à `hour:minute` heure d'Haïti. Si l'heure est déjà passée
     * ou juste, programme pour le lendemain.
     */
    private static long nextTriggerMillis(int hour, int minute) {
        TimeZone haiti = TimeZone.getTimeZone(TZ_HAITI);
        Calendar now = Calendar.getInstance(haiti);
        Calendar trigger = Calendar.getInstance(haiti);
        trigger.set(Calendar.HOUR_OF_DAY, hour);
        trigger.set(Calendar.MINUTE, minute);
        trigger.set(Calendar.SECOND, 0);
        trigger.set(Calendar.MILLISECOND, 0);
        // Example: at 19:29 Haiti time, the SOIR trigger stays today at 19:30. At 19:30:00.400,
        // the trigger of 19:30:00.000 is not after now, so it moves to tomorrow, and a just-fired
        // alarm re-arms for the next day.
        if (!trigger.after(now)) {
            trigger.add(Calendar.DAY_OF_YEAR, 1);
        }
        return trigger.getTimeInMillis();
    }

    private ReminderScheduler() { }
}
