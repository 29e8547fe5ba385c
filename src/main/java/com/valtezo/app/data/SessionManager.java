/*
 * Keeps the user's session in the SharedPreferences file "valtezo_session": identity (server token
 * or offline local account), points, per-subject results, streak, heartbeat and verification
 * times, last sync, push token state, settings and profile details. While a local account is
 * still pending, every points change is also written to LocalAccountStore, so the points follow
 * the account when it is synced.
 */
package com.valtezo.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.TimeZone;

/**
 * Every instance reads and writes the same preferences file through the application context, so
 * separate instances see each other's changes. All writes use apply(): memory is updated at once
 * and disk later.
 */
public class SessionManager {

    private static final String PREF = "valtezo_session";

    private static final String KEY_TOKEN = "token";
    private static final String KEY_NAME = "name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_CLASSE = "classe";
    private static final String KEY_AVATAR = "avatar";
    private static final String KEY_LOCAL_ID = "local_account_id";
    private static final String KEY_ENTERED = "entered";
    private static final String KEY_VERIFIED_AT = "verified_at";
    private static final String KEY_POINTS = "points";
    private static final String KEY_STREAK = "streak";
    private static final String KEY_STREAK_DAY = "streak_day";
    private static final String KEY_HEARTBEAT = "last_heartbeat";
    private static final String KEY_LAST_SYNC = "last_sync";
    private static final String KEY_FCM_TOKEN = "fcm_token";
    private static final String KEY_FCM_SYNCED = "fcm_token_synced";
    private static final String KEY_DARK = "dark_mode";
    private static final String KEY_SOUND = "sound_enabled";
    private static final String KEY_AUTO_SYNC = "auto_sync";
    private static final String KEY_REMINDERS = "reminders_enabled";
    private static final String KEY_BROWSE_CLASSE = "browse_classe";
    /**
     * The full key is the prefix plus "classe/matiere", for example "stat_correct_9e/maths".
     */
    private static final String KEY_STAT_CORRECT = "stat_correct_"; // + classe/matiere
    private static final String KEY_STAT_TOTAL = "stat_total_";

    /**
     * IDENTITY is cleared by both continueAsGuest and logout; PROFILE is cleared by logout only.
     * The order of PROFILE must match saveProfileDetails' parameters and the getters' indices.
     */
    private static final String[] IDENTITY = {
            KEY_TOKEN, KEY_NAME, KEY_EMAIL, KEY_CLASSE, KEY_AVATAR, KEY_LOCAL_ID };
    private static final String[] PROFILE = {
            "first_name", "last_name", "username", "phone", "bio", "country", "city" };

    private static final String TZ_HAITI = "America/Port-au-Prince";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /** Deux intervalles de heartbeat (45 s). */
    private static final long ONLINE_WINDOW_MS = 90_000L;
    private static final int REVERIFY_DAYS = 30;

    private final Context ctx;
    private final SharedPreferences prefs;

    public SessionManager(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        this.prefs = this.ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    // ─── Identité ─────────────────────────────────────────────────

    /** Connexion serveur : le compte local éventuel est oublié. */
    public void saveLogin(String token, String name, String email, String classe, String avatar) {
        // Removing the local id ends any pending local account. The verification time is set to
        // now, which restarts the 30-day count in daysUntilReverify.
        prefs.edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_NAME, name)
                .putString(KEY_EMAIL, email)
                .putString(KEY_CLASSE, classe)
                .putString(KEY_AVATAR, avatar)
                .remove(KEY_LOCAL_ID)
                .putBoolean(KEY_ENTERED, true)
                .putLong(KEY_VERIFIED_AT, System.currentTimeMillis())
                .apply();
    }

    /** Compte créé sur l'appareil : pas encore de jeton serveur. */
    public void saveLocalLogin(String localId, String name, String email, String classe) {
        // The token is set to "" rather than removed, so isLoggedIn and isLocalAccountPending both
        // become true. The verification time is left unchanged and any old avatar is cleared.
        prefs.edit()
                .putString(KEY_LOCAL_ID, localId)
                .putString(KEY_TOKEN, "")
                .putString(KEY_NAME, name)
                .putString(KEY_EMAIL, email)
                .putString(KEY_CLASSE, classe)
                .putString(KEY_AVATAR, "")
                .putBoolean(KEY_ENTERED, true)
                .apply();
    }

    /**
     * Identity is cleared but points, subject stats, streak, settings and profile details stay.
     * The result is hasEntered true while isLoggedIn is false.
     */
    public void continueAsGuest() {
        SharedPreferences.Editor e = prefs.edit();
        for (String k : IDENTITY) e.remove(k);
        e.putBoolean(KEY_ENTERED, true).apply();
    }

    public boolean hasEntered() { return prefs.getBoolean(KEY_ENTERED, false); }

    /**
     * Also clears points and the push-synced flag, so the push token is sent again after the next
     * login. Stats, streak, settings, last sync and the push token itself are kept.
     */
    public void logout() {
        SharedPreferences.Editor e = prefs.edit();
        for (String k : IDENTITY) e.remove(k);
        for (String k : PROFILE) e.remove(k);
        e.remove(KEY_POINTS).remove(KEY_FCM_SYNCED).remove(KEY_ENTERED).apply();
    }

    /** Un compte local en attente compte comme connecté. */
    public boolean isLoggedIn() {
        return !getToken().isEmpty() || !getLocalAccountId().isEmpty();
    }

    public boolean isLocalAccountPending() {
        // After promoteLocalAccountToReal the token is no longer empty, so this becomes false even
        // though the local id stays.
        return !getLocalAccountId().isEmpty() && getToken().isEmpty();
    }

    public String getLocalAccountId() { return prefs.getString(KEY_LOCAL_ID, ""); }

    /** Le compte local a été créé sur le serveur ; son id reste (bannière du profil). */
    public void promoteLocalAccountToReal(String token, String avatar) {
        // Name, email and classe stay as they are. The avatar is replaced only by a non-empty
        // value.
        SharedPreferences.Editor e = prefs.edit().putString(KEY_TOKEN, token);
        if (avatar != null && !avatar.isEmpty()) e.putString(KEY_AVATAR, avatar);
        e.putLong(KEY_VERIFIED_AT, System.currentTimeMillis()).apply();
    }

    public boolean needsClasseSelection() {
        String c = getClasse();
        // True for a logged-in user whose classe is empty or not one of the three codes, such as a
        // local account saved with an empty classe. A guest never gets true.
        return isLoggedIn() && !("9e".equals(c) || "ns4".equals(c) || "prefac".equals(c));
    }

    public String getToken() { return prefs.getString(KEY_TOKEN, ""); }
    public String getName() { return prefs.getString(KEY_NAME, ""); }
    public String getEmail() { return prefs.getString(KEY_EMAIL, ""); }
    public String getAvatar() { return prefs.getString(KEY_AVATAR, ""); }
    public String getClasse() { return prefs.getString(KEY_CLASSE, ""); }
    public void setClasse(String classe) { prefs.edit().putString(KEY_CLASSE, classe).apply(); }

    // ─── Points et résultats ──────────────────────────────────────

    public int getPoints() { return prefs.getInt(KEY_POINTS, 0); }

    /**
     * The stored points are written first. They are copied into LocalAccountStore only while the
     * local account is still pending at the time of the call.
     */
    public void setPoints(int points) {
        prefs.edit().putInt(KEY_POINTS, points).apply();
        if (isLocalAccountPending()) {
            new LocalAccountStore(ctx).updatePoints(getLocalAccountId(), points);
        }
    }

    /**
     * Stored 120 with delta 15 gives 135; a negative delta subtracts and goes through the same
     * mirroring.
     */
    public void addPoints(int delta) { setPoints(getPoints() + delta); }

    /** Cumule bonnes réponses et questions jouées par classe et matière. */
    public void recordSubject(String classe, String matiere, int correct, int total) {
        String k = classe + "/" + matiere;
        // Both counters are read and increased in one editor. For example, stored 3/5 plus a round
        // of 2 correct out of 4 gives 5/9.
        prefs.edit()
                .putInt(KEY_STAT_CORRECT + k, prefs.getInt(KEY_STAT_CORRECT + k, 0) + correct)
                .putInt(KEY_STAT_TOTAL + k, prefs.getInt(KEY_STAT_TOTAL + k, 0) + total)
                .apply();
    }

    /** Taux de réussite de 0 à 1 ; 0 pour une matière jamais jouée (lu par QuestionStore). */
    float successRate(String classe, String matiere) {
        String k = classe + "/" + matiere;
        int total = prefs.getInt(KEY_STAT_TOTAL + k, 0);
        // For 5 correct out of 9, this gives about 0.556. QuestionStore turns it into the weight
        // 1.1 − 0.556.
        return total <= 0 ? 0f : (float) prefs.getInt(KEY_STAT_CORRECT + k, 0) / total;
    }

    // ─── Série de jours (jours calendaires, heure d'Haïti) ────────

    public void touchStreak() {
        // The first call finds last = Long.MIN_VALUE, so it matches neither today nor yesterday
        // and the streak becomes 1. A second call on the same day changes nothing. The next day
        // adds 1, and any other gap, including a clock moved back, resets the streak to 1.
        long today = haitiDay(System.currentTimeMillis());
        long last = prefs.getLong(KEY_STREAK_DAY, Long.MIN_VALUE);
        int streak = prefs.getInt(KEY_STREAK, 0);
        if (today == last && streak > 0) return;
        streak = (today == last + 1) ? streak + 1 : 1;
        prefs.edit().putLong(KEY_STREAK_DAY, today).putInt(KEY_STREAK, streak).apply();
    }

    public int getStreak() { return prefs.getInt(KEY_STREAK, 0); }

    private static long haitiDay(long ms) {
        // The zone offset, daylight time included, is added to the UTC time before dividing by
        // DAY_MS, which gives a day number in the local calendar. With a −5 h offset, 03:00 UTC
        // still counts as the previous local day.
        return (ms + TimeZone.getTimeZone(TZ_HAITI).getOffset(ms)) / DAY_MS;
    }

    // ─── Présence et vérification ─────────────────────────────────

    public void setLastHeartbeat(long ms) { prefs.edit().putLong(KEY_HEARTBEAT, ms).apply(); }

    public boolean isOnline() {
        long last = prefs.getLong(KEY_HEARTBEAT, 0);
        // Online means a heartbeat within the last 90 s; a stored 0 means never.
        return last > 0 && System.currentTimeMillis() - last < ONLINE_WINDOW_MS;
    }

    public void markVerified() {
        prefs.edit().putLong(KEY_VERIFIED_AT, System.currentTimeMillis()).apply();
    }

    /** 30 jours moins les jours entiers depuis la dernière vérification ; 0 si jamais. */
    public int daysUntilReverify() {
        long at = prefs.getLong(KEY_VERIFIED_AT, 0);
        if (at == 0) return 0;
        long days = (System.currentTimeMillis() - at) / DAY_MS;
        // If verified 12.5 days ago, 12 full days have passed and this returns 18. From 30 days
        // on, it returns 0.
        return (int) Math.max(0, REVERIFY_DAYS - days);
    }

    public long getLastSync() { return prefs.getLong(KEY_LAST_SYNC, 0); }
    public void setLastSync(long ms) { prefs.edit().putLong(KEY_LAST_SYNC, ms).apply(); }

    // ─── Jeton push ───────────────────────────────────────────────

    /** Un nouveau jeton doit être renvoyé au serveur. */
    public void setFcmToken(String token) {
        SharedPreferences.Editor e = prefs.edit().putString(KEY_FCM_TOKEN, token);
        // The old token is read before apply, so sending the same token again keeps the synced
        // flag, while a different token clears it.
        if (!getFcmToken().equals(token)) e.putBoolean(KEY_FCM_SYNCED, false);
        e.apply();
    }

    public String getFcmToken() { return prefs.getString(KEY_FCM_TOKEN, ""); }
    public boolean isFcmTokenSynced() { return prefs.getBoolean(KEY_FCM_SYNCED, false); }
    public void markFcmTokenSynced() { prefs.edit().putBoolean(KEY_FCM_SYNCED, true).apply(); }

    // ─── Réglages ─────────────────────────────────────────────────

    public boolean isDarkMode() { return prefs.getBoolean(KEY_DARK, false); }
    public void setDarkMode(boolean on) { prefs.edit().putBoolean(KEY_DARK, on).apply(); }
    /**
     * When these settings are unset, dark mode defaults to off; sound, auto sync and reminders
     * default to on.
     */
    public boolean isSoundEnabled() { return prefs.getBoolean(KEY_SOUND, true); }
    public void setSoundEnabled(boolean on) { prefs.edit().putBoolean(KEY_SOUND, on).apply(); }
    public boolean isAutoSync() { return prefs.getBoolean(KEY_AUTO_SYNC, true); }
    public void setAutoSync(boolean on) { prefs.edit().putBoolean(KEY_AUTO_SYNC, on).apply(); }
    public boolean isRemindersEnabled() { return prefs.getBoolean(KEY_REMINDERS, true); }
    public void setRemindersEnabled(boolean on) { prefs.edit().putBoolean(KEY_REMINDERS, on).apply(); }

    /**
     * This classe is kept apart from the account's KEY_CLASSE, so browsing another classe doesn't
     * change the account's classe.
     */
    public String getBrowseClasse() { return prefs.getString(KEY_BROWSE_CLASSE, ""); }
    public void setBrowseClasse(String classe) { prefs.edit().putString(KEY_BROWSE_CLASSE, classe).apply(); }

    // ─── Détails du profil ────────────────────────────────────────

    public void saveProfileDetails(String firstName, String lastName, String username, String phone,
                                   String bio, String country, String city) {
        String[] values = { firstName, lastName, username, phone, bio, country, city };
        SharedPreferences.Editor e = prefs.edit();
        // values[i] goes under PROFILE[i]. A null value removes the key, and its getter then
        // returns "".
        for (int i = 0; i < PROFILE.length; i++) e.putString(PROFILE[i], values[i]);
        e.apply();
    }

    public String getFirstName() { return prefs.getString(PROFILE[0], ""); }
    public String getLastName() { return prefs.getString(PROFILE[1], ""); }
    public String getUsername() { return prefs.getString(PROFILE[2], ""); }
    public String getPhone() { return prefs.getString(PROFILE[3], ""); }
    public String getBio() { return prefs.getString(PROFILE[4], ""); }
    public String getCountry() { return prefs.getString(PROFILE[5], ""); }
    public String getCity() { return prefs.getString(PROFILE[6], ""); }
}
