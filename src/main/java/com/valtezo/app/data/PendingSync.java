package com.valtezo.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.valtezo.app.Config;
import com.valtezo.app.api.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persiste les scores de quiz terminés hors-ligne dans SharedPreferences (JSON)
 * et les envoie un par un au serveur quand la connexion revient.
 */
public class PendingSync {

    private static final String PREF = "valtezo_pending_scores";
    private static final String KEY  = "items"; // tableau JSON d'objets score

    public interface FlushCallback {
        /** Appelé une fois l'envoi terminé ou interrompu. */
        void onDone(int sent, int stillPending);
    }

    private PendingSync() {}

    /**
     * Enregistre un score. N'effectue AUCUN appel réseau.
     */
    public static void enqueue(Context ctx, String classe, String matiere,
                               int correct, int total, int pointsGained) {
        // The read-modify-write is not atomic. Two enqueue calls at the same time can lose a
        // score.
        SharedPreferences p = prefs(ctx);
        try {
            JSONArray arr = new JSONArray(p.getString(KEY, "[]"));
            JSONObject item = new JSONObject();
            item.put("classe",  classe);
            item.put("matiere", matiere);
            item.put("correct", correct);
            item.put("total",   total);
            item.put("points",  pointsGained);
            item.put("queued_at", System.currentTimeMillis());
            arr.put(item);
            // If the JSON stored here is corrupted, the catch above drops the new score silently.
            p.edit().putString(KEY, arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    public static int pendingCount(Context ctx) {
        try {
            return new JSONArray(prefs(ctx).getString(KEY, "[]")).length();
        } catch (Exception e) {
            return 0;
        }
    }

    /** Envoie tous les scores en attente (fire-and-forget). */
    public static void flush(Context ctx) {
        flush(ctx, null);
    }

    /**
     * Envoie tous les scores en attente, un par un.
     * - Succès -> on passe au score suivant.
     * - Erreur -> on ARRÊTE ici, on garde les restants en attente.
     */
    public static void flush(Context ctx, final FlushCallback callback) {
        // When not logged in, the queue is kept as it is and reported as still pending.
        SessionManager session = new SessionManager(ctx);
        if (!session.isLoggedIn()) {
            if (callback != null) callback.onDone(0, pendingCount(ctx));
            return;
        }

        JSONArray arr;
        try {
            // Corrupted data is treated as an empty queue. It is not rewritten here, so it stays
            // in place.
            arr = new JSONArray(prefs(ctx).getString(KEY, "[]"));
        } catch (Exception e) {
            arr = new JSONArray();
        }

        if (arr.length() == 0) {
            if (callback != null) callback.onDone(0, 0);
            return;
        }

        sendNext(ctx, arr, 0, 0, callback);
    }

    /**
     * This is a sequential recursion through the callbacks. fromIndex is the next item to send and
     * flushed counts the successes.
     */
    private static void sendNext(final Context ctx, final JSONArray remaining,
                                  final int fromIndex, final int flushed,
                                  final FlushCallback callback) {
        if (fromIndex >= remaining.length()) {
            // The queue is emptied only when every item has been sent. A score added with enqueue
            // during the flush stays queued.
            saveRemaining(ctx, new JSONArray(), remaining);
            if (callback != null) callback.onDone(flushed, 0);
            return;
        }

        final SessionManager session = new SessionManager(ctx);
        JSONObject item = remaining.optJSONObject(fromIndex);
        // An entry that is not an object is skipped and, since nothing is sent for it, it
        // disappears when the queue is emptied.
        if (item == null) {
            sendNext(ctx, remaining, fromIndex + 1, flushed, callback);
            return;
        }

        ApiClient.post(Config.EP_SCORE, item, session.getToken(), new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject data) {
                if (data.has("points")) session.setPoints(data.optInt("points"));
                sendNext(ctx, remaining, fromIndex + 1, flushed + 1, callback);
            }
            @Override public void onError(String error) {
                // The failed item and everything after it are kept in order. For example, with 5
                // items and a failure at index 2, flushed = 2 and stillPending = 3.
                JSONArray stillPending = new JSONArray();
                for (int i = fromIndex; i < remaining.length(); i++) {
                    stillPending.put(remaining.opt(i));
                }
                saveRemaining(ctx, stillPending, remaining);
                if (callback != null) callback.onDone(flushed, stillPending.length());
            }
        });
    }

    /** Stores arr, then the scores enqueued after the snapshot that the flush sent from. */
    private static void saveRemaining(Context ctx, JSONArray arr, JSONArray snapshot) {
        try {
            JSONArray now = new JSONArray(prefs(ctx).getString(KEY, "[]"));
            for (int i = snapshot.length(); i < now.length(); i++) arr.put(now.opt(i));
        } catch (Exception ignored) {}
        prefs(ctx).edit().putString(KEY, arr.toString()).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext()
                  .getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}
