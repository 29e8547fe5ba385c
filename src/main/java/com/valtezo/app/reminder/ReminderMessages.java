/*
 * Chooses the title and body of a reminder notification from three inputs: the slot that fired,
 * the current weekday in Haiti time and the user's streak. pick is the only entry point. It first
 * applies the evening streak override, then hands off to one helper per slot, and each helper
 * switches on the weekday. Every message is a constant in the code, and no I/O is involved.
 */
package com.valtezo.app.reminder;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Catalogue de messages de rappel.
 *
 * Sélection contextuelle (créneau + jour de semaine + streak). L'utilisateur n'a PAS
 * besoin de se connecter à un backend ni d'avoir activé la sync : tout est local.
 */
final class ReminderMessages {

    /**
     * Immutable title and body pair, returned to ReminderReceiver, which puts both into the
     * notification.
     */
    static class Content {
        final String title;
        final String body;
        Content(String title, String body) { this.title = title; this.body = body; }
    }

    private static final String TZ_HAITI = "America/Port-au-Prince";

    static Content pick(ReminderScheduler.Slot slot, int streak) {
        // The weekday is read in Haiti time, the same zone ReminderScheduler uses for slot times,
        // so a 19:30 alarm counts toward the Haiti day even when the device zone differs.
        Calendar haiti = Calendar.getInstance(TimeZone.getTimeZone(TZ_HAITI));
        int dow = haiti.get(Calendar.DAY_OF_WEEK);  // 1=Dimanche, 7=Samedi

        // Streak actif → message de rétention toujours en priorité en fin de journée
        boolean hasStreak = streak >= 2;
        // Example: a streak of 1 on a Sunday evening falls through to eveningFor and gets the
        // Sunday message, while a streak of 5 gets this message on any day.
        if (slot == ReminderScheduler.Slot.SOIR && hasStreak) {
            return new Content(
                "Ne casse pas ta série 🔥",
                "Tu es à " + streak + " jours d'affilée. Un petit quiz avant la fin de la journée pour continuer ?"
            );
        }

        switch (slot) {
            case MATIN:
                return morningFor(dow);
            case SOIR:
                return eveningFor(dow);
            // APRES_MIDI is the only slot that reaches this branch.
            default:
                return afternoonFor(dow);
        }
    }

    private static Content morningFor(int dow) {
        switch (dow) {
            case Calendar.MONDAY:
                return new Content(
                    "Nouvelle semaine, nouveaux points",
                    "Commence la semaine avec un petit quiz — 5 minutes suffisent."
                );
            // Saturday and Sunday share one message; every other weekday except Monday uses the
            // default.
            case Calendar.SATURDAY:
            case Calendar.SUNDAY:
                return new Content(
                    "Un peu de révision ce weekend ?",
                    "Pas de pression, juste quelques questions pour rester dans le rythme."
                );
            default:
                return new Content(
                    "Bonjour !",
                    "Un quiz rapide avant de commencer ta journée ?"
                );
        }
    }

    private static Content afternoonFor(int dow) {
        switch (dow) {
            case Calendar.FRIDAY:
                return new Content(
                    "Avant le weekend",
                    "Une petite session de révision pour bien finir la semaine."
                );
            default:
                return new Content(
                    "Petite pause révision ?",
                    "Quelques questions pour faire une pause utile."
                );
        }
    }

    private static Content eveningFor(int dow) {
        switch (dow) {
            case Calendar.SUNDAY:
                return new Content(
                    "Prépare ta semaine",
                    "Un dernier quiz avant demain pour bien démarrer la semaine."
                );
            default:
                return new Content(
                    "Encore un peu de temps ce soir ?",
                    "Termine ta journée avec quelques questions de révision."
                );
        }
    }

    private ReminderMessages() {}
}
